/*
 * Announces incoming deals and messages in two ways: a NotificationService job for a system
 * notification, and an in-process local broadcast that open screens can listen for.
 */
package nz.co.zenteto.broadcast;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import nz.co.zenteto.util.AppSettings;

public class CamperMateNotificationBroadcaster {
    /**
     * These action strings are what CampermateNotificationBroadcastReceiver filters on.
     */
    public static String ACTION_DEAL = "nz.co.campermate.DEAL_ACTION";
    public static String ACTION_DELETE_DEAL = "nz.co.campermate.DEAL_DELETE_ACTION";
    public static String ACTION_RECOMMENDATION = "nz.co.campermate.RECOMMENDATION_ACTION";
    public static String ACTION_SUGGESTION = "nz.co.campermate.SUGGESTION_ACTION";
    public static String ACTION_MESSAGE = "nz.co.campermate.MESSAGE_ACTION";

    public static void sendBroadcastDeal(Context context) {
        // The user's setting only suppresses the notification; the local broadcast still goes out,
        // so the in-app view updates.
        if (!AppSettings.isDealNotificatonsDisabled(context)) {
            sendNotificationIntent(context, ACTION_DEAL);
        }
        sendBroadcastIntent(context, ACTION_DEAL);
    }

    public static void sendBroadcastMessage(Context context) {
        sendNotificationIntent(context, ACTION_MESSAGE);
        sendBroadcastIntent(context, ACTION_MESSAGE);
    }

    private static void sendBroadcastIntent(Context context, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        // Local broadcasts stay inside this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void sendNotificationIntent(Context context, String notificatonType) {
        Intent intent = new Intent(context, NotificationService.class);
        // The service gets the action string as its notification type.
        intent.putExtra("notification_type", notificatonType);
        NotificationService.enqueueWork(context, intent);
    }
}
