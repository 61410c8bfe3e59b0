/*
 * Builds and posts a tray notification from an incoming push message, and saves and registers each
 * new push token. Messages whose data carries a "type" key are routed through a switch that builds
 * a launch intent with screen-specific extras and picks a notification channel. Messages with only
 * a notification payload simply open the app. Messages with neither start a background poll
 * instead. A notification is posted only when one of these paths has built an intent, and every
 * posted notification reuses the same notification id and PendingIntent request code.
 */
package nz.co.zenteto.fcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import nz.co.zenteto.R;
import nz.co.zenteto.app.AppRegistration;
import nz.co.zenteto.app.AppRegistrationTask;
import nz.co.zenteto.broadcast.NotificationService;
import nz.co.zenteto.db.update.DatabaseUpdater;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.navigation.SuperBottomNavigationActivity;
import nz.co.zenteto.poll.PollService;
import nz.co.zenteto.profile.ProfileActivity;
import nz.co.zenteto.tasks.TaskCallback;
import nz.co.zenteto.tasks.TaskResult;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.NotificationUtil;

import org.json.JSONObject;

@Keep
public class GeozoneFCMService extends FirebaseMessagingService {

    public static final String TAG                      = "GeozoneFCMService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> dataDictionary = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

        JSONObject payload = new JSONObject(dataDictionary);
        // RECOMMENDATION is the default channel; only the "link" and "deal_list" cases replace it,
        // so "poi" and "recommendation" notifications stay on this channel.
        NotificationUtil.NotificationChannelType channelType = NotificationUtil.NotificationChannelType.RECOMMENDATION;


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelType.getChannelId())
                                                      .setSmallIcon(R.drawable.ic_stat_notification)
                                                      .setColor(getResources().getColor(R.color.secondaryColor))
                                                      .setAutoCancel(true);


        Intent notificationIntent = null;

        // A "type" key in the data map selects the routed path, even if the notification payload
        // is also present; the notification payload is read only when no "type" key exists.
        if (dataDictionary.containsKey("type")) {
            // Lower-casing makes matching case-insensitive, so "Deal_List" still reaches the
            // "deal_list" case; a key that maps to null leaves type null, no intent is built and
            // nothing is shown.
            String type = dataDictionary.get("type") != null ? dataDictionary.get("type").toLowerCase() : null;
            String text = dataDictionary.get("alert");

            // The title is always the fixed word "Notification" on this path; the body comes from
            // the "alert" value and is empty when that key is absent.
            builder.setContentTitle("Notification")
                    .setContentText(text);

            if (type != null) {

                switch (type) {
                    case "link":
                        channelType = NotificationUtil.NotificationChannelType.MESSAGE;
                        notificationIntent = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
                        String url = dataDictionary.get("url");
                        // Each case puts the name of the activity to open under
                        // from_notification_start_class on the app's launch intent, along with the
                        // extras that screen needs.
                        notificationIntent.putExtra("from_notification_start_class", BottomNavigationActivity.class.getName());
                        notificationIntent.putExtra("custom_action", "web");
                        notificationIntent.putExtra("url", url);
                        // Only the link case adds FLAG_ACTIVITY_NEW_TASK.
                        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        break;

                    case "deal_list":
                        channelType = NotificationUtil.NotificationChannelType.DEAL;
                        notificationIntent = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
                        notificationIntent.putExtra("from_notification_start_class", BottomNavigationActivity.class.getName());
                        notificationIntent.putExtra(SuperBottomNavigationActivity.KEY_TAB_ID, R.id.tab_deals);
                        break;

                    case "poi":
                        notificationIntent = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
                        notificationIntent.putExtra("from_notification_start_class", ProfileActivity.class.getName());
                        String poiIdString = dataDictionary.get("poi_id");
                        // For example, poi_id "42" gives 42, while a missing or empty poi_id gives
                        // -1.
                        long poiId = poiIdString != null && poiIdString.isEmpty() == false ? Long.parseLong(poiIdString) : -1;
                        if (poiId == -1) {
                            Log.e(TAG, "unable to parse poiId, abort?");
                        }
                        notificationIntent.putExtra("poiId",poiId);
                        notificationIntent.putExtra("origin","suggestion_notification");
                        break;

                    case "recommendation":
                        notificationIntent = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
                        notificationIntent.putExtra("from_notification_start_class", BottomNavigationActivity.class.getName());
                        notificationIntent.putExtra(SuperBottomNavigationActivity.KEY_TAB_ID, R.id.tab_recomendation);
                        break;

                    default:
                        // An unknown type leaves notificationIntent null, so no notification is
                        // posted for it.
                        Log.e(TAG, "Unrecognized type:" + type);
                        break;
                }

            }

            if (notificationIntent != null) {
                Log.d(TAG, "Sending notification with bundle:" + (notificationIntent.getExtras() == null ? "[null]" : notificationIntent.getExtras().toString()));
                // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code, so
                // a tap delivers the extras from this message rather than from an older one.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                                                                               this,
                                                                               NotificationService.NOTIFICATION_ID_ALERT,
                                                                               notificationIntent,
                                                                               PendingIntent.FLAG_CANCEL_CURRENT);

                builder.setContentIntent(pendingIntent);

            }

        } else {
            // With neither a "type" key nor a notification payload, the message is treated as a
            // silent signal to poll, handled in the else branch.
            if (notification != null) {
                // just display it, no need to file it as a special notification
                builder.setContentTitle(notification.getTitle())
                        .setContentText(notification.getBody());

                notificationIntent = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the launch activity
                // forward instead of stacking a new one on top of it.
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                                                                               this,
                                                                               NotificationService.NOTIFICATION_ID_ALERT,
                                                                               notificationIntent,
                                                                               PendingIntent.FLAG_ONE_SHOT);

                builder.setContentIntent(pendingIntent);

            } else {
                // The poll is skipped while DatabaseUpdater reports an update running or an
                // upgrade pending, and this path never posts a notification.
                if (!DatabaseUpdater.isUpdateRunning(this) && !DatabaseUpdater.needsUpgrade(this)) {
                    Intent intent = new Intent(this, PollService.class);
                    intent.putExtra("POLL_REASON", "PUSH_NOTIFICATION");
                    PollService.enqueueWork(this, intent);
                }

            }
        }


        // Only paths that built a launch intent reach here, so unknown or null types and the poll
        // path show nothing.
        if (notificationIntent != null) {
            // file the notification
            NotificationUtil.createNotificationChannel(this, channelType);

            builder.setChannelId(channelType.getChannelId());

            Notification n = builder.build();

            // Use the Notification Manager to show the notification
            // notificationId allows you to update the notification later on.
            notificationManager.notify(
                                              NotificationService.NOTIFICATION_ID_ALERT,
                                              n
            );
        }

    }


    @Override
    public void onNewToken(String token) {
        // The token is stored for later registrations and sent now as the notification address.
        super.onNewToken(token);
        Log.d(TAG, "onNewToken received:" + token);
        AppSettings.setPushToken(this, token);
        // The callback only logs whether registration succeeded; nothing here retries a failed
        // registration.
        new AppRegistrationTask(this, new TaskCallback() {
            @Override
            public <E> void taskComplete(TaskResult<E> result) {
                Log.d(TAG, "registration with new token: " + result.isSuccess());
            }
        }).execute(new AppRegistration(this, token));
    }
}
