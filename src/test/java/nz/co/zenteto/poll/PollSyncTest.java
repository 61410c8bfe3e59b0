/*
 * Runs the app's backend jobs end to end against StubServer. Launching registers a user, agreeing
 * to the terms and running PollService as a job fills the database, and a manual sync refreshes
 * it. Unsent user inputs and tracked events are uploaded, and deals follow the device's location.
 * Assertions compare what StubServer received, keyed by names such as jsondata, with what the
 * local DAOs hold. Most tests start from Polls.install, while the registration and terms tests
 * start the app through AppDriver.start.
 */
package nz.co.zenteto.poll;

import static nz.co.zenteto.poll.Polls.app;
import static nz.co.zenteto.poll.Polls.poll;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.Suggestion.MessageDAO;
import nz.co.zenteto.Suggestion.SuggestionDAO;
import nz.co.zenteto.broadcast.CamperMateNotificationBroadcaster;
import nz.co.zenteto.db.Status;
import nz.co.zenteto.db.StatusDAO;
import nz.co.zenteto.deals.model.Deal;
import nz.co.zenteto.deals.model.DealDAO;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.PointOfInterestDAO;
import nz.co.zenteto.profile.comment.Comment;
import nz.co.zenteto.profile.comment.CommentDAO;
import nz.co.zenteto.userinputs.UserInput;
import nz.co.zenteto.userinputs.UserInputDAO;
import nz.co.zenteto.userinputs.placecomment.UserInputComment;
import nz.co.zenteto.userinputs.submitphoto.UserInputPhoto;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.EventTracker;
import stubs.server.StubServer;

/**
 * The jobs that talk to the backend, against the stand-in: registration, the first poll after the
 * terms, the drawer's manual sync, the upload of user inputs and the deals around the device.
 */
@RunWith(RobolectricTestRunner.class)
public class PollSyncTest {

    /**
     * One day in milliseconds, used to backdate the last sync and a deal's end.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private TimeZone zone;

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static List<JSONObject> pollRequests() {
        // Request bodies received under jsondata, in order; the tests read the last element as the
        // latest poll.
        return StubServer.received("jsondata");
    }

    @Test
    public void launcherRegistersOnceAndEveryPollCarriesTheUser() throws Exception {
        AppDriver.start();
        long userId = AppSettings.getUserId(app());
        String sessionKey = AppSettings.getSessionKey(app());
        // The session key kept in settings must equal the one StubServer stored for that user id.
        assertEquals(sessionKey, StubServer.users().get(userId).getString("session_key"));

        AppDriver.start();
        // A second launch reuses the stored user, so there is still exactly one.
        assertEquals(1, StubServer.users().size());

        assertTrue(poll(PollService.REASON_MANUAL));
        assertFalse(pollRequests().isEmpty());
        // Every poll request, follow-up pages included, must carry the same user id and session
        // key.
        for (JSONObject request : pollRequests()) {
            assertEquals(userId, request.getLong("user_id"));
            assertEquals(sessionKey, request.getString("session_key"));
        }
    }

    @Test
    public void firstPollAfterTheTermsFillsTheDatabaseFromTheServer() throws Exception {
        // The terms screen asks for an "ALARM" poll, which in the background waits for daytime.
        Polls.hour(12);
        AppDriver.setLastLocation(-43.53, 172.63);
        StubServer.queueMessage("Arthur's Pass closed by snow");
        Activity terms = AppDriver.start();
        terms.findViewById(R.id.btAgree).performClick();
        Intent work = new Intent(app(), PollService.class).putExtra(PollService.EXTRA_POLL_REASON, PollService.REASON_ALARM);
        // Runs the ALARM work the terms screen asks for as a job; runJob reports whether it
        // succeeded.
        assertTrue(AppDriver.runJob(PollService.class, work));

        // more than one page of changes: repeated while the server said buffer_full
        assertTrue(pollRequests().size() > 1);
        // The assertions sample each kind of data the poll filled: categories, places, place
        // categories, details, comments, suggestions, deals, and the queued message.
        assertEquals("Showers", Polls.poiDb("SELECT display FROM cat WHERE _id = ?", 5));
        PointOfInterest tekapo = new PointOfInterestDAO(app()).getPointOfInterestById(101);
        assertEquals("Tekapo Lakeside Holiday Park", tekapo.getName());
        assertEquals(-44.0046, tekapo.getLatitude(), 1e-4);
        // The DAO returns -44.0046 within 1e-4, while the raw latitude column holds something
        // else.
        assertNotEquals("-44.0046", Polls.poiDb("SELECT latitude FROM poi WHERE _id = ?", 101));
        assertEquals("5", Polls.poiDb("SELECT cat__id FROM poicat WHERE poi__id = ? AND major = 0", 101));
        assertEquals("Sunset view over the rock.", new PointOfInterestDAO(app()).getPointOfInterestById(203).getDetailsEn());
        assertTrue(commentTexts(101).contains("Great views and clean showers."));
        assertEquals("Fire danger", new SuggestionDAO(app()).getSuggestionById(704).getTitleEN());
        assertTrue(new DealDAO(app()).getDealById(801).isInRange());
        // Deal 805 is not stored at all, rather than stored out of range.
        assertNull(new DealDAO(app()).getDealById(805));
        assertEquals("Arthur's Pass closed by snow", MessageDAO.getMessages().get(0).getText());

        Status status = new StatusDAO(app()).getStatus();
        // The stored update id must exceed the one sent in the last request, so the next poll asks
        // only for later changes.
        assertTrue(status.getUpdateId() > pollRequests().get(pollRequests().size() - 1).getInt("update_id"));
        // The last sync time must be within one minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - status.getLastUpdated().getTime()) < 60000);
    }

    @Test
    public void manualSyncBringsChangesAndRenewsTheLastSyncTime() throws Exception {
        Polls.install();
        assertTrue(poll(PollService.REASON_MANUAL));
        StatusDAO statusDAO = new StatusDAO(app());
        Status status = statusDAO.getStatus();
        // Backdating the last sync by 15 days makes the poll out of date, so the final check shows
        // the sync renewed it.
        status.setLastUpdated(new Date(System.currentTimeMillis() - 15 * DAY));
        statusDAO.update(status);
        assertTrue(PollService.isPollOutOfDate(app()));
        StubServer.change("poi", new JSONObject(StubServer.record("poi", 102).toString()).put("name", "Queenstown Lakefront Camp"));

        // as the drawer's sync button does
        Intent sync = new Intent(app(), PollService.class);
        // Raw key and value, as the drawer sends them, rather than the PollService constants.
        sync.putExtra("POLL_REASON", "MANUAL");
        PollService.enqueueWork(app(), sync);
        // The intent is enqueued as the drawer does, then runJob runs it and reports success.
        assertTrue(AppDriver.runJob(PollService.class, sync));

        assertEquals("Queenstown Lakefront Camp", new PointOfInterestDAO(app()).getPointOfInterestById(102).getName());
        // The sync sends the update id stored by the earlier poll, and a higher one is stored
        // afterwards.
        assertEquals(status.getUpdateId(), pollRequests().get(pollRequests().size() - 1).getInt("update_id"));
        assertTrue(statusDAO.getStatus().getUpdateId() > status.getUpdateId());
        assertFalse(PollService.isPollOutOfDate(app()));
    }

    @Test
    public void uploadSendsInputsAndPhotoFilesThenKeepsOnlyTheSentComments() throws Exception {
        Polls.install();
        Context app = app();
        UserInputDAO inputs = new UserInputDAO(app);
        // a comment, as PlaceCommentDialogFragment stores it
        UserInputComment comment = new UserInputComment();
        comment.setCommentEN("Lovely spot by the water");
        comment.setRating(5);
        comment.setPoiId(101);
        comment.setAction(UserInputComment.ADD_REPLACE_ACTION);
        // Stored as an unsent comment input for place 101.
        inputs.insertUserInput(new UserInput(comment.toJSON(app), UserInput.TYPE_COMMENT, 101));
        // a photo, as AddContentPhotoFragment stores it
        File file = new File(app.getFilesDir(), "lake.jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        // The exact bytes are later compared with the file StubServer received.
        Files.write(file.toPath(), bytes);
        ChosenImage image = new ChosenImage();
        image.setOriginalPath(file.getPath());
        image.setDisplayName("lake.jpg");
        UserInputPhoto photo = new UserInputPhoto(AppSettings.getUserId(app));
        photo.setChosenImage(image);
        UserInput photoInput = new UserInput(101, UserInput.TYPE_PHOTO);
        photoInput.setRawUserInput(photo);
        photoInput.convertRawInput(app);
        inputs.insertUserInput(photoInput);
        // A tracked event is queued too; the poll uploads it under user_event with its name in the
        // field `what`.
        EventTracker.trackSimpeleEvent(app, "opened_map");

        assertTrue(poll(PollService.REASON_MANUAL));

        assertEquals("Lovely spot by the water", StubServer.received("user_comment").get(0).getString("comment_text"));
        // The file is stored under IMAGE_FILE_PREFIX plus the place id and the name without
        // extension; for lake.jpg on place 101, that is prefix + "101lake".
        assertArrayEquals(bytes, StubServer.files().get(UserInputPhoto.IMAGE_FILE_PREFIX + "101lake"));
        // The place record sent for the photo must not include the local file path.
        assertFalse(StubServer.received("poi").get(0).has("file_path"));
        assertEquals("opened_map", StubServer.received("user_event").get(0).getString("what"));
        assertTrue(inputs.getUnsentUserInputs().isEmpty());
        // Once sent, the comment input is kept and marked sent, while the photo's local file is
        // deleted.
        assertTrue(inputs.getCommentInputByPoiID(101).isSent());
        assertFalse(file.exists());
        // published by the server, the comment comes back with the same poll
        assertTrue(commentTexts(101).contains("Lovely spot by the water"));

        assertTrue(poll(PollService.REASON_MANUAL));
        // A second poll does not resend the comment, so user_comment still holds one request.
        assertEquals(1, StubServer.received("user_comment").size());

        // no answer: the inputs wait for the next poll
        StubServer.stop();
        EventTracker.trackSimpeleEvent(app, "opened_deals");
        // With the server stopped, the poll returns false, and the event tracked after the stop is
        // the one input left unsent.
        assertFalse(poll(PollService.REASON_MANUAL));
        assertEquals(1, inputs.getUnsentUserInputs().size());
    }

    @Test
    public void dealsFollowTheDeviceWithABroadcastOnEachChange() throws Exception {
        Polls.install();
        DealDAO deals = new DealDAO(app());
        Deal ended = new Deal();
        ended.setId(899);
        // Deal 899 ended a day ago but is stored in range; the first poll removes it.
        ended.setEndsAt(new Date(System.currentTimeMillis() - DAY));
        ended.setInRange(true);
        deals.insert(ended);
        // A one-element array lets the anonymous receiver count broadcasts.
        final int[] broadcasts = {0};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        };
        // Counts each deal broadcast; the receiver is unregistered in finally so it cannot outlive
        // the test.
        LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, new IntentFilter(CamperMateNotificationBroadcaster.ACTION_DEAL));
        try {
            AppDriver.setLastLocation(-43.53, 172.63); // Christchurch
            poll(PollService.REASON_MANUAL);
            assertTrue(deals.getDealById(801).isInRange());
            assertNull(deals.getDealById(805)); // Rotorua, beyond the deal radius
            assertNull(deals.getDealById(899));
            // The first poll, near Christchurch, yields one broadcast.
            assertEquals(1, broadcasts[0]);

            poll(PollService.REASON_MANUAL);
            // Polling again at the same place changes nothing and sends no broadcast.
            assertEquals(1, broadcasts[0]);

            AppDriver.setLastLocation(-33.87, 151.21); // Sydney
            poll(PollService.REASON_MANUAL);
            // The move to Sydney puts deal 801 out of range, which gives one more broadcast.
            assertFalse(deals.getDealById(801).isInRange());
            assertEquals(2, broadcasts[0]);

            AppDriver.setLastLocation(-43.53, 172.63);
            poll(PollService.REASON_MANUAL);
            // Coming back brings 801 into range again and a third broadcast, as DealImportTest's
            // rule that returning into range is a change would predict.
            assertTrue(deals.getDealById(801).isInRange());
            assertEquals(3, broadcasts[0]);
        } finally {
            LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
        }
    }

    static List<String> commentTexts(long poiId) {
        // Collects the English text of each comment CommentDAO returns for the place;
        // PollImportTest uses this helper too.
        List<String> texts = new ArrayList<>();
        for (Comment comment : new CommentDAO(app()).getCommentsByPoiID(poiId)) {
            texts.add(comment.getCommentEN());
        }
        return texts;
    }
}
