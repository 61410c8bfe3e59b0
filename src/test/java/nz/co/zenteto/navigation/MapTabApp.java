package nz.co.zenteto.navigation;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.widget.ListView;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.Map;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.menu.SelectorWrapper;
import nz.co.zenteto.navigation.tabs.MainMapFragment;
import nz.co.zenteto.poi.category.Category;
import nz.co.zenteto.poll.PollService;
import nz.co.zenteto.util.AppSettings;

/**
 * Test support for the map tab: the program's start with the terms and walkthrough agreed (the
 * settings their screens write) and a last known location at Lake Tekapo, then the database
 * filled by the poll the drawer's sync row asks for, against the stand-in.
 */
final class MapTabApp {

    private MapTabApp() {
    }

    static BottomNavigationActivity start() throws Exception {
        AppDriver.newProcess();
        // Library singletons that would still point at an earlier test's application.
        Field manager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();

        Context app = AppDriver.app();
        AppSettings.setTermsVersionNumberAgreedTo(app, AppSettings.getCurrentTermsVersionNumber(app));
        AppSettings.setWalkthroughVersionSeen(app, AppSettings.getCurrentWalkthoughVersion(app));
        Location tekapo = new Location("network");
        tekapo.setLatitude(-44.0046);
        tekapo.setLongitude(170.4772);
        AppSettings.setLastFetchedLocation(app, tekapo);
        BottomNavigationActivity main = (BottomNavigationActivity) AppDriver.start();
        sync(main);
        return main;
    }

    /** A tap on the drawer's sync row, and the poll job it queues. */
    static void sync(BottomNavigationActivity main) throws Exception {
        mapTab(main).getView().findViewById(R.id.syncLayout).performClick();
        Intent work = new Intent(AppDriver.app(), PollService.class);
        work.putExtra(PollService.EXTRA_POLL_REASON, PollService.REASON_MANUAL);
        assertTrue(AppDriver.runJob(PollService.class, work));
    }

    static MainMapFragment mapTab(BottomNavigationActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainMapFragment) {
                return (MainMapFragment) fragment;
            }
        }
        throw new AssertionError("no map tab");
    }

    /** The position of the category in the map tab's category list. */
    @SuppressWarnings("unchecked")
    static int position(ListView categories, int categoryId) {
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            if (((SelectorWrapper<Category>) categories.getAdapter().getItem(i)).getBaseObject().getId() == categoryId) {
                return i;
            }
        }
        throw new AssertionError("no category " + categoryId);
    }
}
