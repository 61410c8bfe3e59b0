/*
 * Checks the map tab's navigation drawer after MapTabApp.start. The tests cover each entry's
 * target screen, the deal-settings toggle and the notification job it governs, and the menu
 * entries from the bundled database with their links and logged taps. They also cover the manual
 * sync's last-sync text and warning, and the entries hidden by boolean resources. SwitchedOff
 * overrides getResources so that three switches read false. handles registers a handler for a link
 * with the package manager. notificationJobQueued finds and cancels NotificationService jobs, so
 * each check sees only jobs queued since the last.
 */
package nz.co.zenteto.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.broadcast.CamperMateNotificationBroadcaster;
import nz.co.zenteto.broadcast.NotificationService;
import nz.co.zenteto.db.Status;
import nz.co.zenteto.db.StatusDAO;
import nz.co.zenteto.deals.DealClaimedListActivity;
import nz.co.zenteto.faq.FaqActivity;
import nz.co.zenteto.favourite.FavouritesActivity;
import nz.co.zenteto.map.offline.OfflineMapSettingsActivity;
import nz.co.zenteto.navigation.tabs.MainMapFragment;
import nz.co.zenteto.userinputs.UserInput;
import nz.co.zenteto.userinputs.UserInputDAO;
import nz.co.zenteto.util.AppSettings;

/**
 * The navigation drawer of the map tab (DrawerBaseFragment) after the start and a poll: its
 * entries, the deal settings, the menu entries of the bundled database, the manual sync and the resource
 * switches that hide entries.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private BottomNavigationActivity main;

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Before
    public void setUp() throws Exception {
        main = MapTabApp.start();
    }

    @Test
    public void entriesOpenTheirScreens() {
        View drawer = AppDriver.fragment(main, MainMapFragment.class).getView();
        // Entries and screens are parallel arrays: entry i must open screen i.
        int[] entries = {R.id.menuOfflineMaps, R.id.menuFavourite, R.id.menuDeals, R.id.menuFaq};
        Class<?>[] screens = {OfflineMapSettingsActivity.class, FavouritesActivity.class, DealClaimedListActivity.class, FaqActivity.class};
        for (int i = 0; i < entries.length; i++) {
            assertEquals(View.VISIBLE, drawer.findViewById(entries[i]).getVisibility());
            drawer.findViewById(entries[i]).performClick();
            // Each click starts one intent and next() takes it, so each check matches only the
            // entry just clicked.
            assertEquals(screens[i].getName(), AppDriver.next().getComponent().getClassName());
        }
    }

    @Test
    public void dealSettingsTurnDealNotificationsOffAndOn() {
        // The poll's deals have queued their notification already.
        notificationJobQueued();
        AppDriver.fragment(main, MainMapFragment.class).getView().findViewById(R.id.menuSettings).performClick();
        AppDriver.idle();
        ListView list = ((AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DealSettingsDialog")).getDialog()).getListView();
        // Item 0, deal notifications, starts checked while notifications are enabled.
        assertTrue(list.isItemChecked(0));

        // Clicking item 0 flips the setting at once. sendBroadcastDeal then asks for a deal
        // notification, and a job is queued only while notifications are enabled.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(AppSettings.isDealNotificatonsDisabled(main));
        CamperMateNotificationBroadcaster.sendBroadcastDeal(main);
        assertFalse(notificationJobQueued());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertFalse(AppSettings.isDealNotificatonsDisabled(main));
        CamperMateNotificationBroadcaster.sendBroadcastDeal(main);
        assertTrue(notificationJobQueued());
    }

    @Test
    public void menuEntriesOfTheBundledDatabaseOpenTheirLinks() throws Exception {
        // The links are in the order the entries are tapped below: the two text entries, then the
        // two icons.
        String[] links = {"https://roads.example/", "https://tips.zenteto.example/", "tel:+1-555-0100", "mailto:help@zenteto.example"};
        View drawer = AppDriver.fragment(main, MainMapFragment.class).getView();
        LinearLayout texts = drawer.findViewById(R.id.wrapperCustomMenu);
        LinearLayout icons = drawer.findViewById(R.id.wrapperMenuIcons);
        // The bundled database gives two menu rows, each with a text view and an icon view.
        assertEquals(2, texts.getChildCount());
        assertEquals("Road conditions", ((TextView) texts.getChildAt(0)).getText().toString());
        assertEquals("Travel tips", ((TextView) texts.getChildAt(1)).getText().toString());
        assertEquals(2, icons.getChildCount());
        // Without an app for its link, an entry only says so.
        icons.getChildAt(0).performClick();
        // No handler is registered yet, so the first icon's tel link only shows the not-supported
        // toast.
        assertEquals(main.getString(R.string.call_not_supported), ShadowToast.getTextOfLatestToast());
        // Registering a VIEW handler for each link lets every later click resolve to an activity.
        for (String link : links) {
            handles(link);
        }

        View[] entries = {texts.getChildAt(0), texts.getChildAt(1), icons.getChildAt(0), icons.getChildAt(1)};
        for (int i = 0; i < entries.length; i++) {
            entries[i].performClick();
            // nextStartedActivity returns the intent this entry started, whose data must be its
            // link.
            assertEquals(Uri.parse(links[i]), AppDriver.nextStartedActivity().getData());
        }
        List<String> taps = new ArrayList<>();
        // Each tap is also logged as an unsent user input; only inputs whose what is menu_tap are
        // collected.
        for (UserInput input : new UserInputDAO(main).getUnsentUserInputs()) {
            if (input.getContent().getString("what").equals("menu_tap")) {
                taps.add(input.getContent().getString("menu_option"));
            }
        }
        // menu_option holds the entry's label plus a colon, in tap order; the icons log Call us:
        // and Email us:.
        assertEquals(Arrays.asList("Road conditions:", "Travel tips:", "Call us:", "Email us:"), taps);
    }

    @Test
    public void manualSyncPollsAndUpdatesTheLastSyncText() throws Exception {
        Status stale = new StatusDAO(main).getStatus();
        // Backdates the last update by 20 days (20 × 24 × 3600 × 1000 ms), which makes the drawer
        // show its update warning.
        stale.setLastUpdated(new Date(System.currentTimeMillis() - 20L * 24 * 3600 * 1000));
        new StatusDAO(main).update(stale);
        View drawer = AppDriver.fragment(main, MainMapFragment.class).getView();
        TextView lastSync = drawer.findViewById(R.id.tvSyncLast);

        // open closes and reopens the drawer, after which the last-sync text reflects the stored
        // status.
        open(drawer);
        assertEquals(main.getString(R.string.sync_last, stale.getLastUpdatedString()), lastSync.getText().toString());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.ivUpdateWarning).getVisibility());

        AppDriver.syncFromDrawer(main);
        open(drawer);
        Status synced = new StatusDAO(main).getStatus();
        // The sync rewrote the last-update time, so the text follows the new time and the warning
        // hides.
        assertNotEquals(stale.getLastUpdatedString(), synced.getLastUpdatedString());
        assertEquals(main.getString(R.string.sync_last, synced.getLastUpdatedString()), lastSync.getText().toString());
        assertEquals(View.GONE, drawer.findViewById(R.id.ivUpdateWarning).getVisibility());
    }

    @Test
    public void resourceSwitchesHideEntries() {
        // SwitchedOff is built as the main screen, with its three boolean switches reading false.
        BottomNavigationActivity switchedOff = Robolectric.buildActivity(SwitchedOff.class).setup().get();
        AppDriver.idle();
        View drawer = AppDriver.fragment(switchedOff, MainMapFragment.class).getView();
        assertEquals(View.GONE, drawer.findViewById(R.id.menuOfflineMaps).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.menuDeals).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.menuFaq).getVisibility());
        drawer.findViewById(R.id.fabMapType).performClick();
        // In this build the map-type picker shows two entries.
        assertEquals(2, ((ViewGroup) drawer.findViewById(R.id.wrapperMapTypes)).getChildCount());
    }

    /** The main screen of a build with offline maps, deals and the FAQ switched off. */
    public static class SwitchedOff extends BottomNavigationActivity {
        /**
         * Created on first use and cached, so every later call returns the same wrapper.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // The three switches read false; every other boolean comes from the real
                        // resources, and the short-circuit skips that lookup for the three.
                        return id != R.bool.hasOfflineMaps && id != R.bool.pollDealsEnabled && id != R.bool.has_faq && super.getBoolean(id);
                    }
                };
            }
            return resources;
        }
    }

    private static void open(View drawer) {
        DrawerLayout layout = drawer.findViewById(R.id.drawer_layout);
        // Closing first, without animation, makes the open below a change of state even if the
        // drawer was already open.
        layout.closeDrawer(GravityCompat.START, false);
        layout.openDrawer(GravityCompat.START, false);
        AppDriver.idle();
    }

    /** Lets the app find an activity for a link, as a browser or mail app installed would. */
    private static void handles(String url) {
        // Any package and activity name will do; only the registered entry matters for the intent
        // to resolve.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "nz.example.handler";
        info.activityInfo.name = "Handler";
        shadowOf(AppDriver.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    /**
     * Cancelling each match means a later call reports only jobs queued after this one.
     */
    private static boolean notificationJobQueued() {
        JobScheduler scheduler = (JobScheduler) AppDriver.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean queued = false;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getService().getClassName().equals(NotificationService.class.getName())) {
                scheduler.cancel(job.getId());
                queued = true;
            }
        }
        return queued;
    }
}
