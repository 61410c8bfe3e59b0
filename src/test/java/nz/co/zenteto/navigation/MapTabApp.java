package nz.co.zenteto.navigation;

import android.widget.ListView;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.menu.SelectorWrapper;
import nz.co.zenteto.poi.category.Category;

/**
 * Test support for the map tab: the program's start with the terms and walkthrough agreed (the
 * settings their screens write) and a last known location at Lake Tekapo, then the database
 * filled by the poll the drawer's sync row asks for, against the stand-in.
 */
final class MapTabApp {

    private MapTabApp() {
    }

    static BottomNavigationActivity start() throws Exception {
        // Set before the activity starts, so the start already has a last known location to open
        // the map tab with.
        AppDriver.setLastLocation(-44.0046, 170.4772);
        BottomNavigationActivity main = AppDriver.startAgreed();
        AppDriver.syncFromDrawer(main);
        return main;
    }

    /** The position of the category in the map tab's category list. */
    @SuppressWarnings("unchecked")
    static int position(ListView categories, int categoryId) {
        // Rows are matched by category id, not by index, because the leading rows carry ids -1, -2
        // and 0 and the order of the rest isn't fixed.
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            if (((SelectorWrapper<Category>) categories.getAdapter().getItem(i)).getBaseObject().getId() == categoryId) {
                return i;
            }
        }
        // Throws rather than returning -1, so a caller never clicks a row that isn't there.
        throw new AssertionError("no category " + categoryId);
    }
}
