/*
 * Hands Firebase RemoteMessage objects to the app through BackgroundDriver.push and checks what
 * each kind produces. Messages with a data "type" become alerts posted under
 * NotificationService.NOTIFICATION_ID_ALERT, and tapping an alert opens its screen. A notification
 * message without a type is posted with its own title and body. A message with neither queues no
 * poll while the "database_update_in_progress" setting is true. A new push token is sent to
 * StubServer as the user's notification address, and the user id does not change. Every test
 * starts from BackgroundDriver.start in setUp.
 */
package nz.co.zenteto.background;

import static nz.co.zenteto.background.BackgroundDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.broadcast.NotificationService;
import nz.co.zenteto.fcm.GeozoneFCMService;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.poll.PollService;
import nz.co.zenteto.profile.ProfileActivity;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.NotificationUtil;
import nz.co.zenteto.util.SharedPreferencesHelper;
import stubs.server.StubServer;

/**
 * Push messages handed to the messaging service (the link and recommendation types are followed by
 * the browse tests) and a new push token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundDriver.QueuedWork.class)
public class PushMessagesTest {

    @Rule
    public final BackgroundDriver.Process process = new BackgroundDriver.Process();

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every push reaches an app that has already started.
        BackgroundDriver.start();
    }

    @Test
    public void dealListAndPoiPushesOpenTheirScreensThroughTheLauncher() throws Exception {
        BackgroundDriver.poll();
        // The data field "alert" becomes the notification's text; the type chooses the channel and
        // the screen a tap opens.
        BackgroundDriver.push(typed("deal_list").addData("alert", "New deals nearby").build());
        Notification deals = alert();
        assertEquals(NotificationUtil.NotificationChannelType.DEAL.getChannelId(), deals.getChannelId());
        assertEquals("New deals nearby", deals.extras.getString(NotificationCompat.EXTRA_TEXT));
        // The tap goes through the launcher and lands on the main screen with the deals tab
        // selected.
        BottomNavigationActivity main = (BottomNavigationActivity) BackgroundDriver.tap(deals);
        assertEquals(R.id.tab_deals, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());

        // Data values are strings, so "104" must arrive at the profile screen as the long extra
        // 104 tagged with the suggestion origin.
        BackgroundDriver.push(typed("poi").addData("poi_id", "104").addData("alert", "Visit the geysers").build());
        // Each push reuses the alert id, so alert() now returns the place notification, not the
        // deal one.
        Activity profile = BackgroundDriver.tap(alert());
        assertEquals(ProfileActivity.class, profile.getClass());
        assertEquals(104L, profile.getIntent().getLongExtra("poiId", 0));
        assertEquals("suggestion_notification", profile.getIntent().getStringExtra("origin"));
    }

    @Test
    public void aNotificationWithoutTypeIsPostedAsGiven() throws Exception {
        // Built from a Bundle, not the builder, so the message can carry notification keys with a
        // title and a body and no data type.
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Holiday weekend");
        message.putString("gcm.n.body", "Book your site early");
        BackgroundDriver.push(new RemoteMessage(message));

        Notification notification = alert();
        assertEquals("Holiday weekend", notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Book your site early", notification.extras.getString(NotificationCompat.EXTRA_TEXT));
        // An alert without a type opens the main screen when tapped.
        assertEquals(BottomNavigationActivity.class, BackgroundDriver.tap(notification).getClass());
    }

    @Test
    public void aMessageWithNeitherPollsSilentlyUnlessTheDatabaseIsBeingUpdated() throws Exception {
        // While this setting is true, a message with no type and no notification must not queue a
        // PollService run.
        SharedPreferencesHelper.storeSetting(app(), "database_update_in_progress", true);
        BackgroundDriver.push(new RemoteMessage.Builder("app@fcm.googleapis.com").build());
        assertTrue(BackgroundDriver.queued(PollService.class).isEmpty());

        SharedPreferencesHelper.storeSetting(app(), "database_update_in_progress", false);
        // With the setting cleared, the poll records a last poll time above zero and posts no
        // notification.
        BackgroundDriver.poll();
        assertTrue(AppSettings.getLastPollTime(app()) > 0);
        assertTrue(BackgroundDriver.notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void aNewTokenIsSentAsTheNotificationAddress() throws Exception {
        long userId = AppSettings.getUserId(app());
        // optString with a null fallback returns null here, so the user starts with no
        // notification address at all.
        assertNull(StubServer.users().get(userId).optString("notification_address", null));

        // The service is created by Robolectric and onNewToken is called directly; idling lets the
        // work it starts finish before the checks.
        Robolectric.buildService(GeozoneFCMService.class).create().get().onNewToken("token-1");
        AppDriver.idle();

        // The token only updates the existing user, so the stored user id is the same before and
        // after.
        assertEquals(userId, AppSettings.getUserId(app()));
        // The server stores the token followed by "@android", while the app keeps the bare token.
        assertEquals("token-1@android", StubServer.users().get(userId).getString("notification_address"));
        assertEquals("token-1", AppSettings.getPushToken(app()));
    }

    /**
     * The sender address becomes the message's recipient; only the "type" data entry is preset,
     * and callers add the rest.
     */
    private static RemoteMessage.Builder typed(String type) {
        return new RemoteMessage.Builder("app@fcm.googleapis.com").addData("type", type);
    }

    /**
     * Every alert in these tests is posted under the same id, so this returns whichever one came
     * last.
     */
    private static Notification alert() {
        return BackgroundDriver.notifications().getNotification(NotificationService.NOTIFICATION_ID_ALERT);
    }
}
