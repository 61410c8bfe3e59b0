package nz.co.zenteto.browse;

import android.view.View;
import android.view.ViewGroup;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.navigation.BottomNavigationActivity;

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

    /**
     * This class holds static helpers only.
     */
    private BrowseApp() {
    }

    /**
     * Starts the app from its launcher at the given place (null: no location known) and fills the
     * database; returns the main screen.
     */
    static BottomNavigationActivity start(double[] place) throws Exception {
        // With null, no last location is set and the app starts without one.
        if (place != null) {
            AppDriver.setLastLocation(place[0], place[1]);
        }
        return AppDriver.startAgreedAndSynced();
    }

    /** Lays a list out on a phone-sized area so its rows exist as child views. */
    static ViewGroup layout(ViewGroup list) {
        // Exact 720 by 2400 pixels: a ListView creates child views only for rows that fit the
        // laid-out area. Rows beyond it are not children and are not seen by callers.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2400);
        return list;
    }
}
