/*
 * Checks that the drawer's deal-notification setting decides whether a sync queues a notification
 * job. toggleDealNotifications flips the setting through DealSettingsDialog, a drawer sync
 * follows, and notificationQueued looks in the JobScheduler for NotificationService jobs. That
 * helper also cancels every match, so each check sees only jobs queued since the previous one.
 */
package nz.co.zenteto.deals;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.broadcast.NotificationService;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.util.AppSettings;
import stubs.server.StubServer;

/**
 * The drawer's deal settings: deal notifications off, then on again, as the poll's deal
 * notification decision sees them.
 */
@RunWith(RobolectricTestRunner.class)
public class DealSettingTest {

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Test
    public void dealNotificationsFollowTheDrawersSetting() throws Exception {
        BottomNavigationActivity main = AppDriver.startAgreed();
        // The fix at Auckland puts the synced deals within the deal radius.
        AppDriver.locationFix(DealsDriver.AUCKLAND_LAT, DealsDriver.AUCKLAND_LON, 10);
        // Toggling before the first sync means that sync runs with deal notifications disabled.
        toggleDealNotifications(main);
        assertTrue(AppSettings.isDealNotificatonsDisabled(main));

        AppDriver.syncFromDrawer(main);
        assertFalse(notificationQueued());

        toggleDealNotifications(main);
        assertFalse(AppSettings.isDealNotificatonsDisabled(main));
        // Copies the sixth deal's JSON under id 810 with a new title, so the second sync meets a
        // deal it has not seen before.
        StubServer.deals().add(new JSONObject(StubServer.deals().get(5).toString()).put("id", 810).put("title", "Evening special"));
        AppDriver.syncFromDrawer(main);
        assertTrue(notificationQueued());
    }

    private static void toggleDealNotifications(BottomNavigationActivity main) {
        main.findViewById(R.id.menuSettings).performClick();
        AppDriver.idle();
        AlertDialog dialog = (AlertDialog) DealsDriver.dialog(main, "DealSettingsDialog");
        ListView items = dialog.getListView();
        // Position 0 is the deal-notifications item; the click flips its check, and the positive
        // button applies it.
        items.performItemClick(items.getChildAt(0), 0, items.getItemIdAtPosition(0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    private static boolean notificationQueued() {
        JobScheduler scheduler = (JobScheduler) AppDriver.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean queued = false;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getService().getClassName().equals(NotificationService.class.getName())) {
                queued = true;
                // Cancelling each match empties the scheduler of notification jobs, so a later
                // call reports only newly queued ones.
                scheduler.cancel(job.getId());
            }
        }
        return queued;
    }
}
