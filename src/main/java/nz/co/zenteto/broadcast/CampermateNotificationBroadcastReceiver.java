/*
 * Lets an activity react to the app's local notification broadcasts while it is registered.
 * Suggestions go to the suggestion callback, and deals and recommendations ask the menu callback
 * to update. Messages queued in MessageDAO are shown as snackbars, and their show and dismiss
 * events go to the snackbar callback. Calls to register and unregister must be paired, and both
 * use the same lazily created receiver.
 */
package nz.co.zenteto.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.EventListener;

import java.util.List;

import nz.co.zenteto.Suggestion.Message;
import nz.co.zenteto.Suggestion.MessageDAO;
import nz.co.zenteto.Suggestion.Suggestion;
import nz.co.zenteto.ui.CampermateSnackbar;

public class CampermateNotificationBroadcastReceiver {
    /**
     * Needed both for LocalBroadcastManager and as the host of each snackbar.
     */
    private final Activity activity;

    /**
     * Created on first use and then kept, so unregister removes the same object that register
     * added.
     */
    private BroadcastReceiver notificatonBroadcastReceiver;

    /**
     * Any of the three callbacks may be null, and each use checks for that.
     */
    private CampermateNotificationBroadcastReceiverSnackbarEventCallback snackbarCallback;
    private CampermateNotificationBroadcastReceiverUpdateMenuCallback menuCallback;
    private CampermateNotificationBroadcastReceiverSuggestionCallback suggestionCallback;

    public interface CampermateNotificationBroadcastReceiverSuggestionCallback {
        void showSuggestion(Suggestion suggestion);
    }

    public interface CampermateNotificationBroadcastReceiverUpdateMenuCallback {
        void onUpdateMenu(String action);
    }

    public interface CampermateNotificationBroadcastReceiverSnackbarEventCallback {
        void onShowSnackbarEvent(Snackbar snackbar);
        void onDismissSnackbarEvent(Snackbar snackbar);
    }

    public CampermateNotificationBroadcastReceiver(Activity activity, CampermateNotificationBroadcastReceiverSnackbarEventCallback snackbarCallback,
                                                   CampermateNotificationBroadcastReceiverUpdateMenuCallback menuCallback,
                                                   CampermateNotificationBroadcastReceiverSuggestionCallback suggestionCallback) {
        this.activity = activity;
        this.snackbarCallback = snackbarCallback;
        this.menuCallback = menuCallback;
        this.suggestionCallback = suggestionCallback;
    }

    public void register() {
        LocalBroadcastManager.getInstance(activity).registerReceiver(getNotificatonBroadcastReceiver(), getNotificationFilter());
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(getNotificatonBroadcastReceiver());
    }

    /**
     * A new filter is built on each call, covering four actions: suggestion, deal, message and
     * recommendation.
     */
    public IntentFilter getNotificationFilter() {
        IntentFilter notificationFilter = new IntentFilter();
        notificationFilter.addAction(CamperMateNotificationBroadcaster.ACTION_SUGGESTION);
        notificationFilter.addAction(CamperMateNotificationBroadcaster.ACTION_DEAL);
        notificationFilter.addAction(CamperMateNotificationBroadcaster.ACTION_MESSAGE);
        notificationFilter.addAction(CamperMateNotificationBroadcaster.ACTION_RECOMMENDATION);
        return notificationFilter;
    }

    public BroadcastReceiver getNotificatonBroadcastReceiver() {
        if (notificatonBroadcastReceiver == null) {
            notificatonBroadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();

                    if (CamperMateNotificationBroadcaster.ACTION_SUGGESTION.equals(action) && suggestionCallback != null) {
                        // Display the suggestion
                        Suggestion suggestion = intent.getParcelableExtra("suggestion");
                        // The suggestion is read from the Parcelable extra "suggestion", and the
                        // callback gets null when that extra is absent.
                        suggestionCallback.showSuggestion(suggestion);
                    }

                    // Deal and recommendation share one handler that receives the action, so the
                    // callback can tell them apart.
                    if ((CamperMateNotificationBroadcaster.ACTION_DEAL.equals(action) || CamperMateNotificationBroadcaster.ACTION_RECOMMENDATION.equals(action)) && menuCallback != null) {
                        menuCallback.onUpdateMenu(action);
                    }

                    if (CamperMateNotificationBroadcaster.ACTION_MESSAGE.equals(action)) {
                        List<Message> messages = MessageDAO.getMessages();
                        // Every queued message gets its own snackbar, each with the shared event
                        // listener.
                        for (Message message : messages) {
                            SnackbarManager.show(CampermateSnackbar.snackbar(activity, message.getText()).eventListener(eventListener));
                        }
                        // Clearing after the loop keeps the same messages from being shown again
                        // on the next message broadcast.
                        MessageDAO.clearMessages();
                    }
                }
            };
        }
        return notificatonBroadcastReceiver;
    }

    /**
     * Forwards only show and dismiss to snackbarCallback. It reads that field only when an event
     * fires, so it works even though it is created before the constructor sets the callbacks.
     */
    public EventListener eventListener = new EventListener() {

        @Override
        public void onShow(Snackbar snackbar) {
            if (snackbarCallback != null) {
                snackbarCallback.onShowSnackbarEvent(snackbar);
            }
        }

        @Override
        public void onDismiss(Snackbar snackbar) {
            if (snackbarCallback != null) {
                snackbarCallback.onDismissSnackbarEvent(snackbar);
            }
        }

        // The remaining four events are ignored.
        @Override
        public void onShowByReplace(Snackbar snackbar) {

        }

        @Override
        public void onShown(Snackbar snackbar) {
        }

        @Override
        public void onDismissByReplace(Snackbar snackbar) {
        }

        @Override
        public void onDismissed(Snackbar snackbar) {
        }
    };
}
