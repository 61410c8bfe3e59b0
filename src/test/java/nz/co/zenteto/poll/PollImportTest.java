/*
 * Checks how a poll folds server-side edits into the local database after the full sync that setUp
 * runs. Each test records changes and deletions on StubServer, runs one manual poll, then reads
 * the results back. Values are read both through the DAOs and as raw SQL via Polls.poiDb, so the
 * two views of the same row can be compared.
 */
package nz.co.zenteto.poll;

import static nz.co.zenteto.poll.Polls.app;
import static nz.co.zenteto.poll.Polls.poll;
import static nz.co.zenteto.poll.Polls.poiDb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.Suggestion.SuggestionDAO;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.PointOfInterestDAO;
import stubs.server.StubServer;

/**
 * How a poll applies the server's changes after a first full sync: places, comments and
 * suggestions added, changed and deleted as the answer's actions say.
 */
@RunWith(RobolectricTestRunner.class)
public class PollImportTest {

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Before
    public void setUp() throws Exception {
        Polls.install();
        // This first poll must succeed, so that the test's poll carries only the changes recorded
        // afterwards.
        assertTrue(poll(PollService.REASON_MANUAL));
    }

    private static JSONObject onServer(String kind, long id) throws Exception {
        // The record is copied through its string form, so the put calls below edit a new
        // JSONObject rather than StubServer's own record.
        return new JSONObject(StubServer.record(kind, id).toString());
    }

    @Test
    public void placesAreAddedChangedAndDeleted() throws Exception {
        StubServer.change("poi", onServer("poi", 102).put("name", "Queenstown Lakefront Camp").put("fees", "$35 per site"));
        StubServer.delete("poi", 103);
        // Record 104 is sent again under _id 109, with major category 3 and one other category 5.
        StubServer.change("poi", onServer("poi", 104).put("_id", 109).put("name", "Hot Pools")
                .put("category_major", 3).put("category_others", new JSONArray().put(5)));

        assertTrue(poll(PollService.REASON_MANUAL));

        PointOfInterestDAO pois = new PointOfInterestDAO(app());
        PointOfInterest changed = pois.getPointOfInterestById(102);
        assertEquals("Queenstown Lakefront Camp", changed.getName());
        assertEquals("$35 per site", changed.getFees());
        // The DAO returns the new fees, but the raw column must not equal them. Comparing SQL
        // values alone would therefore miss the change.
        assertNotEquals("$35 per site", poiDb("SELECT fees FROM poi WHERE _id = ?", 102));
        assertNull(pois.getPointOfInterestById(103));
        // Deleting place 103 also removes its poicat rows, so the count is "0".
        assertEquals("0", poiDb("SELECT COUNT(*) FROM poicat WHERE poi__id = ?", 103));
        assertEquals("Hot Pools", pois.getPointOfInterestById(109).getName());
        // Category 3 is expected with major = 1 and category 5 with major = 0.
        assertEquals("3", poiDb("SELECT cat__id FROM poicat WHERE poi__id = ? AND major = 1", 109));
        assertEquals("5", poiDb("SELECT cat__id FROM poicat WHERE poi__id = ? AND major = 0", 109));
    }

    @Test
    public void commentsAndSuggestionsAreChangedAndDeleted() throws Exception {
        StubServer.change("user_comment", onServer("user_comment", 501).put("comment_text_en", "Still great, showers renovated."));
        StubServer.delete("user_comment", 502);
        StubServer.change("suggestion", onServer("suggestion", 701).put("title_en", "Lake views nearby"));
        StubServer.delete("suggestion", 704);

        assertTrue(poll(PollService.REASON_MANUAL));

        // Comment 501 belongs to place 101: its new text replaces the old one in the DAO's list.
        assertTrue(PollSyncTest.commentTexts(101).contains("Still great, showers renovated."));
        assertFalse(PollSyncTest.commentTexts(101).contains("Great views and clean showers."));
        assertEquals("0", poiDb("SELECT COUNT(*) FROM user_comment WHERE _id = ?", 502));
        // As with fees, the raw comment column differs from the text the DAO returns.
        assertNotEquals("Still great, showers renovated.", poiDb("SELECT comment_text_en FROM user_comment WHERE _id = ?", 501));
        SuggestionDAO suggestions = new SuggestionDAO(app());
        assertEquals("Lake views nearby", suggestions.getSuggestionById(701).getTitleEN());
        // Suggestion 704 is gone after the delete action.
        assertNull(suggestions.getSuggestionById(704));
    }
}
