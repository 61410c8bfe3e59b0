/*
 * Checks the submit rules of the review, shout-out and new-place steps, each test starting from
 * the synced main screen setUp builds while the Backend rule runs. review opens the review step
 * for a searched place. toursDetails takes the new-place flow to its details step with category
 * 41, an empty follow-up list, a fixed location and a typed name. Tests type into fields and read
 * the submit button's state, or the info shown where the form would be.
 */
package nz.co.zenteto.addcontent;

import static nz.co.zenteto.addcontent.AddContentDriver.addTab;
import static nz.co.zenteto.addcontent.AddContentDriver.capture;
import static nz.co.zenteto.addcontent.AddContentDriver.chooseCategories;
import static nz.co.zenteto.addcontent.AddContentDriver.search;
import static nz.co.zenteto.addcontent.AddContentDriver.step;
import static nz.co.zenteto.addcontent.AddContentDriver.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.userinputs.UserInputDAO;
import nz.co.zenteto.userinputs.addcontent.AddContentFlowActivity;
import nz.co.zenteto.userinputs.createpoi.AddContentLocationFragment;
import nz.co.zenteto.userinputs.placecomment.AddContentReviewFragment;
import nz.co.zenteto.userinputs.shoutout.AddContentShoutOutFragment;
import nz.co.zenteto.util.AppSettings;
import stubs.server.StubServer;

/**
 * The rules of the add-content steps: what a review, a shout-out and a new place's details need,
 * and a review form that gives way to the info on an existing or pending comment.
 */
@RunWith(RobolectricTestRunner.class)
public class AddContentRulesTest {

    /**
     * Rebuilt before each test; every helper opens a new flow from it.
     */
    private BottomNavigationActivity main;

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Before
    public void setUp() throws Exception {
        // JUnit applies the rule around @Before methods, so the backend is running during this
        // start.
        main = AppDriver.startAgreedAndSynced();
    }

    /** The review step of the add tab's review flow for the place. */
    private AddContentReviewFragment review(String term, long poiId) {
        AddContentFlowActivity flow = addTab(main, R.id.btAddReview);
        // tap fails the test when the search shows no row for poiId.
        tap(search(step(flow), term), poiId);
        return step(flow);
    }

    /** The details step of a new place whose main category is Tours (business, 20 characters). */
    private View toursDetails() {
        AddContentFlowActivity flow = addTab(main, R.id.btAddPoi);
        // Category 41 is chosen as the main one.
        chooseCategories(step(flow), 41);
        // No ids are passed: only Continue is clicked on the follow-up list, which moves on to the
        // location step.
        chooseCategories(step(flow));
        capture(AddContentDriver.<AddContentLocationFragment>step(flow), -45.03, 168.66);
        View details = step(flow).getView();
        ((EditText) details.findViewById(R.id.editText_name)).setText("Lake Tours");
        return details;
    }

    private static void type(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    @Test
    public void emptyReviewIsRefused() {
        AddContentReviewFragment review = review("Tekapo", 101);
        // Submitted with no rating change and no text.
        review.getView().findViewById(R.id.btSubmit).performClick();

        assertFalse(review.getActivity().isFinishing());
        assertTrue(review.getView().findViewById(R.id.etComment).hasFocus());
        // Nothing is stored for the place, the flow stays open and focus moves to the comment
        // field.
        assertNull(new UserInputDAO(AppDriver.app()).getCommentInputByPoiID(101));
    }

    @Test
    public void pendingOrPublishedCommentOfTheUserShowsItsInfoInsteadOfTheForm() throws Exception {
        AddContentReviewFragment review = review("Tekapo", 101);
        type(review.getView(), R.id.etComment, "Lovely.");
        // Stored but not synced, so the comment counts as pending.
        review.getView().findViewById(R.id.btSubmit).performClick();

        // Reopening the same place shows the pending info: rating and submit are hidden.
        View pending = review("Tekapo", 101).getView();
        assertEquals(View.GONE, pending.findViewById(R.id.wrapperRating).getVisibility());
        assertEquals(View.GONE, pending.findViewById(R.id.btSubmit).getVisibility());
        assertEquals(AppDriver.app().getString(R.string.comment_submission_info),
                ((TextView) pending.findViewById(R.id.ratingInfo)).getText().toString());

        // A comment of this user on another place, published by the backend.
        StubServer.change("user_comment", new JSONObject().put("_id", 601).put("poi_id", 103)
                .put("user_id", AppSettings.getUserId(AppDriver.app())).put("comment_text_en", "Good scones.")
                .put("comment_text_language", "en").put("rating", 1).put("modified", System.currentTimeMillis() / 1000));
        // The sync brings in the comment StubServer.change recorded under this user's id, with
        // modified in epoch seconds.
        AppDriver.runManualSync();
        View published = review("Harbour Corner", 103).getView();
        assertEquals(View.GONE, published.findViewById(R.id.wrapperRating).getVisibility());
        // A published comment shows the comment_exists text instead of the pending one.
        assertEquals(AppDriver.app().getString(R.string.comment_exists),
                ((TextView) published.findViewById(R.id.ratingInfo)).getText().toString());
    }

    @Test
    public void shoutOutNeedsFiveCharacters() {
        AddContentShoutOutFragment shout = step(addTab(main, R.id.btShout));
        View submit = shout.getView().findViewById(R.id.btSubmit);
        assertFalse(submit.isEnabled());
        type(shout.getView(), R.id.etComment, "Hey!");
        // "Hey!" has 4 characters and keeps submit disabled; "Hey!!" has 5 and enables it.
        assertFalse(submit.isEnabled());
        type(shout.getView(), R.id.etComment, "Hey!!");
        assertTrue(submit.isEnabled());
    }

    @Test
    public void businessCategoryNeedsEmailAndPhone() {
        View details = toursDetails();
        // The business fields show for this category.
        assertEquals(View.VISIBLE, details.findViewById(R.id.wrapperBusiness).getVisibility());
        View submit = details.findViewById(R.id.buttonSubmit);
        type(details, R.id.editText_details, "Boat trips across the lake.");
        assertFalse(submit.isEnabled());
        type(details, R.id.editText_contact_email, "trips@lake-tours.example");
        assertFalse(submit.isEnabled());
        type(details, R.id.editText_contact_phone, "+64 3 555 0199");
        // Submit needs details, email and phone together; each missing one keeps it disabled.
        assertTrue(submit.isEnabled());
    }

    @Test
    public void mainCategoryMinimumDescriptionLengthApplies() {
        View details = toursDetails();
        TextView remaining = details.findViewById(R.id.tvDetailsMinimumCharacters);
        View submit = details.findViewById(R.id.buttonSubmit);
        assertEquals(View.VISIBLE, remaining.getVisibility());
        type(details, R.id.editText_contact_email, "trips@lake-tours.example");
        type(details, R.id.editText_contact_phone, "+64 3 555 0199");

        // "Boat trips daily." has 17 characters, and 20 minus 17 leaves 3 still needed.
        type(details, R.id.editText_details, "Boat trips daily.");
        assertEquals(AppDriver.app().getString(R.string.description_char_min, 3), remaining.getText().toString());
        assertFalse(submit.isEnabled());
        type(details, R.id.editText_details, "Boat trips daily!!!");
        // 19 characters are still one short.
        assertFalse(submit.isEnabled());
        type(details, R.id.editText_details, "Boat trips daily!!!!");
        // At 20 characters submit enables, since the email and phone were typed first.
        assertTrue(submit.isEnabled());
    }
}
