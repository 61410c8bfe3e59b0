package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.server.StubServer.Reply;
import stubs.server.StubServer.Request;

/**
 * Part of the stand-in backend (see StubServer): what a place's profile asks for besides the poll.
 * The place's gallery (with the images themselves, plain PNGs of one colour made on request),
 * driveway and smart-parking availability for the next days, and the place's reviews summary in
 * the shape of the third-party reviews service. The data comes from the "profile" section of
 * stubs/server/seed.json, read on each request; places must exist among the synced records.
 */
class ProfileApi {

    /** Days of availability answered, from today on. */
    private static final int AVAILABILITY_DAYS = 7;

    /** Site of the reviews service the links lead to; they are only opened in a browser. */
    private static final String REVIEWS_SITE = "https://reviews.example";

    /** GET /api-v1/photos/list?poi_id=…: the place's photos in their order, as GalleryImage reads them. */
    static Object photos(Request request) throws Exception {
        Object missing = place(request.query.get("poi_id"));
        if (missing != null) {
            return missing;
        }
        long poiId = Long.parseLong(request.query.get("poi_id"));
        List<JSONObject> photos = entries("photos", poiId);
        photos.sort(Comparator.comparingDouble(photo -> photo.optDouble("position")));
        JSONArray list = new JSONArray();
        for (JSONObject photo : photos) {
            list.put(new JSONObject()
                    .put("id", photo.getLong("id"))
                    .put("poi_id", poiId)
                    .put("title", photo.optString("title"))
                    .put("created_at", format("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("GMT"), day(photo.optInt("created_in_days"))))
                    .put("position", photo.optDouble("position"))
                    // The app puts the size it wants in place of WxH.
                    .put("url", StubServer.baseUrl() + "/api-v1/photos/image/" + photo.getLong("id") + "/WxH.png"));
        }
        return list;
    }

    /** GET /api-v1/photos/image/{id}/{width}x{height}.png: the photo in its colour at the size asked for. */
    static Object photoImage(Request request) throws Exception {
        String[] parts = request.path.substring("/api-v1/photos/image/".length()).split("/");
        if (parts.length != 2 || !parts[1].matches("\\d+x\\d+\\.png")) {
            return Reply.error(404, "no such image: " + request.path);
        }
        for (JSONObject photo : entries("photos", -1)) {
            if (String.valueOf(photo.getLong("id")).equals(parts[0])) {
                String[] size = parts[1].replace(".png", "").split("x");
                return new Reply(200, "image/png", png(Integer.parseInt(size[0]), Integer.parseInt(size[1]), photo.getString("colour")));
            }
        }
        return Reply.error(404, "no such image: " + request.path);
    }

    /**
     * GET /api-v1/driveway-camping/{poiId}/availability?user_id=…: per day the sites left and the
     * rate, as DrivewayAvailability reads them (local dates without offset). A place the stand-in
     * holds no driveway sites for gets a 400.
     */
    static Object drivewayAvailability(Request request) throws Exception {
        String id = availabilityId(request.path, "/api-v1/driveway-camping/");
        if (id == null) {
            return Reply.error(404, "no such endpoint: " + request.path);
        }
        Object missing = place(id);
        if (missing != null) {
            return missing;
        }
        JSONObject sites = sites(Long.parseLong(id), "driveway");
        if (sites == null) {
            return Reply.error(400, "no driveway availability for this place");
        }
        JSONArray days = new JSONArray();
        for (int i = 0; i < AVAILABILITY_DAYS; i++) {
            days.put(new JSONObject()
                    .put("date", format("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getDefault(), day(i)))
                    .put("available", Math.max(0, sites.getInt("spots") - booked(sites, i)))
                    .put("rate", sites.getJSONObject("rate")));
        }
        return days;
    }

    /**
     * GET /api-v1/poi/smartparking/{poiId}/availability?user_id=…: per day the spots, those booked
     * and those left, with the rate's description, as SmartParkingAvailability reads them. A place
     * the stand-in holds no smart parking for gets a 400.
     */
    static Object smartParkingAvailability(Request request) throws Exception {
        String id = availabilityId(request.path, "/api-v1/poi/smartparking/");
        if (id == null) {
            return Reply.error(404, "no such endpoint: " + request.path);
        }
        Object missing = place(id);
        if (missing != null) {
            return missing;
        }
        JSONObject sites = sites(Long.parseLong(id), "smartparking");
        if (sites == null) {
            return Reply.error(400, "no smart parking availability for this place");
        }
        JSONArray days = new JSONArray();
        for (int i = 0; i < AVAILABILITY_DAYS; i++) {
            int booked = Math.min(sites.getInt("spots"), booked(sites, i));
            days.put(new JSONObject()
                    .put("spots", sites.getInt("spots"))
                    .put("booked", booked)
                    .put("available", sites.getInt("spots") - booked)
                    .put("rate", sites.getJSONObject("rate"))
                    .put("date", format("yyyy-MM-dd'T'HH:mm:ssZ", TimeZone.getDefault(), day(i))));
        }
        return days;
    }

    /**
     * GET /api-v1/trip_advisor/poi?id=…: the place's reviews, newest first, with their number and
     * mean rating (to the half star), as TripAdvisorReview and TripAdvisorComment read them. A
     * place without reviews gets a 404.
     */
    static Object tripAdvisor(Request request) throws Exception {
        Object missing = place(request.query.get("id"));
        if (missing != null) {
            return missing;
        }
        long poiId = Long.parseLong(request.query.get("id"));
        List<JSONObject> entries = entries("reviews", poiId);
        if (entries.isEmpty()) {
            return Reply.error(404, "no reviews for this place");
        }
        JSONObject place = entries.get(0);
        List<JSONObject> reviews = new ArrayList<>();
        JSONArray seeded = place.getJSONArray("reviews");
        double sum = 0;
        for (int i = 0; i < seeded.length(); i++) {
            reviews.add(seeded.getJSONObject(i));
            sum += seeded.getJSONObject(i).getInt("rating");
        }
        reviews.sort(Comparator.comparingInt(review -> -review.optInt("published_in_days")));
        String profile = REVIEWS_SITE + "/place/" + place.getLong("location_id");
        JSONArray list = new JSONArray();
        for (JSONObject review : reviews) {
            list.put(new JSONObject()
                    .put("title", review.getString("title"))
                    .put("text", review.getString("text"))
                    .put("published_date", format("yyyy-MM-dd'T'HH:mm:ssZ", TimeZone.getDefault(), day(review.getInt("published_in_days"))))
                    .put("url", profile + "/review/" + review.getLong("id"))
                    .put("rating_image_png", ratingImageUrl(review.getInt("rating"))));
        }
        double rating = reviews.isEmpty() ? 0 : Math.round(sum / reviews.size() * 2) / 2.0;
        return new JSONObject()
                .put("url", profile)
                .put("rating", rating)
                .put("rating_image_png", ratingImageUrl(rating))
                .put("total_reviews", reviews.size())
                .put("reviews", list)
                .put("review_url", profile + "/write");
    }

    /** GET /api-v1/trip_advisor/rating/{rating}.png: a bar as long as the rating (a fifth per star). */
    static Object ratingImage(Request request) throws IOException {
        String name = request.path.substring("/api-v1/trip_advisor/rating/".length());
        if (!name.matches("[0-5](\\.[05])?\\.png")) {
            return Reply.error(404, "no such rating image: " + request.path);
        }
        return new Reply(200, "image/png", png((int) (Double.parseDouble(name.replace(".png", "")) * 20), 20, "#00AA6C"));
    }

    private static String ratingImageUrl(double rating) {
        return StubServer.baseUrl() + "/api-v1/trip_advisor/rating/" + (rating == Math.floor(rating) ? String.valueOf((int) rating) : String.valueOf(rating)) + ".png";
    }

    /** Null when the id names a place the stand-in holds, otherwise the error answer. */
    private static Object place(String id) {
        if (id == null || !id.matches("-?\\d+")) {
            return Reply.error(400, "place id missing");
        }
        if (StubServer.record("poi", Long.parseLong(id)) == null) {
            return Reply.error(404, "no such place: " + id);
        }
        return null;
    }

    /** The place id in /prefix/{id}/availability, or null. */
    private static String availabilityId(String path, String prefix) {
        String[] parts = path.substring(prefix.length()).split("/");
        return parts.length == 2 && parts[1].equals("availability") ? parts[0] : null;
    }

    private static JSONObject sites(long poiId, String kind) throws IOException, JSONException {
        for (JSONObject sites : entries("availability", poiId)) {
            if (sites.getString("kind").equals(kind)) {
                return sites;
            }
        }
        return null;
    }

    /** Sites booked on the day that many days from today ("booked_in_days" maps the day to a count). */
    private static int booked(JSONObject sites, int day) {
        JSONObject booked = sites.optJSONObject("booked_in_days");
        return booked == null ? 0 : booked.optInt(String.valueOf(day));
    }

    /** Entries of a list in the seed's "profile" section, those of one place or, for -1, all. */
    private static List<JSONObject> entries(String list, long poiId) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
        JSONArray array = seed.getJSONObject("profile").getJSONArray(list);
        List<JSONObject> entries = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            if (poiId == -1 || array.getJSONObject(i).getLong("poi_id") == poiId) {
                entries.add(array.getJSONObject(i));
            }
        }
        return entries;
    }

    /** Midnight (local time) of the day that many days from today. */
    private static Date day(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    private static String format(String pattern, TimeZone zone, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(zone);
        return format.format(date);
    }

    /** A PNG of the given size in one colour ("#RRGGBB"). */
    private static byte[] png(int width, int height, String colour) throws IOException {
        int rgb = Integer.parseInt(colour.substring(1), 16);
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                deflater.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // 8 bits per channel, colour type 2 (RGB), no interlace.
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(name);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
