package nz.co.zenteto.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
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

import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.broadcast.CamperMateNotificationBroadcaster;
import nz.co.zenteto.broadcast.NotificationService;
import nz.co.zenteto.db.CamperMateDBConnectionHelper;
import nz.co.zenteto.db.Status;
import nz.co.zenteto.db.StatusDAO;
import nz.co.zenteto.deals.DealClaimedListActivity;
import nz.co.zenteto.faq.FaqActivity;
import nz.co.zenteto.favourite.FavouritesActivity;
import nz.co.zenteto.map.offline.OfflineMapSettingsActivity;
import nz.co.zenteto.navigation.tabs.MainMapFragment;
import nz.co.zenteto.util.AppSettings;

/**
 * The navigation drawer of the map tab (DrawerBaseFragment) after the start and a poll: its
 * entries, the deal settings, the menu entries of the database, the manual sync and the resource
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
        int[] entries = {R.id.menuOfflineMaps, R.id.menuFavourite, R.id.menuDeals, R.id.menuFaq};
        Class<?>[] screens = {OfflineMapSettingsActivity.class, FavouritesActivity.class, DealClaimedListActivity.class, FaqActivity.class};
        for (int i = 0; i < entries.length; i++) {
            assertEquals(View.VISIBLE, drawer.findViewById(entries[i]).getVisibility());
            drawer.findViewById(entries[i]).performClick();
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
        assertTrue(list.isItemChecked(0));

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
    public void menuEntriesOfTheDatabaseOpenTheirLinks() throws Exception {
        ContentValues roads = new ContentValues();
        roads.put("title", "Road conditions");
        roads.put("menu_icon_id", 0);
        roads.put("url", "https://roads.example/");
        roads.put("coef", 1);
        ContentValues mail = new ContentValues();
        mail.put("title", "Mail us");
        mail.put("menu_icon_id", 20005);
        mail.put("url", "mailto:help@zenteto.example");
        mail.put("coef", 1);
        for (ContentValues row : new ContentValues[]{roads, mail}) {
            CamperMateDBConnectionHelper.getInstance(main).getDB().insert("menu_category", null, row);
        }
        handles("https://roads.example/");
        handles("mailto:help@zenteto.example");

        View drawer = AppDriver.fragment((BottomNavigationActivity) AppDriver.start(), MainMapFragment.class).getView();
        LinearLayout texts = drawer.findViewById(R.id.wrapperCustomMenu);
        LinearLayout icons = drawer.findViewById(R.id.wrapperMenuIcons);
        assertEquals(1, texts.getChildCount());
        assertEquals("Road conditions", ((TextView) texts.getChildAt(0)).getText().toString());
        assertEquals(1, icons.getChildCount());

        texts.getChildAt(0).performClick();
        assertEquals(Uri.parse("https://roads.example/"), AppDriver.nextStartedActivity().getData());
        icons.getChildAt(0).performClick();
        assertEquals(Uri.parse("mailto:help@zenteto.example"), AppDriver.nextStartedActivity().getData());
    }

    @Test
    public void manualSyncPollsAndUpdatesTheLastSyncText() throws Exception {
        Status stale = new StatusDAO(main).getStatus();
        stale.setLastUpdated(new Date(System.currentTimeMillis() - 20L * 24 * 3600 * 1000));
        new StatusDAO(main).update(stale);
        View drawer = AppDriver.fragment(main, MainMapFragment.class).getView();
        TextView lastSync = drawer.findViewById(R.id.tvSyncLast);

        open(drawer);
        assertEquals(main.getString(R.string.sync_last, stale.getLastUpdatedString()), lastSync.getText().toString());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.ivUpdateWarning).getVisibility());

        AppDriver.syncFromDrawer(main);
        open(drawer);
        Status synced = new StatusDAO(main).getStatus();
        assertNotEquals(stale.getLastUpdatedString(), synced.getLastUpdatedString());
        assertEquals(main.getString(R.string.sync_last, synced.getLastUpdatedString()), lastSync.getText().toString());
        assertEquals(View.GONE, drawer.findViewById(R.id.ivUpdateWarning).getVisibility());
    }

    @Test
    public void resourceSwitchesHideEntries() {
        BottomNavigationActivity switchedOff = Robolectric.buildActivity(SwitchedOff.class).setup().get();
        AppDriver.idle();
        View drawer = AppDriver.fragment(switchedOff, MainMapFragment.class).getView();
        assertEquals(View.GONE, drawer.findViewById(R.id.menuOfflineMaps).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.menuDeals).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.menuFaq).getVisibility());
        drawer.findViewById(R.id.fabMapType).performClick();
        assertEquals(2, ((ViewGroup) drawer.findViewById(R.id.wrapperMapTypes)).getChildCount());
    }

    /** The main screen of a build with offline maps, deals and the FAQ switched off. */
    public static class SwitchedOff extends BottomNavigationActivity {
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id != R.bool.hasOfflineMaps && id != R.bool.pollDealsEnabled && id != R.bool.has_faq && super.getBoolean(id);
                    }
                };
            }
            return resources;
        }
    }

    private static void open(View drawer) {
        DrawerLayout layout = drawer.findViewById(R.id.drawer_layout);
        layout.closeDrawer(GravityCompat.START, false);
        layout.openDrawer(GravityCompat.START, false);
        AppDriver.idle();
    }

    /** Lets the app find an activity for a link, as a browser or mail app installed would. */
    private static void handles(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "nz.example.handler";
        info.activityInfo.name = "Handler";
        shadowOf(AppDriver.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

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
