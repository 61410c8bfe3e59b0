/*
 * Drives a place's profile screen into the add-content flow and checks what the next sync sends
 * for each contribution. Each test opens a profile from a notification and starts a flow from the
 * comments tab or the report-a-problem dialog. It checks that the flow activity finishes as soon
 * as it is submitted, then runs a manual sync and reads the JSON the stub server received.
 * reportProblem holds the steps the three problem tests share.
 */
package nz.co.zenteto.addcontent;

import static nz.co.zenteto.addcontent.AddContentDriver.capture;
import static nz.co.zenteto.addcontent.AddContentDriver.chooseCategories;
import static nz.co.zenteto.addcontent.AddContentDriver.flow;
import static nz.co.zenteto.addcontent.AddContentDriver.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.profile.ProfileActivity;
import nz.co.zenteto.profile.comment.CommentListFragment;
import nz.co.zenteto.profile.details.PoiDetailsFragment;
import nz.co.zenteto.userinputs.addcontent.AddContentFlowActivity;
import nz.co.zenteto.userinputs.createpoi.AddContentCategoryFragment;
import nz.co.zenteto.userinputs.createpoi.AddContentLocationFragment;
import nz.co.zenteto.userinputs.placecomment.AddContentReviewFragment;
import stubs.server.StubServer;

/**
 * The flows a place's profile starts: a review from its comments tab and the problem reports of
 * its report-a-problem dialog, each up to the poll that sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileContributionsTest {

    /**
     * JUnit runs this rule's before and after steps around every test, so each test gets its own
     * backend for the manual syncs below.
     */
    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Before
    public void setUp() throws Exception {
        // Each test starts from an app with terms agreed and a sync done, which is what lets the
        // profiles of places 101 and 102 open.
        AppDriver.startAgreedAndSynced();
    }

    /** Opens the report-a-problem dialog of the place's profile and chooses the option. */
    private static ProfileActivity reportProblem(long poiId, int option) throws Exception {
        ProfileActivity profile = AppDriver.openProfileFromNotification(poiId, "list");
        PoiDetailsFragment details = AppDriver.fragment(profile, PoiDetailsFragment.class);
        details.getView().findViewById(R.id.btReportProblem).performClick();
        // Idling lets the click show the dialog fragment before it is looked up by tag.
        AppDriver.idle();
        // The dialog is a child of the details fragment, so it is found in that fragment's child
        // manager and not in the activity's manager.
        DialogFragment dialog = (DialogFragment) details.getChildFragmentManager().findFragmentByTag("Report problem");
        ListView options = dialog.getDialog().findViewById(R.id.lvList);
        // option is a string resource id, and the adapter items are compared to its text in the
        // current locale.
        String text = AppDriver.app().getString(option);
        // Every item whose text matches is clicked, and if none matches no click happens.
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (text.equals(options.getAdapter().getItem(i))) {
                options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
            }
        }
        // Idling lets the item click start the flow or show the follow-up dialog before the caller
        // looks for it.
        AppDriver.idle();
        return profile;
    }

    @Test
    public void reviewFromTheCommentsTabIsSent() throws Exception {
        ProfileActivity profile = AppDriver.openProfileFromNotification(102, "list");
        AppDriver.fragment(profile, CommentListFragment.class).getView().findViewById(R.id.btComment).performClick();
        // flow wraps the next started intent as the flow activity, and step returns its current
        // step fragment as the type it is assigned to.
        AddContentFlowActivity flow = flow(AppDriver.next());
        AddContentReviewFragment review = step(flow);
        ((EditText) review.getView().findViewById(R.id.etComment)).setText("Handy for the gondola.");
        review.getView().findViewById(R.id.btSubmit).performClick();
        // The flow finishes on submit, but nothing is sent until the sync below runs.
        assertTrue(flow.isFinishing());

        AppDriver.runManualSync();
        JSONObject sent = StubServer.received("user_comment").get(0);
        assertEquals(102, sent.getLong("poi_id"));
        assertEquals("Handy for the gondola.", sent.getString("comment_text"));
        // The test sets no rating, so 1 is what the flow sends when none is chosen.
        assertEquals(1, sent.getInt("rating"));
    }

    @Test
    public void wrongInformationSendsThePlacesCategories() throws Exception {
        reportProblem(101, R.string.missing_wrong_information);
        AddContentFlowActivity flow = flow(AppDriver.next());
        AddContentCategoryFragment categories = step(flow);
        // The category step is the last step here, so its continue button reads Submit.
        assertEquals(AppDriver.app().getString(R.string.submit),
                ((Button) categories.getView().findViewById(R.id.buttonContinue)).getText().toString());
        // Camping isn't accommodation: the other categories are the only step.
        chooseCategories(categories, 7);
        assertTrue(flow.isFinishing());

        AppDriver.runManualSync();
        JSONObject sent = StubServer.received("poi").get(0);
        assertEquals(101, sent.getLong("poi_id"));
        // A wrong-information report is sent as an edit of the place's categories and carries no
        // problem key.
        assertFalse(sent.has("problem"));
        assertEquals(1, sent.getInt("category_major"));
        // Checks that category 7 appears in the text of the sent array.
        assertTrue(sent.getJSONArray("category_others").toString().contains("7"));
    }

    @Test
    public void slightlyWrongLocationSendsTheNewLocation() throws Exception {
        reportProblem(101, R.string.location_slightly_wrong);
        AddContentFlowActivity flow = flow(AppDriver.next());
        AddContentLocationFragment location = step(flow);
        // The location step is the only step, so its capture button reads Submit.
        assertEquals(AppDriver.app().getString(R.string.submit),
                ((Button) location.getView().findViewById(R.id.buttonCaptureLocation)).getText().toString());
        capture(location, -44.01, 170.48);
        assertTrue(flow.isFinishing());

        AppDriver.runManualSync();
        JSONObject sent = StubServer.received("poi").get(0);
        assertEquals(101, sent.getLong("poi_id"));
        // A slightly wrong location is sent as the change_location problem, together with the
        // captured coordinates.
        assertEquals("change_location", sent.getString("problem"));
        assertEquals(-44.01, sent.getDouble("latitude"), 1e-9);
        assertEquals(170.48, sent.getDouble("longitude"), 1e-9);
    }

    @Test
    public void freeTextProblemsAreSent() throws Exception {
        // options and texts are paired by index, so the first report says not here and the second
        // is the other problem.
        int[] options = {R.string.doesnt_appear_to_be_here, R.string.report_problem_other};
        String[] texts = {"Only a paddock there now.", "The phone number is disconnected."};
        for (int i = 0; i < options.length; i++) {
            // Each pass opens the profile again, so both reports start from a fresh screen.
            FragmentManager manager = reportProblem(102, options[i]).getSupportFragmentManager();
            // This text dialog is found in the activity's manager under "Not here" for both
            // options.
            AlertDialog dialog = (AlertDialog) ((DialogFragment) manager.findFragmentByTag("Not here")).getDialog();
            ((EditText) dialog.findViewById(R.id.etInput)).setText(texts[i]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppDriver.idle();
        }

        AppDriver.runManualSync();
        List<JSONObject> sent = StubServer.received("poi");
        // Both reports reach the server in the order they were made, so index 0 is the not-here
        // report and index 1 the other.
        assertEquals(2, sent.size());
        assertEquals("not_here", sent.get(0).getString("problem"));
        assertEquals("complicated", sent.get(1).getString("problem"));
        for (int i = 0; i < 2; i++) {
            assertEquals(102, sent.get(i).getLong("poi_id"));
            assertEquals(texts[i], sent.get(i).getString("comment"));
        }
    }
}
