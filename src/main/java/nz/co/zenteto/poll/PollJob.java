/*
 * Performs one round trip with the server: it sends unsent user inputs and device state, then
 * stores what the server returns. pollServerForUpdates reads the unsent inputs and builds a
 * multipart request, with photo files as file parts and everything else as JSON in the "jsondata"
 * field. It sends the request, deletes those inputs, then parseResponse writes categories, points
 * of interest, comments, deals, suggestions, a message, the deal radius and the new update id
 * through their DAOs. The returned code tells PollService whether the job succeeded, failed on an
 * IO or JSON error, or must run again because the server buffer was full.
 */
package nz.co.zenteto.poll;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nz.co.zenteto.GeoZoneApplication;
import nz.co.zenteto.Suggestion.Message;
import nz.co.zenteto.Suggestion.MessageDAO;
import nz.co.zenteto.Suggestion.Suggestion;
import nz.co.zenteto.Suggestion.SuggestionDAO;
import nz.co.zenteto.app.AppStateObserver;
import nz.co.zenteto.broadcast.CamperMateNotificationBroadcaster;
import nz.co.zenteto.db.Status;
import nz.co.zenteto.db.StatusDAO;
import nz.co.zenteto.deals.model.DealDAO;
import nz.co.zenteto.net.MultipartRequest;
import nz.co.zenteto.poi.ImportableInputPoi;
import nz.co.zenteto.poi.PointOfInterestDAO;
import nz.co.zenteto.poi.category.Category;
import nz.co.zenteto.poi.category.CategoryDAO;
import nz.co.zenteto.profile.comment.Comment;
import nz.co.zenteto.profile.comment.CommentDAO;
import nz.co.zenteto.userinputs.UserInput;
import nz.co.zenteto.userinputs.UserInputDAO;
import nz.co.zenteto.userinputs.submitphoto.ImageFileDAO;
import nz.co.zenteto.userinputs.submitphoto.UserInputPhoto;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.CypherException;
import nz.co.zenteto.util.LanguageUtil;
import nz.co.zenteto.util.LocationException;
import nz.co.zenteto.util.SharedConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollJob {
    UserInputDAO userInputDAO;
    private Context context;

    PollJob(Context context) {
        this.userInputDAO = new UserInputDAO(context);
        this.context = context;
    }

    /**
     * PollService.executePoll keeps creating and running new jobs while RESULT_REPEAT is returned,
     * and stops on either of the other codes.
     */
    protected static final int RESULT_SUCCESS = 0;
    protected static final int RESULT_FAIL = 1;
    protected static final int RESULT_REPEAT = 2;

    /**
     * Only IOException and JSONException become RESULT_FAIL, which ends the caller's repeat loop;
     * any other exception propagates to the caller.
     */
    public int execute() {
        try {
            return pollServerForUpdates();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return RESULT_FAIL;
        }
    }

    /**
     * Inputs are deleted only after finish returns a response, so a send that throws leaves them
     * in place for the next poll. Deletion comes before parsing, however, so a response that then
     * fails to parse still leaves those inputs deleted.
     */
    private int pollServerForUpdates() throws IOException, JSONException {
        List<UserInput> userInputs = userInputDAO.getUnsentUserInputs();
        MultipartRequest mr = buildRequest(userInputs);
        String response = mr.finish();
        userInputDAO.deleteExcludingComments(userInputs, true);
        return parseResponse(response);
    }

    private MultipartRequest buildRequest(List<UserInput> userInputs) throws IOException, JSONException {
        MultipartRequest mr = new MultipartRequest(AppSettings.getAPIPath(context), "UTF-8", AppSettings.getUserAgent(context));

        List<UserInput> userInputToSend = new ArrayList<>();
        for (UserInput userInput : userInputs) {
            // The content edits below are applied to this new UserInput built from the stored one,
            // and it is this object that is sent.
            UserInput sendUserInput = new UserInput(userInput);
            if (sendUserInput.isTypePhoto()) {
                // The file part is named IMAGE_FILE_PREFIX plus the photo's file name. The
                // "file_path" key is removed from the JSON only when the file was found and
                // attached; if the file is missing, the input is still sent with its path and no
                // file part.
                File file = ImageFileDAO.loadFileFromStorage(sendUserInput.getContent().getString("file_path"));
                if (file != null && file.exists()) {
                    mr.addFilePart(UserInputPhoto.IMAGE_FILE_PREFIX + sendUserInput.getContent().getString(UserInputPhoto.FILE_NAME_KEY), file);
                    sendUserInput.getContent().remove("file_path");
                }
            }

            userInputToSend.add(sendUserInput);
        }

        // Every input, photos included, goes into this single JSON form field together with the
        // device state.
        mr.addFormField("jsondata", createJSONRequestObject(userInputToSend).toString());
        return mr;
    }

    /**
     * Takes the json from the response and extracts/inserts pois, users comments etc.
     * into the the database via the DAOs
     *
     * @param raw_response the json returned from the server
     * @return RESULT_REPEAT if the server buffer is full, otherwise RESULT_SUCCESS
     * @throws JSONException
     */
    private int parseResponse(String raw_response) throws JSONException, IOException {
        // The PollingResponse constructor throws JSONException on a body that is not a JSON
        // object, and execute turns that into RESULT_FAIL.
        PollingResponse response = new PollingResponse(raw_response);

        // Store category responces
        CategoryDAO categoryDAO = new CategoryDAO(GeoZoneApplication.getAppContext());
        // Each section below runs only when its getter is non-null, which happens only when the
        // key is present and holds an array.
        if (response.getCategories() != null) {
            List<Category> categories = categoryDAO.getCategoriesFromJson(response.getCategories());
            for (Category category : categories) {
                categoryDAO.insertOrUpdate(category);
            }
        }

        // Store Point Of Interest responses
        PointOfInterestDAO poiDao = new PointOfInterestDAO(GeoZoneApplication.getAppContext());
        if (response.getPointOfInterests() != null) {
            List<ImportableInputPoi> pois = poiDao.getPointOfInterestsFromJson(response.getPointOfInterests());
            for (ImportableInputPoi poi : pois) {
                // Items flagged DELETE are removed and all others are upserted. A CypherException
                // on one point of interest is printed and skipped, so the remaining ones are still
                // stored.
                if (poi.getImportAction() == SharedConstants.ImportAction.DELETE) {
                    poiDao.delete(poi);
                }else {
                    try {
                        poiDao.insertOrUpdate(poi);
                    } catch (CypherException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Store comment responses
        CommentDAO commentDAO = new CommentDAO(GeoZoneApplication.getAppContext());
        if (response.getComments() != null) {
            List<Comment> comments = commentDAO.getCommentsFromJson(response.getComments());
            for (Comment comment : comments) {
                if(comment.getImportAction() == SharedConstants.ImportAction.DELETE){
                    commentDAO.delete(comment);
                }else{
                    commentDAO.insertOrUpdate(comment);
                }
            }
        }

        // Store deal responses
        DealDAO dealDao = new DealDAO(GeoZoneApplication.getAppContext());
        // When a "deal" array arrives, deals are imported and a broadcast is sent only if
        // importDeals returns true, then expired deals are dropped. Without one, expired deals are
        // dropped, the rest are marked out of range, and the broadcast is always sent.
        if (response.getDeals() != null) {
            boolean results = dealDao.importDeals(dealDao.getDealsFromJson(response.getDeals()));
            if (results) {
                CamperMateNotificationBroadcaster.sendBroadcastDeal(context);
            }
            dealDao.deleteExpired();
        } else {
            dealDao.deleteExpired();
            dealDao.updateDealsToOutOfRange();
            CamperMateNotificationBroadcaster.sendBroadcastDeal(context);
        }

        // Store suggestion responses
        SuggestionDAO suggestionDao = new SuggestionDAO(GeoZoneApplication.getAppContext());
        // Suggestions additionally require a non-empty array before anything is parsed.
        if (response.getSuggestions() != null && response.getSuggestions().length() > 0) {
            List<Suggestion> suggestions = suggestionDao.getSuggestionsFromJson(response.getSuggestions());
            for (Suggestion suggestion : suggestions) {
                if(suggestion.getImportAction() == SharedConstants.ImportAction.DELETE){
                    suggestionDao.delete(suggestion);
                }else{
                    suggestionDao.insertOrUpdate(suggestion);
                }
            }
        }

        // Store message responses
        if (response.getMessage() != null) {
            // The message is stored and a message broadcast is sent.
            MessageDAO messageDAO = new MessageDAO();
            messageDAO.storeTemp(new Message(response.getMessage()));
            CamperMateNotificationBroadcaster.sendBroadcastMessage(context);
        }

        // Update Deal Radius
        AppSettings.setDealRadius(context, response.getDealRadius());

        // Update update_id in DB
        StatusDAO statusDAO = new StatusDAO(context);
        // A missing or unreadable update_id is printed and skipped, leaving the stored id
        // unchanged. The next request then sends the old update_id again.
        try {
            statusDAO.updateUpdateId(response.getUpdateId());
            Log.i("PollJob", "Polled updateID: "+response.getUpdateId());
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }

        // All sections above are already stored and the update id has been advanced before
        // RESULT_REPEAT is returned. The next job's request therefore continues from the new id.
        if (response.isBufferFull()) {
            Log.i("PollJob", "Buffer is full. Poll again");
            return RESULT_REPEAT;
        }

        return RESULT_SUCCESS;
    }

    /**
     * Builds the request body from stored status, the update_id and poll_version, plus settings,
     * the app state, the location and any user inputs.
     */
    private JSONObject createJSONRequestObject(List<UserInput> userInputs) throws JSONException {

        StatusDAO statusDAO = new StatusDAO(context);
        Status status = statusDAO.getStatus();

        // Create json object for the request
        JSONObject robj = new JSONObject();
        robj.put("timestamp", System.currentTimeMillis());
        robj.put("update_id", status.getUpdateId());
        robj.put("poll_version", status.getDbVersion());
        robj.put("user_id", AppSettings.getUserId(context));
        robj.put("max_icon_id", AppSettings.getMaxIconId(context));
        robj.put("base_version", AppSettings.getLibraryVersion(context));
        robj.put("active", AppStateObserver.getAppState(context));
        robj.put("country", new JSONArray(AppSettings.getSupportedCountries(context)));
        robj.put("session_key", AppSettings.getSessionKey(context));

        // external_user_key is sent only when the third-party id is non-null and non-empty.
        if (null != AppSettings.getThirdPartyId(context) && !AppSettings.getThirdPartyId(context).isEmpty()) {
            robj.put("external_user_key", AppSettings.getThirdPartyId(context));
        }

        try {
            Location last_location = AppSettings.getLastFetchedLocation(context);
            robj.put("latitude", last_location.getLatitude());
            robj.put("longitude", last_location.getLongitude());
        } catch (LocationException e) {
            // Putting null with org.json's JSONObject removes the key, so a request without a
            // known location carries no latitude or longitude at all.
            robj.put("latitude", null);
            robj.put("longitude", null);
        }

        robj.put("suggestion", AppSettings.suggestionPollType(context));
        robj.put("deals", AppSettings.pollDealsEnabled(context));
        robj.put("language", LanguageUtil.getLanguageLocale(context));

        // The four input arrays are added only when there is at least one input. Types are matched
        // case-insensitively, and any type other than the three named ones goes to "poi"; for
        // example, a photo input lands in "poi".
        if (userInputs != null && userInputs.size() > 0) {
            JSONArray pois = new JSONArray();
            JSONArray events = new JSONArray();
            JSONArray comments = new JSONArray();
            JSONArray shoutouts = new JSONArray();

            for (UserInput input : userInputs) {
                if (input.getType().equalsIgnoreCase("event_tracking")) {
                    events.put(input.getContent());
                } else if(input.getType().equalsIgnoreCase("comment")) {
                    comments.put(input.getContent());
                } else if (input.getType().equalsIgnoreCase("shout_out")){
                    shoutouts.put(input.getContent());
                } else {
                    pois.put(input.getContent());
                }
            }

            robj.put("poi", pois);
            robj.put("user_comment", comments);
            robj.put("user_event", events);
            robj.put("shout_out", shoutouts);
        }
        return robj;
    }

}
