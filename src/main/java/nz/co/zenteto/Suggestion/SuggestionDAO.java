/*
 * Converts suggestion records between Suggestion objects, JSON arrays and the "suggestion" table
 * of the content database, and runs the lookups that pick suggestions to show. Every row read goes
 * through getResultFromRow, which also fetches the same id from SuggestionHelperDAO in the user
 * database and merges that per-user state into the result. So one read touches both databases,
 * while writes are split: insert and insertOrUpdate store content, and updateHelper stores only
 * the per-user part. The active queries keep rows whose disabled flag is false and whose expiry,
 * held in UTC seconds, is now or later or absent.
 */
package nz.co.zenteto.Suggestion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import nz.co.zenteto.db.CamperMateDBConnectionHelper;
import nz.co.zenteto.db.dao.DAO;
import nz.co.zenteto.db.dao.DAOResultFactory;
import nz.co.zenteto.db.dao.DAOResultIterator;
import nz.co.zenteto.util.LocationHelper;
import nz.co.zenteto.util.TimeUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class SuggestionDAO extends DAO implements DAOResultIterator<Suggestion> {

    private final String tableName = "suggestion";
    /**
     * Column list used by the QueryBuilder lookups; the raw-SQL queries select every column with
     * Select * instead.
     */
    private String[]  columns = {"id", "poi_id", "type",
            "title_en", "title_de", "title_fr", "title_zh", "type", "url","image_url", "text_color", "menu_icon_id", "cooldown",
            "previous_suggestion_id", "show_distance", "latitude", "longitude",
            "outer_radius", "inner_radius", "expires_at",
            "description_en", "description_de", "description_fr", "description_zh", "install_delay"};
    /**
     * Reads and writes the per-user state (seen flag, received and activated dates) kept in the
     * user database under the same id.
     */
    private SuggestionHelperDAO suggestionHelperDAO;

    public SuggestionDAO(Context c) {
        super(c, CamperMateDBConnectionHelper.getInstance(c));
        suggestionHelperDAO = new SuggestionHelperDAO(getContext());
    }

    public void insert(Suggestion s) {
        insert(tableName, buildContentValues(s));
    }

    @Override
    public Suggestion getResultFromRow(Cursor cursor) {
        Suggestion suggestion = new Suggestion();
        suggestion.setId(getLong(cursor, "id"));
        suggestion.setPoiId(getLong(cursor, "poi_id"));

        suggestion.setType(getString(cursor, "type"));

        suggestion.setTitleEN(getString(cursor, "title_en"));
        suggestion.setTitleDE(getString(cursor, "title_de"));
        suggestion.setTitleFR(getString(cursor, "title_fr"));
        suggestion.setTitleZH(getString(cursor, "title_zh"));
        suggestion.setImageURL(getString(cursor, "image_url"));

        suggestion.setTextColor(getString(cursor, "text_color"));
        suggestion.setIconId(getInt(cursor, "menu_icon_id"));

        suggestion.setLinkURL(getString(cursor, "url"));

        suggestion.setCoolDownHours(getLong(cursor, "cooldown"));
        suggestion.setPreviousSuggestionId(getLong(cursor, "previous_suggestion_id"));
        suggestion.setShowDistance(getBoolean(cursor, "show_distance"));
        suggestion.setLatitude(getDouble(cursor, "latitude"));
        suggestion.setLongitude(getDouble(cursor, "longitude"));
        suggestion.setOuterRadius(getDouble(cursor, "outer_radius"));
        suggestion.setInnerRadius(getDouble(cursor, "inner_radius"));
        // Expiry is stored as whole seconds since the epoch, the same unit buildContentValues
        // writes and the active queries compare against.
        suggestion.setExpiresAt(getDateFromSeconds(cursor, "expires_at"));
        suggestion.setDetailsEn(getString(cursor, "description_en"));
        suggestion.setDetailsDe(getString(cursor, "description_de"));
        suggestion.setDetailsZh(getString(cursor, "description_zh"));
        suggestion.setDetailsFr(getString(cursor, "description_fr"));
        suggestion.setShowDelay(getFloat(cursor, "install_delay"));
        // Performs one extra single-row query in the user database for every content row, so a
        // result of N rows costs N further lookups.
        suggestion.merge(suggestionHelperDAO.getSuggestionByID(suggestion.getId()));
        return suggestion;
    }

    /**
     * Inverse of getResultFromRow: it fills the same content columns, including id, so the stored
     * row keeps the suggestion's own id.
     */
    public ContentValues buildContentValues(Suggestion suggestion) {

        final ContentValues values = new ContentValues();

        values.put("id", suggestion.getId());
        values.put("poi_id", suggestion.getPoiId());

        values.put("type", suggestion.getType());

        values.put("title_en", suggestion.getTitleEN());
        values.put("title_fr", suggestion.getTitleFR());
        values.put("title_de", suggestion.getTitleDE());
        values.put("title_zh", suggestion.getTitleZH());
        values.put("image_url", suggestion.getImageURL());

        values.put("text_color", suggestion.getTextColor());
        values.put("menu_icon_id", suggestion.getIconId());
        values.put("url", suggestion.getLinkURL());

        values.put("cooldown", suggestion.getCoolDownHours());
        values.put("previous_suggestion_id", suggestion.getPreviousSuggestionId());

        values.put("show_distance", putBoolean(suggestion.isShowDistance()));

        values.put("latitude", suggestion.getLatitude());
        values.put("longitude", suggestion.getLongitude());
        values.put("outer_radius", suggestion.getOuterRadius());
        values.put("inner_radius", suggestion.getInnerRadius());

        // Milliseconds are divided down to seconds and truncated, e.g. 1700000000999 ms is stored
        // as 1700000000. A null expiry stays NULL, which the active queries treat as never
        // expiring.
        values.put("expires_at", suggestion.getExpiresAt() == null ? null : suggestion.getExpiresAt().getTime() / 1000L);
        values.put("description_en", suggestion.getDetailsEn());
        values.put("description_de", suggestion.getDetailsDe());
        values.put("description_fr", suggestion.getDetailsFr());
        values.put("description_zh", suggestion.getDetailsZh());
        values.put("install_delay", suggestion.getShowDelay());

        return values;
    }

    /**
     * Returns null rather than a partial list if any element is not a JSON object or fails to
     * parse, so callers must check for null.
     */
    public List<Suggestion> getSuggestionsFromJson(JSONArray jsonArray) {
        try {
            List<Suggestion> suggestions = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                Suggestion suggestion = new Suggestion(jsonArray.getJSONObject(i));
                suggestions.add(suggestion);
            }
            return suggestions;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Suggestion getSuggestionById(long id) {

        QueryBuilder qb = new QueryBuilder();
        qb.table(tableName)
                .columns(columns)
                .where("id = ?")
                .whereArgs(String.valueOf(id));

        // Reads the matching row through this DAO, so the result already carries the merged
        // per-user state.
        return new DAOResultFactory<>(retrieve(qb), this).getSingleResult();
    }

    public List<Suggestion> getSuggestionsByIDs(List<String> suggestionIDs) {
        QueryBuilder qb = new QueryBuilder();
        qb.table(tableName)
                .columns(columns)
                .where("id IN (" + buildINQueryValueString(suggestionIDs) + ")");

        return new DAOResultFactory<>(retrieve(qb), this).toArray();
    }

    /**
     * Returns active, non-expired suggestions whose position lies within the bounds
     * around the given location.
     */
    public List<Suggestion> getSuggestionsInRadius(Location location, float suggestionRangeOutThreshold) {

        // The bounding box is computed around the given position using the threshold, and only its
        // TopLeft and BottomRight corners are used below.
        HashMap<LocationHelper.LocationBounds, LatLng> suggestionBounds = LocationHelper.getLocationBounds(new LatLng(location.getLatitude(), location.getLongitude()), suggestionRangeOutThreshold);
        LatLng suggestionBottomRight = suggestionBounds.get(LocationHelper.LocationBounds.BottomRight);
        LatLng suggestionTopLeft = suggestionBounds.get(LocationHelper.LocationBounds.TopLeft);

        // Latitude must lie between the BottomRight and TopLeft latitudes, and longitude between
        // the TopLeft and BottomRight longitudes. SQL BETWEEN expects the lower bound first, so
        // the placeholder order below matters.
        String query = "Select *  FROM " + tableName + " as s WHERE disabled = ?  AND (s.latitude BETWEEN ? AND ?) AND (s.longitude BETWEEN ? AND ?)  AND (s.expires_at >= ? OR s.expires_at IS NULL)";

        // Placeholders are bound in this order: disabled flag, BottomRight latitude, TopLeft
        // latitude, TopLeft longitude, BottomRight longitude, then the current UTC time in
        // seconds.
        Cursor cursor = rawQuery(query, String.valueOf(putBoolean(false)), String.valueOf(suggestionBottomRight.latitude), String.valueOf(suggestionTopLeft.latitude),
                String.valueOf(suggestionTopLeft.longitude), String.valueOf(suggestionBottomRight.longitude), String.valueOf(TimeUtil.getCurrentTimeInSecondsUTC()));
        return new DAOResultFactory<>(cursor, this).toArray();
    }

    public List<Suggestion> getAllActiveSuggestions() {

        // Same disabled and expiry filter as getSuggestionsInRadius, but with no location bounds.
        String query = "Select *  FROM " + tableName + " as s WHERE disabled = ?  AND (s.expires_at >= ? OR s.expires_at IS NULL)";

        Cursor cursor = rawQuery(query, String.valueOf(putBoolean(false)), String.valueOf(TimeUtil.getCurrentTimeInSecondsUTC()));
        return new DAOResultFactory<>(cursor, this).toArray();
    }

    public void insertOrUpdate(Suggestion suggestion) {
        // Unlike insert, this goes through insertWithOnConflict, so a row whose id already exists
        // is handled by that method's conflict policy.
        insertWithOnConflict(tableName, buildContentValues(suggestion));
    }

    public void updateHelper(Suggestion suggestion) {
        // Writes only the per-user fields to the user database; the content row is left as it is.
        suggestionHelperDAO.insertOrUpdate(suggestion);
    }

    public void delete(Suggestion suggestion) {
        // Removes only the content row; the per-user row with the same id in the user database
        // stays.
        delete(tableName, "id=?", String.valueOf(suggestion.getId()));
    }


    /**
     * Produces a comma-separated list of quoted values for an IN clause, e.g. ["12", "O'Neil"]
     * becomes '12', 'O''Neil'. A null element becomes the text 'null'.
     */
    public static String buildINQueryValueString(List<String> suggestionIDs) {
        // The early return keeps it.next() from being called on an empty iterator, which would
        // throw NoSuchElementException.
        if (suggestionIDs.isEmpty()) {
            return "";
        }

        Iterator<String> it = suggestionIDs.iterator();
        StringBuilder sb = new StringBuilder();

        // quotes inside values are doubled so they stay inside the SQL string literal
        sb.append('\'').append(String.valueOf(it.next()).replace("'", "''")).append('\'');

        while (it.hasNext()) {
            sb.append(", '").append(String.valueOf(it.next()).replace("'", "''")).append('\'');
        }

        return sb.toString();
    }

}
