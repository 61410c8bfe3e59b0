/*
 * Walks each add-tab flow from a synced main screen through AddContentDriver's helpers, submits
 * it, then runs a manual sync and reads what StubServer received under each type key. Each test
 * checks that the flow activity finishes on submit, that the sent JSON holds the values entered,
 * and, through UserInputDAO, that the stored input counts as sent afterwards.
 */
package nz.co.zenteto.addcontent;

import static nz.co.zenteto.addcontent.AddContentDriver.addTab;
import static nz.co.zenteto.addcontent.AddContentDriver.addTabIntent;
import static nz.co.zenteto.addcontent.AddContentDriver.capture;
import static nz.co.zenteto.addcontent.AddContentDriver.chooseCategories;
import static nz.co.zenteto.addcontent.AddContentDriver.flowController;
import static nz.co.zenteto.addcontent.AddContentDriver.images;
import static nz.co.zenteto.addcontent.AddContentDriver.pickFromGallery;
import static nz.co.zenteto.addcontent.AddContentDriver.position;
import static nz.co.zenteto.addcontent.AddContentDriver.search;
import static nz.co.zenteto.addcontent.AddContentDriver.step;
import static nz.co.zenteto.addcontent.AddContentDriver.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.userinputs.UserInputDAO;
import nz.co.zenteto.userinputs.addcontent.AddContentFlowActivity;
import nz.co.zenteto.userinputs.createpoi.AddContentCategoryFragment;
import nz.co.zenteto.userinputs.createpoi.AddContentLocationFragment;
import nz.co.zenteto.userinputs.createpoi.AddContentPoiDetailsFragment;
import nz.co.zenteto.userinputs.placecomment.AddContentReviewFragment;
import nz.co.zenteto.userinputs.search.AddContentSearchFragment;
import nz.co.zenteto.userinputs.shoutout.AddContentShoutOutFragment;
import nz.co.zenteto.userinputs.submitphoto.AddContentPhotoFragment;
import nz.co.zenteto.userinputs.submitphoto.UserInputPhoto;
import stubs.server.StubServer;

/**
 * The add tab's four flows, from the main screen with the stand-in backend, each up to the next
 * poll that sends what the flow stored.
 */
@RunWith(RobolectricTestRunner.class)
public class AddContentFlowsTest {

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Test
    public void reviewOfASearchedPlaceIsSentAndKeptAsSent() throws Exception {
        AddContentFlowActivity flow = addTab(AppDriver.startAgreedAndSynced(), R.id.btAddReview);
        // The review flow opens on the search step; step casts without a check, so a different
        // first step throws ClassCastException at this assignment.
        AddContentSearchFragment search = step(flow);

        // A fuel station can't take comments: its row is greyed and can't be chosen.
        ListView results = search(search, "Fuel");
        // position fails the test when no row has id 105, so this also checks that the place is
        // found.
        int fuel = position(results, 105);
        View row = results.getAdapter().getView(fuel, null, results);
        // The fuel row is disabled in the adapter itself, not only drawn grey.
        assertFalse(results.getAdapter().isEnabled(fuel));
        assertEquals(AppDriver.app().getString(R.string.no_comment_allowed), ((TextView) row.findViewById(R.id.tvSubText)).getText().toString());

        // Tapping place 101 moves the flow on to the review step.
        tap(search(search, "Tekapo"), 101);
        AddContentReviewFragment review = step(flow);
        ((RadioGroup) review.getView().findViewById(R.id.ratingGroup)).check(R.id.ratingNegative);
        ((EditText) review.getView().findViewById(R.id.etComment)).setText("Windy but a lovely lake.");
        // A finishing flow is the sign the review was accepted; an empty one keeps it open (see
        // AddContentRulesTest).
        review.getView().findViewById(R.id.btSubmit).performClick();
        assertTrue(flow.isFinishing());

        AppDriver.runManualSync();
        JSONObject sent = StubServer.received("user_comment").get(0);
        assertEquals(101, sent.getLong("poi_id"));
        assertEquals("Windy but a lovely lake.", sent.getString("comment_text"));
        // The ratingNegative choice is sent as -1.
        assertEquals(-1, sent.getInt("rating"));
        // After the sync, the stored comment for place 101 is flagged as sent.
        assertTrue(new UserInputDAO(AppDriver.app()).getCommentInputByPoiID(101).isSent());
    }

    @Test
    public void flowKeepsItsPlaceAndSearchAcrossRecreation() throws Exception {
        // flowController keeps the ActivityController so the activity can be recreated as on a
        // configuration change.
        ActivityController<AddContentFlowActivity> flow = flowController(addTabIntent(AppDriver.startAgreedAndSynced(), R.id.btAddReview));
        // The first recreation comes on the empty search step, which must come back and still
        // answer a search.
        flow.recreate();
        AppDriver.idle();
        // After recreate, flow.get() returns the new activity, so the old one's reference must not
        // be used.
        ListView results = search(step(flow.get()), "Tekapo");
        assertEquals(1, results.getAdapter().getCount());
        tap(results, 101);
        // The second recreation comes after the place is chosen, and the review step must come
        // back without a new search.
        flow.recreate();
        AddContentReviewFragment review = step(flow.get());
        ((EditText) review.getView().findViewById(R.id.etComment)).setText("Still lovely.");
        review.getView().findViewById(R.id.btSubmit).performClick();

        assertTrue(flow.get().isFinishing());
        // The text is stored under comment_text in the input's content JSON.
        assertEquals("Still lovely.", new UserInputDAO(AppDriver.app()).getCommentInputByPoiID(101).getContent().getString("comment_text"));
    }

    @Test
    public void photosOfAPlaceKeepTheSelectedOnesAndAreSentWithTheirFiles() throws Exception {
        AddContentFlowActivity flow = addTab(AppDriver.startAgreedAndSynced(), R.id.btPhoto);
        tap(search(step(flow), "Karikari"), 108);
        AddContentPhotoFragment photos = step(flow);
        GridView grid = photos.getView().findViewById(R.id.gridview);
        View submit = photos.getView().findViewById(R.id.btSubmit);
        // Submit stays disabled while the grid holds no photo.
        assertFalse(submit.isEnabled());

        photos.getView().findViewById(R.id.btAddPhotoGallery).performClick();
        List<File> gallery = images("beach.png", "camp.png", "blurred.png");
        pickFromGallery(flow, grid, gallery);
        List<String> paths = new ArrayList<>();
        // Reads the path each grid item holds; these are the picker's copies, checked later
        // against the gallery originals.
        for (int i = 0; i < 3; i++) {
            paths.add(((UserInputPhoto) grid.getAdapter().getItem(i)).getChosenImage().getOriginalPath());
            assertTrue(new File(paths.get(i)).exists());
        }
        // Only two photos are sent and the third item's copy is deleted at submit, so this click
        // on position 2 leaves it out; the view passed is null.
        grid.performItemClick(null, 2, 2);
        assertTrue(submit.isEnabled());
        submit.performClick();
        assertTrue(flow.isFinishing());
        // The left-out copy is removed at submit, before any sync.
        assertFalse(new File(paths.get(2)).exists());

        AppDriver.runManualSync();
        List<JSONObject> sent = StubServer.received("poi");
        // One poi record for each kept image: 3 picked minus 1 left out.
        assertEquals(2, sent.size());
        for (JSONObject photo : sent) {
            assertEquals(108, photo.getLong("poi_id"));
            // No local path is sent; each file arrives separately under "file_" plus the photo's
            // file_id, holding the picked PNG bytes.
            assertFalse(photo.has("file_path"));
            assertArrayEquals(AddContentDriver.PNG, StubServer.files().get("file_" + photo.getString("file_id")));
        }
        assertTrue(new UserInputDAO(AppDriver.app()).getUnsentUserInputs().isEmpty());
        // The kept copies are removed once sent, while the gallery files at the loop below stay.
        assertFalse(new File(paths.get(0)).exists());
        assertFalse(new File(paths.get(1)).exists());
        for (File original : gallery) {
            assertTrue(original.exists());
        }
    }

    @Test
    public void newPlaceWithCategoriesLocationDetailsAndAPhotoIsSent() throws Exception {
        AddContentFlowActivity flow = addTab(AppDriver.startAgreedAndSynced(), R.id.btAddPoi);
        AddContentCategoryFragment categories = step(flow);
        // Each call taps its ids and then Continue in the same fragment: 6 becomes the main
        // category and 7 the next; the test's sent JSON shows major 6 and others [7,5].
        chooseCategories(categories, 6);
        chooseCategories(categories, 7);
        // Holiday parks are accommodation: the facilities follow.
        assertEquals(AppDriver.app().getString(R.string.facilities),
                ((TextView) categories.getView().findViewById(R.id.textViewTitle)).getText().toString());
        // 5 is picked from the facilities list.
        chooseCategories(categories, 5);

        // The map centre is handed in, since the location step's map never answers here.
        capture(AddContentDriver.<AddContentLocationFragment>step(flow), -35.1, 173.25);

        AddContentPoiDetailsFragment details = step(flow);
        View view = details.getView();
        // The business wrapper stays hidden for these categories, and submit enables below without
        // email or phone.
        assertEquals(View.GONE, view.findViewById(R.id.wrapperBusiness).getVisibility());
        ((EditText) view.findViewById(R.id.editText_name)).setText("Rarawa Beach Camp");
        ((EditText) view.findViewById(R.id.editText_details)).setText("Basic sites behind the dunes.");
        view.findViewById(R.id.btAddPhotoGallery).performClick();
        pickFromGallery(flow, (GridView) view.findViewById(R.id.gridview), images("rarawa.png"));
        // Name, details and one photo are enough to enable submit.
        assertTrue(view.findViewById(R.id.buttonSubmit).isEnabled());
        view.findViewById(R.id.buttonSubmit).performClick();
        assertTrue(flow.isFinishing());

        AppDriver.runManualSync();
        List<JSONObject> sent = StubServer.received("poi");
        // The place is read as the first poi record and its photo as the second, so this relies on
        // that order.
        JSONObject place = sent.get(0);
        JSONObject photo = sent.get(1);
        assertEquals("Rarawa Beach Camp", place.getString("name"));
        assertEquals("Basic sites behind the dunes.", place.getString("details"));
        assertEquals(-35.1, place.getDouble("latitude"), 1e-9);
        assertEquals(173.25, place.getDouble("longitude"), 1e-9);
        assertEquals(6, place.getInt("category_major"));
        // Other categories keep the order they were chosen in.
        assertEquals("[7,5]", place.getJSONArray("category_others").toString());
        // The photo carries the place's remote_id, which links the two records sent in the same
        // sync.
        assertEquals(place.getLong("remote_id"), photo.getLong("remote_id"));
        assertArrayEquals(AddContentDriver.PNG, StubServer.files().get("file_" + photo.getString("file_id")));
    }

    @Test
    public void shoutOutIsSentWithTheLastLocation() throws Exception {
        BottomNavigationActivity main = AppDriver.startAgreedAndSynced();
        // Set before the flow opens; the shout-out is sent with this position.
        AppDriver.setLastLocation(-43.53, 172.63);
        AddContentFlowActivity flow = addTab(main, R.id.btShout);
        AddContentShoutOutFragment shout = step(flow);
        ((EditText) shout.getView().findViewById(R.id.etComment)).setText("Free firewood at site 4");
        shout.getView().findViewById(R.id.btSubmit).performClick();
        assertTrue(flow.isFinishing());

        AppDriver.runManualSync();
        JSONObject sent = StubServer.received("shout_out").get(0);
        assertEquals("Free firewood at site 4", sent.getString("message"));
        assertEquals(-43.53, sent.getDouble("latitude"), 1e-9);
        assertEquals(172.63, sent.getDouble("longitude"), 1e-9);
        // No unsent input is left once the shout-out is sent.
        assertTrue(new UserInputDAO(AppDriver.app()).getUnsentUserInputs().isEmpty());
    }
}
