/*
 * Tests the map tab by driving the MainMapFragment inside the activity that MapTabApp.start
 * returns, after the drawer sync has run once. Marker content is checked by calling
 * getPointsOfInterest with fixed bounds and comparing place ids in order. The chooser, filter
 * dialog, map-type buttons, search box and banner are driven through clicks on views that view()
 * finds in the fragment. Two helpers hold the shared sequences: choose opens the chooser and taps
 * a row by category id, and suggest broadcasts a suggestion and waits for the banner.
 */
package nz.co.zenteto.navigation;

import static nz.co.zenteto.AppDriver.placeIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.Suggestion.Suggestion;
import nz.co.zenteto.Suggestion.SuggestionDAO;
import nz.co.zenteto.broadcast.CamperMateNotificationBroadcaster;
import nz.co.zenteto.map.MapType;
import nz.co.zenteto.map.offline.OfflineMapSettingsActivity;
import nz.co.zenteto.menu.SelectorWrapper;
import nz.co.zenteto.navigation.tabs.MainMapFragment;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.PointOfInterestTranslationUtil;
import nz.co.zenteto.poi.category.Category;
import nz.co.zenteto.poi.category.CategoryDAO;
import nz.co.zenteto.poi.category.CategoryFilterDAO;
import nz.co.zenteto.profile.ProfileActivity;
import nz.co.zenteto.util.AppSettings;
import stubs.server.StubServer;

/**
 * The map tab (MainMapFragment) after the start and a poll: the places of a category in the map's
 * bounds, the category chooser with its facility filters, the map types, the search and the
 * suggestion banner. The Google map never becomes ready under Robolectric, so the markers are
 * checked through the query the map runs when its camera stops.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTabTest {

    /**
     * Each LatLngBounds takes the south-west corner first, then the north-east. NORTHLAND lies
     * inside NEW_ZEALAND. AUSTRALIA spans longitudes 112 to 154, so it shares no longitude with
     * New Zealand's 166 to 179, and no place can appear in both queries.
     */
    private static final LatLngBounds NEW_ZEALAND = new LatLngBounds(new LatLng(-47.5, 166), new LatLng(-34, 179));
    private static final LatLngBounds AUSTRALIA = new LatLngBounds(new LatLng(-44, 112), new LatLng(-10, 154));
    private static final LatLngBounds NORTHLAND = new LatLngBounds(new LatLng(-35.5, 172.5), new LatLng(-34.5, 174));

    /**
     * Both fields are reassigned in setUp before every test. view() always searches this map's
     * views, never those of a second activity a test starts itself.
     */
    private BottomNavigationActivity main;
    private MainMapFragment map;

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Before
    public void setUp() throws Exception {
        // The activity must be started and synced before the fragment is looked up, because the
        // fragment is found on that activity.
        main = MapTabApp.start();
        map = AppDriver.fragment(main, MainMapFragment.class);
    }

    @Test
    public void markersAreThePlacesOfTheCategoryInTheBounds() {
        // No category has been chosen yet, so this runs under the "Everything" label checked in
        // the chooser test. The comparison is between lists, so the order 107, 108 is part of what
        // is asserted.
        assertEquals(Arrays.asList(107L, 108L), placeIds(map.getPointsOfInterest(NORTHLAND)));

        // After category 2 is chosen, both regions narrow to that category: 103 in New Zealand and
        // 202 in Australia.
        choose(2);
        assertEquals(Arrays.asList(103L), placeIds(map.getPointsOfInterest(NEW_ZEALAND)));
        assertEquals(Arrays.asList(202L), placeIds(map.getPointsOfInterest(AUSTRALIA)));
    }

    @Test
    public void placesOfACategoryAddedByALaterSyncShowUnderEverything() throws Exception {
        // This baseline makes 110 the only difference the later query can show.
        assertEquals(Arrays.asList(107L, 108L), placeIds(map.getPointsOfInterest(NORTHLAND)));

        // Freedom camping, a new group under Camping, with a place in Northland
        StubServer.change("cat", new JSONObject(StubServer.record("cat", 205).toString()).put("_id", 206).put("display", "Freedom camping"));
        // The new place copies record 108, so it keeps 108's position in Northland. It gets id
        // 110, the new category 206 as its major category, and an empty category_others list.
        StubServer.change("poi", new JSONObject(StubServer.record("poi", 108).toString()).put("_id", 110)
                .put("category_major", 206).put("category_others", new JSONArray()));
        // A second drawer sync applies both changes. The same Northland query then returns 110
        // after 107 and 108, under Everything, although 206 was never chosen.
        AppDriver.syncFromDrawer(main);
        assertEquals(Arrays.asList(107L, 108L, 110L), placeIds(map.getPointsOfInterest(NORTHLAND)));
    }

    @Test
    @Config(qualifiers = "de")
    public void onAGermanDeviceAMarkerTapFallsBackToEnglishForThePlacesTheMapLoads() {
        // A tap on a marker tracks the place's language (openProfile); the map loads no details.
        List<PointOfInterest> places = map.getPointsOfInterest(NORTHLAND);
        // These are the same two places as in the first test.
        assertEquals(2, places.size());
        for (PointOfInterest place : places) {
            // The utility is built on the activity, whose locale comes from the "de" qualifier,
            // and every place returned must still report "en".
            assertEquals("en", new PointOfInterestTranslationUtil(main, place).getPoiLanguage());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void categoryChooserListsTheMenuCategoriesAndRemembersTheChoice() throws Exception {
        TextView label = view(R.id.tvCategory);
        // No category id is stored yet, so the label shows the default.
        assertEquals("Everything", label.getText().toString());
        label.performClick();
        ListView categories = view(R.id.lvCategories);
        assertEquals(View.VISIBLE, categories.getVisibility());
        List<Integer> ids = new ArrayList<>();
        // Each adapter item is a SelectorWrapper, and the id is read from the wrapped Category in
        // list order.
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            ids.add(((SelectorWrapper<Category>) categories.getAdapter().getItem(i)).getBaseObject().getId());
        }
        // Only the first three rows have a fixed order (-1, -2, 0). The remaining ids are checked
        // as a set, and 5 must be missing from it.
        assertEquals(Arrays.asList(-1, -2, 0), ids.subList(0, 3));
        assertTrue(ids.containsAll(Arrays.asList(1, 2, 3, 4, 6)));
        assertFalse(ids.contains(5));

        // One tap does three things: it hides the list, sets the label to the category's display
        // name and stores id 2 in AppSettings.
        choose(2);
        assertEquals(View.GONE, categories.getVisibility());
        assertEquals("Food and drink", label.getText().toString());
        assertEquals(2, AppSettings.getLastSelectedCategoryId(main));

        // A fresh activity has only the stored setting to go on, so its label and its selected row
        // show that the choice was restored from settings.
        BottomNavigationActivity again = (BottomNavigationActivity) AppDriver.start();
        View tab = AppDriver.fragment(again, MainMapFragment.class).getView();
        assertEquals("Food and drink", ((TextView) tab.findViewById(R.id.tvCategory)).getText().toString());
        ListView restored = tab.findViewById(R.id.lvCategories);
        // The row is located by id through MapTabApp.position, so this check does not depend on
        // the list order.
        assertTrue(((SelectorWrapper<Category>) restored.getAdapter().getItem(MapTabApp.position(restored, 2))).isSelected());
    }

    @Test
    public void filterOfAnAccommodationRowIsStoredAndAppliedToTheMarkers() {
        // Before any filter is set, category 6 yields 107 and 108 across New Zealand.
        choose(6);
        assertEquals(Arrays.asList(107L, 108L), placeIds(map.getPointsOfInterest(NEW_ZEALAND)));

        view(R.id.tvCategory).performClick();
        ListView categories = view(R.id.lvCategories);
        // Each row is built with a null convertView, so the button visibility is whatever the
        // adapter sets for that category. The Food row keeps its button INVISIBLE, and the Holiday
        // parks row has a button to tap.
        View food = categories.getAdapter().getView(MapTabApp.position(categories, 2), null, categories);
        assertEquals(View.INVISIBLE, food.findViewById(R.id.btFilter).getVisibility());
        View holidayParks = categories.getAdapter().getView(MapTabApp.position(categories, 6), null, categories);
        holidayParks.findViewById(R.id.btFilter).performClick();
        // Idling lets the dialog fragment commit, so findFragmentByTag below can find it.
        AppDriver.idle();

        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CategoryFilterDialog")).getDialog();
        ListView facilities = dialog.findViewById(R.id.lvCategory);
        // MapTabApp.position casts items to SelectorWrapper<Category>, so the facility list's
        // adapter must hold the same wrapper type. Facility id 7 is located by id, not by
        // position.
        int dumpStation = MapTabApp.position(facilities, 7);
        facilities.performItemClick(facilities.getAdapter().getView(dumpStation, null, facilities), dumpStation, dumpStation);
        // The positive button stores the ticked facility.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        view(R.id.tvCategory).performClick();

        // Exactly one filter is stored for category 6, and it narrows the New Zealand result from
        // 107, 108 to 107.
        assertEquals(1, new CategoryFilterDAO(main).countFilters(new CategoryDAO(main).getCategoryById(6)));
        assertEquals(Arrays.asList(107L), placeIds(map.getPointsOfInterest(NEW_ZEALAND)));
    }

    @Test
    public void mapTypeIsStoredAndOfflineWithoutMapsOpensTheOfflineMapsScreen() {
        // The device's shared storage, mounted as on a phone; it holds no offline map.
        for (File dir : main.getExternalFilesDirs(null)) {
            // Every external files folder is mounted, so the offline choice finds storage but no
            // downloaded map on it.
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        }
        LinearLayout types = view(R.id.wrapperMapTypes);
        view(R.id.fabMapType).performClick();
        // The wrapper holds three type buttons. Child 1 is Satellite, and tapping it closes the
        // wrapper and stores SATELLITE.
        assertEquals(3, types.getChildCount());
        assertEquals("Satellite", ((TextView) types.getChildAt(1)).getText().toString());
        types.getChildAt(1).performClick();
        assertEquals(View.GONE, types.getVisibility());
        assertEquals(MapType.Type.SATELLITE, AppSettings.getMapType(main));

        view(R.id.fabMapType).performClick();
        // Child 2 has no offline map to show, so it starts OfflineMapSettingsActivity. The stored
        // type stays SATELLITE rather than being overwritten.
        types.getChildAt(2).performClick();
        assertEquals(OfflineMapSettingsActivity.class.getName(), AppDriver.next().getComponent().getClassName());
        assertEquals(MapType.Type.SATELLITE, AppSettings.getMapType(main));
    }

    @Test
    public void searchListsThePlacesFoundAndAResultOpensItsProfile() {
        ((SearchView) view(R.id.searchView)).setQuery("Beach Camp", true);
        // setQuery with submit set to true runs the search, and idling lets its results reach the
        // list.
        AppDriver.idle();

        assertEquals(View.VISIBLE, view(R.id.searchResultsLayout).getVisibility());
        // The info line uses the count resource with 2, matching the two places found.
        assertEquals(main.getString(R.string.search_result_info_count, 2), ((TextView) view(R.id.tvSearchResultsInfo)).getText().toString());
        ListView results = view(R.id.lvSearchResults);
        List<Long> found = new ArrayList<>();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            found.add(((PointOfInterest) results.getAdapter().getItem(i)).getId());
        }
        // Result order is not fixed, so the ids are put into natural Long order before comparing.
        found.sort(null);
        assertEquals(Arrays.asList(108L, 615L), found);

        // Tapping the row opens ProfileActivity with the id of item 0 as poiId and "list" as the
        // origin.
        View row = results.getAdapter().getView(0, null, results);
        row.performClick();
        Intent profile = AppDriver.next();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(((PointOfInterest) results.getAdapter().getItem(0)).getId(), profile.getLongExtra("poiId", 0));
        assertEquals("list", profile.getStringExtra("origin"));

        // The row's show-on-map button closes the results layout.
        row.findViewById(R.id.btShowOnMap).performClick();
        assertEquals(View.GONE, view(R.id.searchResultsLayout).getVisibility());
    }

    @Test
    public void aResultWithoutMainCategoryShowsNoMapButtonOnARecycledRow() throws Exception {
        // The backend files Collingwood Beach Camp under Campgrounds with no main category.
        StubServer.change("poi", new JSONObject(StubServer.record("poi", 615).toString()).put("category_major", 0)
                .put("category_others", new JSONArray().put(114)));
        // After this sync, place 615 has major category 0 and belongs only to 114 through its
        // other categories.
        AppDriver.syncFromDrawer(main);
        ((SearchView) view(R.id.searchView)).setQuery("Beach Camp", true);
        AppDriver.idle();

        ListView results = view(R.id.lvSearchResults);
        // karikari is the position that holds id 108, and 1 - karikari is the other position. For
        // example, if 108 comes second, karikari is 1 and Collingwood is at 0.
        int karikari = ((PointOfInterest) results.getAdapter().getItem(0)).getId() == 108 ? 0 : 1;
        View row = results.getAdapter().getView(karikari, null, results);
        // Place 108, which has a major category, shows the map button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.btShowOnMap).getVisibility());
        // Karikari Beach Camp's row, recycled for Collingwood Beach Camp.
        row = results.getAdapter().getView(1 - karikari, row, results);
        // Passing 108's row back as convertView shows that the adapter resets the button to GONE,
        // instead of leaving it VISIBLE from the earlier bind.
        assertEquals(View.GONE, row.findViewById(R.id.btShowOnMap).getVisibility());
    }

    @Test
    public void suggestionBannerShowsTitleAndColourAndATapActs() {
        // Suggestion 702 shows its title on an action_red background.
        Suggestion warning = new SuggestionDAO(main).getSuggestionById(702);
        TextView banner = suggest(warning);
        assertEquals("Freedom camping ban", banner.getText().toString());
        assertEquals(ContextCompat.getColor(main, R.color.action_red), ((ColorDrawable) banner.getBackground()).getColor());
        // After idling, the tap hides the banner and adds SuggestionDialog to the map's child
        // fragment manager.
        banner.performClick();
        AppDriver.idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertNotNull(map.getChildFragmentManager().findFragmentByTag("SuggestionDialog"));

        Suggestion tip = new SuggestionDAO(main).getSuggestionById(701);
        // Tip 701 has its English details emptied. It reuses the same banner view, which shows an
        // action_blue background, and a tap starts ProfileActivity for place 101.
        tip.setDetailsEn("");
        suggest(tip);
        assertTrue(banner.getText().toString().startsWith("Stay by the lake"));
        assertEquals(ContextCompat.getColor(main, R.color.action_blue), ((ColorDrawable) banner.getBackground()).getColor());
        banner.performClick();
        Intent profile = AppDriver.next();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(101L, profile.getLongExtra("poiId", 0));
    }

    @Test
    public void categoryMapTypeAndSearchAreTrackedAndSentWithTheNextSync() throws Exception {
        // Three tracked actions happen in order: choosing category 2, picking Satellite and
        // searching "Cafe".
        choose(2);
        view(R.id.fabMapType).performClick();
        ((LinearLayout) view(R.id.wrapperMapTypes)).getChildAt(1).performClick();
        ((SearchView) view(R.id.searchView)).setQuery("Cafe", true);
        AppDriver.idle();

        // These events are held locally until the next drawer sync sends them, and
        // StubServer.received returns what that sync delivered.
        AppDriver.syncFromDrawer(main);
        List<String> events = new ArrayList<>();
        for (JSONObject event : StubServer.received("user_event")) {
            // Each event is reduced to the string "what category_id map_type". opt returns null
            // for a missing key, which prints as "null", so "menu_tap 2 null" means the event
            // carried no map_type.
            events.add(event.getString("what") + " " + event.opt("category_id") + " " + event.opt("map_type"));
        }
        // containsAll ignores order and any extra events. The search event carries category 2
        // because that was the chosen category when the search ran.
        assertTrue(events.containsAll(Arrays.asList("menu_tap 2 null", "map_type_changed null SATELLITE", "search 2 null")));
    }

    /** Sends the suggestion as the geofence service does while the app is in the foreground. */
    private TextView suggest(Suggestion suggestion) {
        // The broadcast goes through LocalBroadcastManager on the application, and idle() delivers
        // it to the fragment's receiver.
        Intent intent = new Intent(CamperMateNotificationBroadcaster.ACTION_SUGGESTION);
        intent.putExtra("suggestion", suggestion);
        LocalBroadcastManager.getInstance(AppDriver.app()).sendBroadcast(intent);
        AppDriver.idle();
        TextView banner = view(R.id.tvSuggestionBanner);
        // The same TextView is returned on every call, so a test can reuse one banner across two
        // suggestions.
        assertEquals(View.VISIBLE, banner.getVisibility());
        return banner;
    }

    /** Opens the category chooser and taps the category's row. */
    private void choose(int categoryId) {
        // Clicking the label opens the list that lvCategories holds.
        view(R.id.tvCategory).performClick();
        ListView categories = view(R.id.lvCategories);
        int position = MapTabApp.position(categories, categoryId);
        // Position doubles as the row id, and the clicked view is freshly built for that position.
        categories.performItemClick(categories.getAdapter().getView(position, null, categories), position, position);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The unchecked cast makes a wrong view type show up as a ClassCastException at the
        // caller's assignment. An id missing from the tab yields null.
        return (T) map.getView().findViewById(id);
    }
}
