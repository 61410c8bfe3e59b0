/*
 * Robolectric tests of how the main screen handles notification taps, and of the deals badge on
 * its bottom navigation. The notification tests post through GeozoneFCMService.onMessageReceived
 * or NotificationService.notifySuggestion and read the intent saved in the notification's content
 * PendingIntent. openFromNotification then replays that intent through SplashActivity into
 * BottomNavigationActivity. The asserts check for the suggestion dialog fragment or for the next
 * started activity. The badge tests read the BadgeDrawable of the deals tab after the start, and
 * again after a manual sync.
 */
package nz.co.zenteto.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.SplashActivity;
import nz.co.zenteto.Suggestion.SuggestionDAO;
import nz.co.zenteto.broadcast.NotificationService;
import nz.co.zenteto.fcm.GeozoneFCMService;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.profile.ProfileActivity;
import stubs.server.StubServer;

/** The main screen's extras: actions a notification hands it, and the deals badge. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Test
    public void linkPushOpensItsPageInTheBrowser() throws Exception {
        BrowseApp.start(BrowseApp.TEKAPO);
        GeozoneFCMService fcm = Robolectric.buildService(GeozoneFCMService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("type", "link").addData("alert", "Road closed").addData("url", "www.roads.example/closures").build());

        // The link push is read back under NOTIFICATION_ID_ALERT with no tag.
        openFromNotification(notifications().getNotification(NotificationService.NOTIFICATION_ID_ALERT));

        Intent web = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://www.roads.example/closures"), web.getData());
    }

    @Test
    public void suggestionWithDetailsShowsThemAndOneWithoutOpensItsPlace() throws Exception {
        // The stub record of suggestion 703 is copied through its JSON text, stripped of
        // description_en and stored back, so 703 has no details while 701 keeps them.
        JSONObject bare = new JSONObject(StubServer.record("suggestion", 703).toString());
        bare.remove("description_en");
        StubServer.change("suggestion", bare);
        BrowseApp.start(BrowseApp.TEKAPO);
        SuggestionDAO suggestions = new SuggestionDAO(AppDriver.app());

        NotificationService.notifySuggestion(AppDriver.app(), suggestions.getSuggestionById(701));
        // Suggestion notifications are looked up under tag 3333; for 703 the id 104 is also the
        // poiId the profile gets below.
        BottomNavigationActivity main = openFromNotification(notifications().getNotification("3333", 101));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("SuggestionDialog"));
        // With details the dialog shows, and no activity is started.
        assertNull(AppDriver.nextStartedActivity());

        NotificationService.notifySuggestion(AppDriver.app(), suggestions.getSuggestionById(703));
        main = openFromNotification(notifications().getNotification("3333", 104));
        // Without description_en no dialog shows; the tap starts the profile of place 104 with
        // origin suggestion instead.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("SuggestionDialog"));
        Intent profile = AppDriver.nextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(104L, profile.getLongExtra("poiId", 0));
        assertEquals("suggestion", profile.getStringExtra("origin"));
    }

    @Test
    public void dealsBadgeFollowsTheDealBroadcastOfThePoll() throws Exception {
        // The main screen opens before the poll fills the database; the poll's deal broadcast
        // brings its badge up to date: two deals in range, not yet seen.
        BottomNavigationActivity main = BrowseApp.start(BrowseApp.TEKAPO);

        // Two deals in range and not seen give the number 2 on the action_red background.
        assertEquals(2, badge(main).getNumber());
        assertEquals(ContextCompat.getColor(main, R.color.action_red), badge(main).getBackgroundColor());
    }

    @Test
    public void badgeCountsOnlyDealsInRangeAndGreysWhenAllAreSeen() throws Exception {
        BottomNavigationActivity main = BrowseApp.start(BrowseApp.TEKAPO);
        // The deals tab marks the deals seen; then one deal ends on the backend.
        main.selectTab(R.id.tab_deals);
        // Idling after selecting the tab lets the deals be marked seen before the backend changes.
        AppDriver.idle();
        for (JSONObject deal : StubServer.deals()) {
            if (deal.getLong("id") == 802) {
                // ends_at is in seconds since the epoch; now minus 60 makes deal 802 already ended
                // when the sync runs.
                deal.put("ends_at", System.currentTimeMillis() / 1000 - 60);
            }
        }
        AppDriver.runManualSync();

        // One deal is left in range and all are seen, so the badge shows 1 on the disabled colour
        // instead of action_red.
        assertEquals(1, badge(main).getNumber());
        assertEquals(ContextCompat.getColor(main, R.color.disabled), badge(main).getBackgroundColor());
    }

    private static BadgeDrawable badge(BottomNavigationActivity main) {
        return ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getBadge(R.id.tab_deals);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** A tap on the notification: the launcher, then the main screen it hands the extras to. */
    private static BottomNavigationActivity openFromNotification(Notification notification) {
        // getSavedIntent returns the intent the PendingIntent wraps, so the tap is replayed
        // without sending it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap goes to SplashActivity first; the activity it starts next must be
        // BottomNavigationActivity, which is built from that intent so it gets the extras.
        Robolectric.buildActivity(SplashActivity.class, tap).setup();
        AppDriver.idle();
        Intent next = AppDriver.next();
        assertEquals(BottomNavigationActivity.class.getName(), next.getComponent().getClassName());
        BottomNavigationActivity main = Robolectric.buildActivity(BottomNavigationActivity.class, next).setup().get();
        AppDriver.idle();
        return main;
    }
}
