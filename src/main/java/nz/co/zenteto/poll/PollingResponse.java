/*
 * Parses the server's poll reply once, in the constructor, and exposes each of its sections.
 * Getters for the optional array sections and the message return null when the key is absent or
 * holds the wrong type, printing the error. isBufferFull defaults to false, and getDealRadius and
 * getUserId default to 0. Only getUpdateId passes its JSONException to the caller.
 */
package nz.co.zenteto.poll;

import nz.co.zenteto.util.JSONHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for the polling json response object,
 * returned from the server
 */
public class PollingResponse {

    private JSONObject response;

    /**
     * Throws JSONException when the text is not a JSON object; nothing is parsed lazily
     * afterwards.
     */
    public PollingResponse(String rawJson) throws JSONException {
        response = new JSONObject(rawJson);
    }

    /**
     * A missing or unreadable "buffer_full" gives false, which stops PollJob from repeating.
     */
    public boolean isBufferFull() {
        try {
            if (response.has("buffer_full")) {
                return response.getBoolean("buffer_full");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0 when JSONHelper.getIntSafe throws.
     */
    public int getDealRadius() {
        try {
            return JSONHelper.getIntSafe(response, "deal_radius");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }

    }
    @Deprecated
    public long getUserId() {
        try {
            return response.getLong("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Throws when update_id is missing or cannot be read as a number; PollJob catches this and
     * keeps the stored id.
     */
    public long getUpdateId() throws JSONException {
        return response.getLong("update_id");
    }

    public JSONArray getComments() {
        try {
            if (response.has("user_comment")) {
                return response.getJSONArray("user_comment");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONArray getSuggestions(){
        try {
            if (response.has("suggestion")) {
                return response.getJSONArray("suggestion");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONArray getDeals(){
        try {
            if (response.has("deal")) {
                return response.getJSONArray("deal");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getMessage() {
        try {
            if (response.has("message")) {
                return response.getString("message");
            }
        } catch (JSONException ignore) {
            ignore.printStackTrace();
        }

        return null;
    }



    /**
     * Categories arrive under the key "cat".
     */
    public JSONArray getCategories() {
        try {
            if (response.has("cat")) {
                return response.getJSONArray("cat");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONArray getPointOfInterests() {
        try {
            if (response.has("poi")) {
                return response.getJSONArray("poi");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
