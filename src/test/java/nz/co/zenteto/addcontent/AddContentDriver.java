package nz.co.zenteto.addcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.menu.SelectorWrapper;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.navigation.tabs.AddContentMainFragment;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.userinputs.UserInputPoi;
import nz.co.zenteto.userinputs.addcontent.AddContentFlowActivity;
import nz.co.zenteto.userinputs.createpoi.AddContentCategoryFragment;
import nz.co.zenteto.userinputs.createpoi.SuperAddContentLocationFragment;
import nz.co.zenteto.userinputs.search.AddContentSearchFragment;

/**
 * Test support for the add-content tests: the flows the main screen and a place's profile start,
 * the steps' lists, and the answers of the image picker and the map that Robolectric cannot give.
 */
final class AddContentDriver {

    /** A 1x1 PNG, the content of every picked image. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    private AddContentDriver() {
    }

    /** Taps a button of the main screen's add tab and returns the flow it starts. */
    static AddContentFlowActivity addTab(BottomNavigationActivity main, int buttonId) {
        return flow(addTabIntent(main, buttonId));
    }

    /** Taps a button of the main screen's add tab and returns the intent of the flow it starts. */
    static Intent addTabIntent(BottomNavigationActivity main, int buttonId) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_add);
        AppDriver.idle();
        // The tab switch must be committed first, or the add tab has no view to click in.
        AppDriver.fragment(main, AddContentMainFragment.class).getView().findViewById(buttonId).performClick();
        // The intent is returned unbuilt so callers like flowController can build the activity
        // themselves and recreate it.
        return AppDriver.next();
    }

    /** Starts the flow the app asked for with this intent. */
    static AddContentFlowActivity flow(Intent intent) {
        return flowController(intent).get();
    }

    static ActivityController<AddContentFlowActivity> flowController(Intent intent) {
        // The flow is built from the same intent the app started, so any extras it carries reach
        // the flow.
        assertEquals(AddContentFlowActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible.
        ActivityController<AddContentFlowActivity> flow = Robolectric.buildActivity(AddContentFlowActivity.class, intent).setup();
        AppDriver.idle();
        return flow;
    }

    /** The step the flow shows. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T step(AddContentFlowActivity flow) {
        // The looper is run first so a step committed by the last action is the one found. The
        // unchecked cast means a caller naming the wrong step type fails at its assignment.
        AppDriver.idle();
        return (T) flow.getSupportFragmentManager().findFragmentById(R.id.flAddContentStep);
    }

    /** Submits a term in the search step and returns its result list. */
    static ListView search(AddContentSearchFragment step, String term) {
        ((SearchView) step.getView().findViewById(R.id.search)).setQuery(term, true);
        // Submitting the query (true) fires the search listener, and idling lets its results reach
        // the list.
        AppDriver.idle();
        return step.getView().findViewById(R.id.lvSearchResults);
    }

    /** The row of a place (search results) or a category (category step) with this id. */
    @SuppressWarnings("unchecked")
    static int position(ListView list, long id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Search rows hold places and category rows hold wrapped categories; any other item
            // fails the cast.
            long itemId = item instanceof PointOfInterest ? ((PointOfInterest) item).getId()
                    : ((SelectorWrapper<nz.co.zenteto.poi.category.Category>) item).getBaseObject().getId();
            if (itemId == id) {
                return i;
            }
        }
        // fail throws, so the return is only there for the compiler.
        fail("no row for " + id);
        return -1;
    }

    static void tap(ListView list, long id) {
        int position = position(list, id);
        // The row view is built fresh from the adapter, since a row may have no child view on
        // screen. The click goes straight to the list's item click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        AppDriver.idle();
    }

    /** Taps the categories with these ids in the category step's current list, then its button. */
    static void chooseCategories(AddContentCategoryFragment step, long... ids) {
        ListView list = step.getView().findViewById(R.id.listViewCategories);
        // With no ids, only Continue is pressed, which moves past a list without choosing
        // anything.
        for (long id : ids) {
            tap(list, id);
        }
        step.getView().findViewById(R.id.buttonContinue).performClick();
        AppDriver.idle();
    }

    /**
     * The location step's Capture button stores the map's centre as the place's location and ends
     * the step. Under Robolectric the map never becomes ready (getMapAsync never answers), so the
     * centre the button reads from the map is handed in here and stored the way the button does.
     */
    static void capture(SuperAddContentLocationFragment step, double latitude, double longitude) {
        // This step's input is always a place, so the cast holds.
        UserInputPoi poi = (UserInputPoi) step.getUserInputable();
        poi.setLatitude(latitude);
        poi.setLongitude(longitude);
        step.saveAndFinish(poi);
        AppDriver.idle();
    }

    /** Image files as the device's gallery holds them. */
    static List<File> images(String... names) throws Exception {
        File folder = new File(AppDriver.app().getFilesDir(), "gallery");
        // mkdirs returns false when the folder already exists, which is fine here.
        folder.mkdirs();
        List<File> files = new ArrayList<>();
        for (String name : names) {
            File file = new File(folder, name);
            // Every file gets the same bytes, so any uploaded file can be compared with PNG.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(PNG);
            }
            files.add(file);
        }
        return files;
    }

    /**
     * Answers the gallery request the image picker started, as the gallery does (RESULT_OK with a
     * clip of the chosen images' URIs), and waits until the picker's thread handed the images to
     * the step's grid. The storage permissions of the manifest are granted, as an install on
     * Android 5 grants them (the app asks for none at run time): with them the picker copies each
     * image into its cache (MultipickerConfig.STORAGE_LOCATION), without them it keeps the
     * gallery's own file.
     */
    static void pickFromGallery(AddContentFlowActivity flow, GridView grid, List<File> files) throws Exception {
        // The permissions are granted before the result is delivered, so the picker already sees
        // them when it handles the result.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentForResult request = shadowOf(flow).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        // The first file builds the clip and the rest are added to it, so an empty list fails at
        // get(0).
        ClipData clip = ClipData.newRawUri(null, Uri.fromFile(files.get(0)));
        for (File file : files.subList(1, files.size())) {
            clip.addItem(new ClipData.Item(Uri.fromFile(file)));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        // The grid may already hold images from an earlier pick, so the check counts only the new
        // ones.
        int before = grid.getAdapter().getCount();
        shadowOf(flow).receiveResult(request.intent, Activity.RESULT_OK, data);
        // Polls up to 500 times every 20 ms, about 10 seconds, running the looper so the picker
        // thread's posts reach the grid.
        for (int i = 0; i < 500 && grid.getAdapter().getCount() < before + files.size(); i++) {
            Thread.sleep(20);
            AppDriver.idle();
        }
        // Fails when the picker did not deliver every image within that time.
        assertEquals(before + files.size(), grid.getAdapter().getCount());
    }
}
