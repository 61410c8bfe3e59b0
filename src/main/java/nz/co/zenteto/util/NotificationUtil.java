/*
 * Defines the app's notification channels and registers them with the system on Android 8 (API 26)
 * and later, where channels exist; on older versions both public methods do nothing. Each
 * NotificationChannelType supplies a channel id, a fixed English name and an optional description.
 * createNotificationChannel combines these with an importance chosen per type, and
 * deleteOldNotificationChannels removes a fixed list of ids that none of the current types use.
 */
package nz.co.zenteto.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class NotificationUtil {

    private static final String TAG = "NotificationUtil";

    /**
     * Each id is the lowercased constructor string, so the ids are "recommendation", "deal",
     * "warning" and "message". Changing one creates a separate channel on devices and leaves the
     * channel with the old id in place.
     */
    public enum NotificationChannelType {
        RECOMMENDATION("recommendation"),
        DEAL("deal"),
        WARNING("warning"),
        MESSAGE("message");

        @NonNull
        private final String type;

        NotificationChannelType(@NonNull String type) {
            this.type = type.toLowerCase();
        }

        public String getChannelId() {
            return type;
        }

        /**
         * Names are fixed English strings; RECOMMENDATION is reached through the default branch.
         */
        public String getChannelName(Context context) {
            switch (this) {
                case DEAL:
                    return "Deals";
                case WARNING:
                    return "Warnings";
                case MESSAGE:
                    return "Messages";
                default:
                    return "Recommendations";
            }
        }

        public String getChannelDescription(Context context) {
            return NotificationUtil.getNotificationDescription(this, context);
        }
    }

    /**
     * A null return makes createNotificationChannel skip setDescription, so adding a case here is
     * how a type would get a description.
     */
    @Nullable
    public static String getNotificationDescription(NotificationChannelType channelType, Context context) {
        // no channel type has a description
        switch (channelType) {
            case DEAL:
            case WARNING:
            case MESSAGE:
            default:
                return null;
        }
    }

    /**
     * Creates a NotificationChannel. Use deleteOldNotificationChannels to clean up old notification channel ids.
     * @param context
     * @param notificationChannelType Set null to use NotificationChannelType.RECOMMENDATION as default value
     *                                Use deleteOldNotificationChannels to clean up old notification channel ids.
     */
    public static void createNotificationChannel(Context context, NotificationChannelType notificationChannelType) {
        if(notificationChannelType == null){
            notificationChannelType = NotificationChannelType.RECOMMENDATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(context != null){
                NotificationManager notificationManager = (NotificationManager)context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if(notificationManager == null){
                    Log.e(TAG, "Unable to get notificationManager");
                    return;
                }
                int notifyImportance;

                // DEAL uses default importance and WARNING uses high, while RECOMMENDATION and
                // MESSAGE fall through to low, which plays no sound.
                switch (notificationChannelType){
                    case DEAL:
                        notifyImportance = NotificationManager.IMPORTANCE_DEFAULT;
                        break;
                    case WARNING:
                        notifyImportance = NotificationManager.IMPORTANCE_HIGH;
                        break;
                    default:
                        notifyImportance = NotificationManager.IMPORTANCE_LOW;
                }

                NotificationChannel geoZoneChannel = new NotificationChannel(notificationChannelType.getChannelId(), notificationChannelType.getChannelName(context), notifyImportance);
                String description = notificationChannelType.getChannelDescription(context);
                if(description != null && !description.isEmpty()){
                    geoZoneChannel.setDescription(description);
                }
                // Calling this again with an id that already exists doesn't add a second channel.
                notificationManager.createNotificationChannel(geoZoneChannel);

            }
        }
    }

    /**
     * Must be called separately, since createNotificationChannel never calls it. None of the
     * listed ids match a current channel id, so the channels the enum defines are left untouched.
     */
    public static void deleteOldNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(context != null){
                NotificationManager notificationManager = (NotificationManager)context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.deleteNotificationChannel("default_channel"); // Do not use NotificationChannelType here, because that string is not used anymore
                notificationManager.deleteNotificationChannel("deal_list");
                notificationManager.deleteNotificationChannel("poi");
                notificationManager.deleteNotificationChannel("link");
                notificationManager.deleteNotificationChannel("suggestion");
                notificationManager.deleteNotificationChannel("blabla");
            }
        }
    }
}
