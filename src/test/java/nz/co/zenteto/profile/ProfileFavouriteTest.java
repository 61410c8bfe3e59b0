/*
 * Drives the favourite item of a place's profile toolbar through both of its states and checks
 * what is stored and what the item's title reads after each tap. ProfileDriver.startAndPoll starts
 * the app, agrees the terms and runs a manual sync, so place 101 is in the database before its
 * profile is opened as a notification tap opens it. The same menu item is then triggered twice.
 * The first call must store the favourite and change the title to Unfavourite. The second must
 * remove the favourite and change the title back.
 */
package nz.co.zenteto.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.favourite.FavouriteItemDAO;
import nz.co.zenteto.poi.PointOfInterestDAO;

/**
 * Favouriting a place from its profile's menu and taking it off the favourites again.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFavouriteTest {

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Test
    public void menuFavouritesThePlaceAndUnfavouritesIt() throws Exception {
        ProfileDriver.startAndPoll();
        ProfileActivity profile = ProfileDriver.open(101);
        Toolbar toolbar = profile.findViewById(R.id.psaToolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_favourite);
        assertEquals("Favourite", item.getTitle().toString());

        toolbar.getMenu().performIdentifierAction(R.id.action_favourite, 0);
        AppDriver.idle();

        FavouriteItemDAO favourites = new FavouriteItemDAO(AppDriver.app());
        assertTrue(favourites.isFavourited(profile.poi));
        // The first entry of the favourites query must be place 101, which holds only while no
        // other place has been favourited in this test.
        assertEquals(101, new PointOfInterestDAO(AppDriver.app()).getPointOfInterestForFavourites().get(0).getId());
        assertEquals("Unfavourite", toolbar.getMenu().findItem(R.id.action_favourite).getTitle().toString());

        toolbar.getMenu().performIdentifierAction(R.id.action_favourite, 0);
        AppDriver.idle();

        assertFalse(favourites.isFavourited(profile.poi));
        assertEquals("Favourite", toolbar.getMenu().findItem(R.id.action_favourite).getTitle().toString());
    }
}
