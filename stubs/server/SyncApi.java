package stubs.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.server.StubServer.Reply;
import stubs.server.StubServer.Request;
import stubs.server.StubServer.Row;

/**
 * Part of the stand-in backend (see StubServer): user registration and the poll sync, answered in
 * the JSON shapes the app parses (AppRegistrationTask, PollJob, PollingResponse and the DAOs).
 */
class SyncApi {

    /** Inputs the app uploads with a poll, by their key in the request. */
    private static final String[] INPUTS = {"poi", "user_comment", "user_event", "shout_out"};

    /**
     * Form fields as AppRegistrationTask sends them. A device that sends a known user id with its
     * session key, or a known notification address, keeps its user; anyone else gets a new one.
     */
    static Object register(Request request) throws JSONException {
        Map<String, String> form = request.fields;
        if (form.getOrDefault("secure_key", "").isEmpty()) {
            return Reply.error(403, "secure_key missing");
        }
        JSONObject user = StubServer.users.get(number(form.get("user_id")));
        if (user != null && !user.getString("session_key").equals(form.get("session_key"))) {
            user = null;
        }
        for (JSONObject known : StubServer.users.values()) {
            if (user == null && form.containsKey("notification_address")
                    && form.get("notification_address").equals(known.optString("notification_address"))) {
                user = known;
            }
        }
        if (user == null) {
            long id = 1001 + StubServer.users.size();
            user = new JSONObject().put("user_id", id).put("session_key", UUID.randomUUID().toString().replace("-", ""));
            StubServer.users.put(id, user);
        }
        for (String key : Arrays.asList("notification_address", "thl_rental_id", "language")) {
            if (form.containsKey(key)) {
                user.put(key, form.get(key));
            }
        }
        return new JSONObject().put("user_id", user.getLong("user_id")).put("session_key", user.getString("session_key"));
    }

    /**
     * The multipart field "jsondata" as PollJob builds it, plus the photo file parts. Stores the
     * uploaded inputs and files (user comments are published as comments), then answers with the
     * synced records changed since the posted update_id, one page at a time, the deals around the
     * posted location and a queued message.
     */
    static Object poll(Request request) throws JSONException {
        String raw = request.fields.get("jsondata");
        if (raw == null) {
            return Reply.error(400, "jsondata missing");
        }
        JSONObject query = new JSONObject(raw);
        String language = query.optString("language", "en").split("-")[0];
        for (String kind : INPUTS) {
            JSONArray inputs = query.optJSONArray(kind);
            for (int i = 0; inputs != null && i < inputs.length(); i++) {
                StubServer.received.computeIfAbsent(kind, k -> new ArrayList<>()).add(inputs.getJSONObject(i));
                if (kind.equals("user_comment")) {
                    publishComment(inputs.getJSONObject(i), query.optLong("user_id"), Arrays.asList("en", "de", "fr", "zh").contains(language) ? language : "en");
                }
            }
        }
        StubServer.files.putAll(request.files);

        JSONObject answer = new JSONObject();
        // An update id this server never gave out (another data set) asks for everything.
        long since = query.optLong("update_id") > StubServer.updateId ? 0 : query.optLong("update_id");
        List<Integer> countries = new ArrayList<>();
        JSONArray countryNames = query.optJSONArray("country");
        for (int i = 0; countryNames != null && i < countryNames.length(); i++) {
            countries.add(countryNames.getString(i).equals("NZ") ? 1 : countryNames.getString(i).equals("AU") ? 2 : 0);
        }
        List<Row> changed = new ArrayList<>();
        for (Row row : StubServer.rows) {
            if (row.changed > since) {
                changed.add(row);
            }
        }
        changed.sort(Comparator.comparingLong(row -> row.changed));
        for (String kind : StubServer.SYNCED) {
            answer.put(kind, new JSONArray());
        }
        long upTo = since;
        int count = 0;
        for (Row row : changed) {
            if (count == StubServer.pageSize) {
                break;
            }
            upTo = row.changed;
            if (row.kind.equals("poi") && !row.deleted && countryNames != null && !countries.contains(row.data.optInt("country_id"))) {
                continue;
            }
            answer.getJSONArray(row.kind).put(row.deleted
                    ? new JSONObject().put(StubServer.idKey(row.kind), row.id()).put("action", "delete")
                    : new JSONObject(row.data.toString()).put("action", row.created > since ? "new" : "update"));
            count++;
        }
        answer.put("update_id", upTo);
        answer.put("buffer_full", !changed.isEmpty() && upTo < changed.get(changed.size() - 1).changed);
        answer.put("deal_radius", StubServer.dealRadius);
        if (query.optInt("deals") == 1) {
            answer.put("deal", deals(query));
        }
        if (!StubServer.messages.isEmpty()) {
            answer.put("message", StubServer.messages.removeFirst());
        }
        return answer;
    }

    /**
     * A user's comment replaces that user's earlier comment on the place; action "delete" removes it.
     * The comment is the polling user's (the app sends user_id 0 inside the comment itself).
     */
    private static void publishComment(JSONObject input, long userId, String language) throws JSONException {
        Row earlier = null;
        long id = 1;
        for (Row row : StubServer.rows) {
            if (row.kind.equals("user_comment")) {
                id = Math.max(id, row.id() + 1);
                if (!row.deleted && row.data.optLong("user_id") == userId
                        && row.data.optLong("poi_id") == input.optLong("poi_id")) {
                    earlier = row;
                }
            }
        }
        if (input.optString("action").equals("delete")) {
            if (earlier != null) {
                StubServer.delete("user_comment", earlier.id());
            }
            return;
        }
        StubServer.change("user_comment", new JSONObject()
                .put("_id", earlier != null ? earlier.id() : id)
                .put("poi_id", input.optLong("poi_id"))
                .put("user_id", userId)
                .put("comment_text_" + language, input.optString("comment_text"))
                .put("comment_text_language", language)
                .put("rating", input.optInt("rating"))
                .put("modified", input.optLong("timestamp", System.currentTimeMillis() / 1000)));
    }

    /**
     * Deals that run now, have stock left and lie within the deal radius (km) of the posted location;
     * a deal's own original_price (null for none) is answered instead of the one made from its price.
     */
    private static JSONArray deals(JSONObject query) throws JSONException {
        JSONArray list = new JSONArray();
        long now = System.currentTimeMillis() / 1000;
        for (JSONObject deal : StubServer.deals) {
            JSONObject poi = StubServer.record("poi", deal.getLong("poi_id"));
            if (poi == null || !query.has("latitude") || !query.has("longitude") || deal.getLong("starts_at") > now
                    || deal.getLong("ends_at") <= now || deal.getInt("redemptions") >= deal.getInt("maximum_redemptions")) {
                continue;
            }
            double km = kilometres(query.getDouble("latitude"), query.getDouble("longitude"), poi.getDouble("latitude"), poi.getDouble("longitude"));
            if (km > StubServer.dealRadius) {
                continue;
            }
            String currency = poi.optInt("country_id") == 2 ? " AUD" : " NZD";
            double price = deal.getLong("price") / 100.0;
            JSONObject out = new JSONObject(deal.toString())
                    .put("starts_at", date(deal.getLong("starts_at")))
                    .put("ends_at", date(deal.getLong("ends_at")))
                    .put("claimed_count", deal.getInt("redemptions"))
                    .put("radius", StubServer.dealRadius)
                    .put("active", true)
                    .put("distance", Math.round(km * 10) / 10.0)
                    .put("latitude", poi.getDouble("latitude"))
                    .put("longitude", poi.getDouble("longitude"))
                    .put("original_price", deal.has("original_price") ? deal.get("original_price") : String.format(Locale.ROOT, "%.2f", price) + currency)
                    .put("discount_price", String.format(Locale.ROOT, "%.2f", price - price * deal.getDouble("discount") / 100) + currency);
            out.remove("promotional_lines");
            if (deal.has("promotional_lines")) {
                out.put("presentation", new JSONObject().put("promotional_lines", deal.getJSONArray("promotional_lines")));
            }
            list.put(out);
        }
        return list;
    }

    /** Unix seconds as the app reads deal dates (JSONHelper.getDateTimeSafe: GMT, no offset). */
    private static String date(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(seconds * 1000));
    }

    private static double kilometres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static long number(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
