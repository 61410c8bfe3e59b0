/*
 * Checks the facility filters of the Holiday parks category against the seeded places, both
 * through CategoryFilterDialogFragment and straight through CategoryFilterDAO. setUp starts the
 * app near Kaitaia and loads category 6. The tests then compare the ids of places that
 * PointOfInterestDAO returns for that category over all of New Zealand. One changes a facility's
 * "for_cats" on StubServer and runs a manual sync, to show that the offered facilities follow the
 * groups a facility names. The helpers show the dialog and lay its list out. Rows are read back
 * from the child views that exist, and the selection state from the adapter's SelectorWrapper
 * items.
 */
package nz.co.zenteto.browse;

import static nz.co.zenteto.AppDriver.placeIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.menu.SelectorWrapper;
import nz.co.zenteto.menu.filter.CategoryFilterDialogFragment;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.PointOfInterestDAO;
import nz.co.zenteto.poi.category.Category;
import nz.co.zenteto.poi.category.CategoryDAO;
import nz.co.zenteto.poi.category.CategoryFilterDAO;
import stubs.server.StubServer;

/**
 * Facility filters of a category (seed: Holiday parks 6 under Camping 1; facilities Showers 5 and
 * Dump stations 7, both for Camping's group, and Donations 173 for any category; Ahipara 107 has
 * showers and a dump station, Karikari 108 only showers).
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryFilterTest {

    /** The map showing all of New Zealand. */
    private static final VisibleRegion NEW_ZEALAND = new VisibleRegion(new LatLng(-47.5, 166), new LatLng(-47.5, 179),
            new LatLng(-34, 166), new LatLng(-34, 179), new LatLngBounds(new LatLng(-47.5, 166), new LatLng(-34, 179)));

    /**
     * Both fields are set by setUp before each test and used by every helper.
     */
    private BottomNavigationActivity main;
    private Category holidayParks;

    /**
     * Public, so that JUnit applies the backend rule around each test.
     */
    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Before
    public void setUp() throws Exception {
        main = BrowseApp.start(BrowseApp.NORTHLAND);
        holidayParks = new CategoryDAO(main).getCategoryById(6);
    }

    @Test
    public void pickedFacilityIsStoredAndFiltersTheMap() throws Exception {
        // With no filter stored, both holiday parks are found.
        assertEquals(Arrays.asList(107L, 108L), placeIds(mapPlaces()));

        AlertDialog dialog = show();
        // The list must be laid out first; until then it has no child views for rows() or
        // performItemClick to use.
        ListView list = (ListView) BrowseApp.layout(dialog.findViewById(R.id.lvCategory));
        assertEquals(Arrays.asList("Showers", "Dump stations", "Donations welcome"), rows(list));
        // Row 1 is "Dump stations" (id 7). The positive button stores the choice, and idling lets
        // that work finish before the checks.
        list.performItemClick(list.getChildAt(1), 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        assertEquals(Arrays.asList(7), categoryIds(new CategoryFilterDAO(main).getFiltersForCategroy(holidayParks)));
        // Only Ahipara (107) has a dump station, so Karikari (108) drops out.
        assertEquals(Arrays.asList(107L), placeIds(mapPlaces()));
    }

    @Test
    public void storedChoicesComeFirstAndSelected() throws Exception {
        // Stores Dump stations directly, without the dialog, to see how the dialog opens on a
        // stored choice.
        new CategoryFilterDAO(main).insert(holidayParks, Arrays.asList(new CategoryDAO(main).getCategoryById(7)));

        AlertDialog dialog = show();
        ListView list = (ListView) BrowseApp.layout(dialog.findViewById(R.id.lvCategory));
        // The stored facility moves to the top, and the others keep their usual order after it.
        assertEquals(Arrays.asList("Dump stations", "Showers", "Donations welcome"), rows(list));
        assertTrue(wrapper(list, 0).isSelected());
        assertFalse(wrapper(list, 1).isSelected());
        assertFalse(wrapper(list, 2).isSelected());
        // The count line is the formatted string with 1, the number of stored choices.
        assertEquals(main.getString(R.string.selected_filter_count, 1), ((TextView) dialog.findViewById(R.id.tvFilterCount)).getText().toString());
    }

    @Test
    public void facilitiesAreOfferedOnlyUnderTheGroupTheyAreFor() throws Exception {
        CategoryDAO categories = new CategoryDAO(main);
        // Category 6 gets the facilities of Camping's group plus 173, while category 2 gets only
        // 173, the facility meant for any category.
        assertEquals(Arrays.asList(5, 7, 173), categoryIds(categories.getFacilityCategoriesUnderMainCategory(6)));
        assertEquals(Arrays.asList(173), categoryIds(categories.getFacilityCategoriesUnderMainCategory(2)));
        // Camping names the group, and is in it.
        assertEquals(Arrays.asList(5, 7, 173), categoryIds(categories.getFacilityCategoriesUnderMainCategory(1)));

        // Dump stations for Sights as well as for Camping
        StubServer.change("cat", new JSONObject(StubServer.record("cat", 7).toString()).put("custom", "{\"for_cats\":[3,1]}"));
        // After "for_cats" of facility 7 is changed on the server to [3,1], the sync brings the
        // change into the local database.
        AppDriver.runManualSync();
        assertEquals(Arrays.asList(5, 7, 173), categoryIds(categories.getFacilityCategoriesUnderMainCategory(6)));
        // Facility 7 is now offered under Sights (3) as well, yet Showers (5) still is not, and
        // category 2 is unchanged.
        assertEquals(Arrays.asList(7, 173), categoryIds(categories.getFacilityCategoriesUnderMainCategory(3)));
        assertEquals(Arrays.asList(173), categoryIds(categories.getFacilityCategoriesUnderMainCategory(2)));
    }

    @Test
    public void everyFilterMustHoldAndNoneLeavesTheMapUnfiltered() throws Exception {
        CategoryDAO categories = new CategoryDAO(main);
        CategoryFilterDAO filters = new CategoryFilterDAO(main);
        filters.insert(holidayParks, Arrays.asList(categories.getCategoryById(5)));
        assertEquals(Arrays.asList(107L, 108L), placeIds(mapPlaces()));
        // Each insert replaces the stored set. With Showers and Dump stations both required, only
        // 107 has both, so Karikari drops out.
        filters.insert(holidayParks, Arrays.asList(categories.getCategoryById(5), categories.getCategoryById(7)));
        assertEquals(Arrays.asList(107L), placeIds(mapPlaces()));
        // An empty list clears the filters, so the count is 0 and the map is unfiltered again.
        filters.insert(holidayParks, new ArrayList<Category>());
        assertEquals(0, filters.countFilters(holidayParks));
        assertEquals(Arrays.asList(107L, 108L), placeIds(mapPlaces()));
    }

    private AlertDialog show() {
        CategoryFilterDialogFragment fragment = CategoryFilterDialogFragment.newInstance(holidayParks);
        // The dialog only exists once the fragment manager has run the transaction, hence the idle
        // before getDialog.
        fragment.show(main.getSupportFragmentManager(), "CategoryFilterDialog");
        AppDriver.idle();
        return (AlertDialog) fragment.getDialog();
    }

    private List<PointOfInterest> mapPlaces() throws Exception {
        // The all-New Zealand region covers both seeded places, so only the filters decide which
        // are returned.
        return new PointOfInterestDAO(main).getPointOfInterestByCategory(holidayParks, NEW_ZEALAND);
    }

    /**
     * The cast is unchecked because the adapter hands its items back as plain Object.
     */
    @SuppressWarnings("unchecked")
    private static SelectorWrapper<Category> wrapper(ListView list, int row) {
        return (SelectorWrapper<Category>) list.getAdapter().getItem(row);
    }

    /**
     * Reads only rows that exist as child views, so a row laid out beyond the 2400-pixel area
     * would be missing.
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvCategroyName)).getText().toString());
        }
        return names;
    }


    private static List<Integer> categoryIds(List<Category> categories) {
        List<Integer> ids = new ArrayList<>();
        for (Category category : categories) {
            ids.add(category.getId());
        }
        return ids;
    }
}
