/*
 * Checks the report-a-problem action on the details tab of place 101. setUp runs
 * ProfileDriver.startAndPoll, opens the profile as from a notification and keeps its
 * PoiDetailsFragment in details. openChoices taps the report button and returns the list in the
 * last dialog shown, and choose clicks a row and then idles. Rows 0 and 1 must start
 * AddContentFlowActivity for the category and location steps, with a UserInputPoi for place 101.
 * Row 2 asks for a comment, which must reach the server as a poi upload after the next manual
 * sync.
 */
package nz.co.zenteto.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.profile.details.PoiDetailsFragment;
import nz.co.zenteto.userinputs.UserInputPoi;
import nz.co.zenteto.userinputs.addcontent.AddContentFlowActivity;
import stubs.server.StubServer;

/**
 * Reporting a problem from the details tab: the choices the place's category allows lead to the
 * add-content flow or to a free-text report that the next poll sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportProblemTest {

    private PoiDetailsFragment details;

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Before
    public void setUp() throws Exception {
        ProfileDriver.startAndPoll();
        details = AppDriver.fragment(ProfileDriver.open(101), PoiDetailsFragment.class);
    }

    @Test
    public void wrongInformationAndLocationOpenTheAddContentFlow() throws Exception {
        ListView choices = openChoices();
        assertEquals(4, choices.getCount());

        choose(choices, 0);
        Intent edit = AppDriver.nextStartedActivity();
        assertEquals(AddContentFlowActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(AddContentFlowActivity.ADD_CONTENT_POI_CATEGORY, edit.getStringExtra(AddContentFlowActivity.ADD_CONTENT_KEY));
        assertEquals(101, ((UserInputPoi) edit.getParcelableExtra("poi")).getId());
        // ProfileDriver.dialog() returns the latest dialog, here still the choices dialog, which
        // must be closed once a choice has started the flow.
        assertFalse(ProfileDriver.dialog().isShowing());

        choose(openChoices(), 1);
        Intent location = AppDriver.nextStartedActivity();
        assertEquals(AddContentFlowActivity.ADD_CONTENT_POI_LOCATION, location.getStringExtra(AddContentFlowActivity.ADD_CONTENT_KEY));
        assertEquals("change_location", ((UserInputPoi) location.getParcelableExtra("poi")).getProblemType());
    }

    @Test
    public void notHereAsksForDetailsAndTheNextPollSendsTheReport() throws Exception {
        choose(openChoices(), 2);

        ((EditText) ProfileDriver.dialog().findViewById(R.id.etInput)).setText("The camp closed last winter.");
        // The comment is typed into the dialog's etInput before the positive button is pressed.
        // The report is looked up on the server only after runManualSync, and get(0) expects it to
        // be the test's first poi upload.
        AppDriver.pressDialogButton(ProfileDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        AppDriver.runManualSync();

        JSONObject report = StubServer.received("poi").get(0);
        assertEquals(101, report.getLong("poi_id"));
        assertEquals("not_here", report.getString("problem"));
        assertEquals("The camp closed last winter.", report.getString("comment"));
    }

    private ListView openChoices() {
        ProfileDriver.view(details, R.id.btReportProblem).performClick();
        return ProfileDriver.dialog().findViewById(R.id.lvList);
    }

    private static void choose(ListView choices, int position) {
        // performItemClick needs a row view, so one is built from the adapter for that position,
        // and the position is also passed as the row id.
        choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
        AppDriver.idle();
    }
}
