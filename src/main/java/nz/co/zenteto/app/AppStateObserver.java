/*
 * Tracks whether the app is in the foreground or the background from lifecycle events. On each
 * change it saves the state in shared preferences and sends an explicit broadcast to
 * AppStateReceiver. On going to the background it also saves the current time, which
 * getAppLastActiveTime returns. The static getters read those preferences, so they need no
 * observer instance.
 */
package nz.co.zenteto.app;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import nz.co.zenteto.util.SharedPreferencesHelper;
import nz.co.zenteto.util.TimeUtil;

public class AppStateObserver implements LifecycleObserver {
    public static final String ACTION_APP_VISIBILITY_STATE_CHANGED = "APP_VISIBILITY_STATE_CHANGED";
    public static final String EXTRA_STATE = "STATE";

    public static final int STATE_BACKGROUND = 0;
    public static final int STATE_FOREGROUND = 1;

    private static final String PREF_APP_STATE = "APP_STATE";
    private static final String PREF_APP_ACTIVE_TIME = "APP_ACTIVE_TIME";

    // time without app use after which the app counts as not used
    public static final long APP_NOT_USED_THRESHOLD = TimeUtil.milliseconds(10f, TimeUtil.TimeUnit.DAYS);

    private Context context;

    /**
     * Hidden so that every instance holds a context.
     */
    private AppStateObserver() {
    }

    public AppStateObserver(Context context) {
        // The application context is kept, so the observer holds no activity.
        this.context = context.getApplicationContext();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        SharedPreferencesHelper.storeSetting(context, PREF_APP_STATE, STATE_BACKGROUND);
        // Stored only on stop, so the saved time is the last moment the app left the foreground,
        // in epoch milliseconds.
        SharedPreferencesHelper.storeSetting(context, PREF_APP_ACTIVE_TIME, System.currentTimeMillis());
        sendBroadcast(STATE_BACKGROUND);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        SharedPreferencesHelper.storeSetting(context, PREF_APP_STATE, STATE_FOREGROUND);
        sendBroadcast(STATE_FOREGROUND);
    }

    private void sendBroadcast(int state) {
        // The explicit target means only AppStateReceiver gets this broadcast.
        Intent intent = new Intent(context, AppStateReceiver.class);
        intent.setAction(ACTION_APP_VISIBILITY_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state);
        context.sendBroadcast(intent);
    }

    public static int getAppState(Context context) {
        return SharedPreferencesHelper.getSettingInt(context, PREF_APP_STATE);
    }

    public static long getAppLastActiveTime(Context context) {
        return SharedPreferencesHelper.getSettingLong(context, PREF_APP_ACTIVE_TIME);
    }

}
