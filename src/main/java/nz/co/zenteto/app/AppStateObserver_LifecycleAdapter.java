/*
 * Dispatches lifecycle events to AppStateObserver: ON_STOP calls onAppBackgrounded, ON_START calls
 * onAppForegrounded, and other events do nothing.
 */
package nz.co.zenteto.app;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppStateObserver_LifecycleAdapter implements GeneratedAdapter {

  final AppStateObserver mReceiver;

  AppStateObserver_LifecycleAdapter(AppStateObserver receiver) {
    this.mReceiver = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    if (onAny) {
      // Nothing here handles the any-event pass.
      return;
    }
    if (event == Lifecycle.Event.ON_STOP) {
      // With a logger present, the method runs only if the logger approves it, which keeps it from
      // being called twice for one event.
      if (!hasLogger || logger.approveCall("onAppBackgrounded", 1)) {
        mReceiver.onAppBackgrounded();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_START) {
      if (!hasLogger || logger.approveCall("onAppForegrounded", 1)) {
        mReceiver.onAppForegrounded();
      }
      return;
    }
  }
}
