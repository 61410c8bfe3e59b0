/*
 * Drives the background path of deal and message notifications under Robolectric: a poll fetches
 * data from StubServer, NotificationService is then run by hand, and its notifications are read
 * back from the notification manager by id and tapped to see which screen opens. The deal test
 * starts with a location fix, so that deals are judged in range against it. It expects the deals
 * announced in one round to be marked as notified, so the next round names only the new deal. The
 * message test first keeps the main screen alive, then destroys it, and checks where each message
 * ends up.
 */
package nz.co.zenteto.background;

import static nz.co.zenteto.background.BackgroundDriver.TEKAPO_LAT;
import static nz.co.zenteto.background.BackgroundDriver.TEKAPO_LON;
import static nz.co.zenteto.background.BackgroundDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;

import androidx.core.app.NotificationCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nispok.snackbar.SnackbarManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.Suggestion.MessageDAO;
import nz.co.zenteto.broadcast.NotificationService;
import nz.co.zenteto.deals.details.DealActivity;
import nz.co.zenteto.deals.model.DealDAO;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import stubs.server.StubServer;

/**
 * Deal and message notifications from the poll's broadcasts (NotificationService), and the main
 * screen's in-app receiver for queued messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundDriver.QueuedWork.class)
public class NotificationsTest {

    /**
     * Ids the tests read the deal and message notifications back under; a later round posted under
     * the same id replaces the earlier one.
     */
    private static final int DEAL_NOTIFICATION = 3331, MESSAGE_NOTIFICATION = 3332;

    /**
     * The rule must be a public field for JUnit to apply it around each test.
     */
    @Rule
    public final BackgroundDriver.Process process = new BackgroundDriver.Process();

    @Test
    public void newDealsInRangeMakeOneNotificationAndEachIsNotifiedOnce() throws Exception {
        BackgroundDriver.start();
        // The fix has to be in place before the poll, since whether a deal is in range is judged
        // against it.
        AppDriver.locationFix(TEKAPO_LAT, TEKAPO_LON, 10);
        BackgroundDriver.poll();
        // The poll alone is not enough: the notifications are only checked once the service has
        // been run explicitly.
        BackgroundDriver.run(NotificationService.class);

        Notification several = BackgroundDriver.notifications().getNotification(DEAL_NOTIFICATION);
        // Two deals are in range at this spot, so the title is the formatted plural text with the
        // count 2.
        assertEquals(app().getString(R.string.deal_nearby_long, 2), several.extras.getString(NotificationCompat.EXTRA_TITLE));
        // Every announced deal is flagged as notified, which is what keeps it out of the next
        // round.
        assertTrue(new DealDAO(app()).getDealsNotNotified().isEmpty());
        // The tap returns the started activity; here it is the main screen, opened on its deals
        // tab.
        BottomNavigationActivity main = (BottomNavigationActivity) BackgroundDriver.tap(several);
        assertEquals(R.id.tab_deals, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());

        // One more deal at the same place: only that one is announced, and opens itself.
        StubServer.deals().add(new JSONObject(StubServer.deals().get(0).toString()).put("id", 811).put("title", "Late checkout"));
        // The copied deal keeps the first deal's place, so it is in range; only its id (811) and
        // title differ.
        BackgroundDriver.poll();
        BackgroundDriver.run(NotificationService.class);

        Notification one = BackgroundDriver.notifications().getNotification(DEAL_NOTIFICATION);
        // With a single new deal the title switches to the singular text and the text line carries
        // that deal's title.
        assertEquals(app().getString(R.string.deal_nearby), one.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Late checkout", one.extras.getString(NotificationCompat.EXTRA_TEXT));
        Activity deal = BackgroundDriver.tap(one);
        assertEquals(DealActivity.class, deal.getClass());
        // The deal screen gets the id as a long extra, so 811 is compared as 811L.
        assertEquals(811L, deal.getIntent().getLongExtra("dealId", 0));
    }

    @Test
    public void messagesShowInAppWhileTheMainScreenIsOpenElseAsNotifications() throws Exception {
        // The controller is kept so the screen can be taken through pause, stop and destroy later
        // on.
        ActivityController<BottomNavigationActivity> main = BackgroundDriver.startMainScreen();
        StubServer.queueMessage("Road closed at Tekapo");
        BackgroundDriver.poll();

        assertEquals("Road closed at Tekapo", SnackbarManager.getCurrentSnackbar().getText().toString());
        // A message shown in the snackbar is not stored, so the service has nothing left to notify
        // about.
        assertTrue(MessageDAO.getMessages().isEmpty());
        BackgroundDriver.run(NotificationService.class);
        assertNull(BackgroundDriver.notifications().getNotification(MESSAGE_NOTIFICATION));

        // Destroyed, the main screen no longer takes the messages: two polls queue two.
        main.pause().stop().destroy();
        // Each poll fetches one queued message; with the screen gone, both land in MessageDAO.
        StubServer.queueMessage("Snow on the pass");
        BackgroundDriver.poll();
        StubServer.queueMessage("Chains required");
        BackgroundDriver.poll();
        assertEquals(2, MessageDAO.getMessages().size());
        BackgroundDriver.run(NotificationService.class);

        // Two stored messages give a single notification whose text is the latest one, and posting
        // it empties the store.
        Notification message = BackgroundDriver.notifications().getNotification(MESSAGE_NOTIFICATION);
        assertEquals("Chains required", message.extras.getString(NotificationCompat.EXTRA_TEXT));
        assertTrue(MessageDAO.getMessages().isEmpty());
    }
}
