/*
 * Robolectric tests of the favourites list. Each test starts the main screen through BrowseApp and
 * favourites places by building their profile screens and tapping the favourite action. It then
 * opens the favourites screen from the main screen's favourite button and checks the rows, the
 * info text and what a tapped row starts. The helpers share no fields, so state passes between
 * steps only through the app and its backend, and favourites must be made before openFavourites
 * builds the screen.
 */
package nz.co.zenteto.browse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.favourite.FavouritesActivity;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.profile.ProfileActivity;
import stubs.server.StubServer;

/** The favourites list from the drawer: the places favourited on their profiles. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * JUnit builds the test class anew for each test method, so every test gets its own
     * AppDriver.Backend rule.
     */
    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Test
    public void favouritedPlacesAreListedAndARowOpensTheProfile() throws Exception {
        BottomNavigationActivity main = BrowseApp.start(BrowseApp.TEKAPO);
        // 105 is favourited first and 102 second; the asserts below expect the row of 102 at index
        // 1.
        favourite(105);
        favourite(102);

        FavouritesActivity favourites = openFavourites(main);
        // The row count and the row names are read from the child views of the list that
        // BrowseApp.layout returns.
        ViewGroup list = BrowseApp.layout((ViewGroup) favourites.findViewById(R.id.lvPoiList));
        assertEquals(2, list.getChildCount());
        assertEquals("Riccarton Road Fuel", name(list, 0));
        assertEquals("Queenstown Lakeview Camp", name(list, 1));
        // With rows present the info text is gone; the empty case below expects it visible.
        assertEquals(View.GONE, favourites.findViewById(R.id.tvInfo).getVisibility());

        // Row 1 holds place 102, so the profile it starts must carry poiId 102 and origin
        // favourite_list, not the list origin that the favourite helper passes.
        list.getChildAt(1).performClick();
        Intent profile = AppDriver.nextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(102L, profile.getLongExtra("poiId", 0));
        assertEquals("favourite_list", profile.getStringExtra("origin"));
    }

    @Test
    public void noFavouritesShowsTheInfoText() throws Exception {
        BottomNavigationActivity main = BrowseApp.start(BrowseApp.TEKAPO);

        FavouritesActivity favourites = openFavourites(main);
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.tvInfo).getVisibility());
        // With no favourites the screen sets no adapter at all, so the check is for null rather
        // than for an empty adapter.
        assertEquals(null, ((RecyclerView) favourites.findViewById(R.id.lvPoiList)).getAdapter());
    }

    @Test
    public void aFavouriteWhosePlaceWasDeletedIsLeftOut() throws Exception {
        BottomNavigationActivity main = BrowseApp.start(BrowseApp.TEKAPO);
        favourite(107);
        favourite(108);
        // Place 107 is removed from the stub server after it was favourited, and the manual sync
        // runs before the list is opened.
        StubServer.delete("poi", 107);
        AppDriver.runManualSync();

        ViewGroup list = BrowseApp.layout((ViewGroup) openFavourites(main).findViewById(R.id.lvPoiList));
        // Only 108, Karikari Beach Camp, gives a row; the favourite of the deleted place gives
        // none.
        assertEquals(1, list.getChildCount());
        assertEquals("Karikari Beach Camp", name(list, 0));
    }

    /** Opens the place's profile and taps its favourite action. */
    private static void favourite(long poiId) {
        // poiId is put as a long, matching the getLongExtra reads in the asserts.
        Intent intent = new Intent(AppDriver.app(), ProfileActivity.class).putExtra("poiId", poiId).putExtra("origin", "list");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // The menu tap sits between two AppDriver.idle calls, so the profile setup and the
        // favourite action each get their turn before the next step.
        AppDriver.idle();
        shadowOf(profile).clickMenuItem(R.id.action_favourite);
        AppDriver.idle();
    }

    /** The drawer's favourites entry on the map tab. */
    private static FavouritesActivity openFavourites(BottomNavigationActivity main) {
        // Drains nextStartedActivity until it returns null, so the intent read after the click is
        // the one the favourite button started, not one left by the start or the profile screens.
        while (AppDriver.nextStartedActivity() != null) {
            // drops what earlier steps started
        }
        main.findViewById(R.id.menuFavourite).performClick();
        Intent intent = AppDriver.nextStartedActivity();
        // The started intent must name FavouritesActivity and is then used to build that activity,
        // so its extras reach the screen.
        assertEquals(FavouritesActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FavouritesActivity.class, intent).setup().get();
    }

    private static String name(ViewGroup list, int row) {
        // Row indices follow the child order of the laid-out list.
        return ((TextView) list.getChildAt(row).findViewById(R.id.tvPoiName)).getText().toString();
    }
}
