package nz.co.zenteto.browse;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.poll.PollService;
import nz.co.zenteto.util.AppSettings;

/**
 * Test support for the browse tests: the program's start with the terms and walkthrough agreed
 * (the settings their screens write), a last known location, and the database filled by a poll
 * against the stand-in (the poll the drawer's sync button asks for).
 */
final class BrowseApp {

    /** Near Kaitaia: Karikari Beach Camp (featured) and Ahipara Bay Motor Camp (recommended) are in reach. */
    static final double[] NORTHLAND = {-35.115, 173.263};
    /** Lake Tekapo: two running deals lie within the deal radius. */
    static final double[] TEKAPO = {-44.0046, 170.4772};

    private BrowseApp() {
    }

    /**
     * Starts the app from its launcher at the given place (null: no location known) and fills the
     * database; returns the main screen.
     */
    static BottomNavigationActivity start(double[] place) throws Exception {
        AppDriver.newProcess();
        Context app = AppDriver.app();
        AppSettings.setTermsVersionNumberAgreedTo(app, AppSettings.getCurrentTermsVersionNumber(app));
        AppSettings.setWalkthroughVersionSeen(app, AppSettings.getCurrentWalkthoughVersion(app));
        if (place != null) {
            Location location = new Location("network");
            location.setLatitude(place[0]);
            location.setLongitude(place[1]);
            AppSettings.setLastFetchedLocation(app, location);
        }
        BottomNavigationActivity main = (BottomNavigationActivity) AppDriver.start();
        poll();
        return main;
    }

    /** A manual poll, as the drawer's sync starts it. */
    static void poll() throws Exception {
        Intent intent = new Intent(AppDriver.app(), PollService.class);
        intent.putExtra(PollService.EXTRA_POLL_REASON, PollService.REASON_MANUAL);
        AppDriver.handleWork(PollService.class, intent);
    }

    /** The tab fragment of the given class on the main screen. */
    static <T extends Fragment> T tab(BottomNavigationActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Lays a list out on a phone-sized area so its rows exist as child views. */
    static ViewGroup layout(ViewGroup list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2400);
        return list;
    }

    /** The next activity the app started (with or without a component), or null. */
    static Intent started() {
        return shadowOf(AppDriver.app()).getNextStartedActivity();
    }
}
