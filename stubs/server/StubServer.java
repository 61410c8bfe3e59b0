package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend (the hosts in util/AppSettings.java), which can't be had here.
 * A small HTTP server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1 on a free port. It
 * holds its data in memory, loaded from stubs/server/seed.json (read relative to the working
 * directory), and answers from the requests. Tests start it in-process with start() and point the
 * app at it by setting the system property AppSettings.BACKEND_HOST_PROPERTY to the returned
 * base URL; main() runs it on its own (optional argument: the port).
 * <p>
 * Endpoints are listed in ROUTES as "METHOD /path" (a key ending in "/" matches every path below
 * it); a handler takes the parsed Request and returns a Reply, or any JSON value for a 200 answer.
 */
public class StubServer {

    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    static final Map<String, Handler> ROUTES = new LinkedHashMap<>();

    static {
        ROUTES.put("POST /api-v1/user/register", SyncApi::register);
        ROUTES.put("POST /appserver/poll.php", PollLog::poll);
        ROUTES.put("POST /api-v1/deals/reserve", DealsApi::reserve);
        ROUTES.put("POST /api-v1/deals/release", DealsApi::release);
        ROUTES.put("GET /api-v1/deals/pay", DealsApi::page);
        ROUTES.put("GET /api-v1/deals/receipt", DealsApi::receipt);
        ROUTES.put("GET /offline-maps/android_vector.json", OfflineMapsApi::catalogue);
        ROUTES.put("GET /offline-maps/", OfflineMapsApi::archive);
        ROUTES.put("GET /api-v1/explore-feed/index", ExploreApi::feed);
        ROUTES.put("GET /api-v1/photos/list", ProfileApi::photos);
        ROUTES.put("GET /api-v1/photos/image/", ProfileApi::photoImage);
        ROUTES.put("GET /api-v1/driveway-camping/", ProfileApi::drivewayAvailability);
        ROUTES.put("GET /api-v1/poi/smartparking/", ProfileApi::smartParkingAvailability);
        ROUTES.put("GET /api-v1/trip_advisor/poi", ProfileApi::tripAdvisor);
        ROUTES.put("GET /api-v1/trip_advisor/rating/", ProfileApi::ratingImage);
    }

    /** Kinds of synced records, in the order they are seeded and sent; each with its id key. */
    static final String[] SYNCED = {"cat", "poi", "user_comment", "suggestion"};

    /** At most this many changed records go into one poll answer; the rest wait (buffer_full). Reset to 10 by start(). */
    public static int pageSize;

    private static HttpServer server;

    // Data, reset from the seed on every start().
    static final List<Row> rows = new ArrayList<>();
    static long updateId;
    static int dealRadius;
    static final List<JSONObject> deals = new ArrayList<>();
    static final Map<Long, JSONObject> users = new LinkedHashMap<>();
    static final LinkedList<String> messages = new LinkedList<>();
    static final Map<String, List<JSONObject>> received = new HashMap<>();
    static final Map<String, byte[]> files = new LinkedHashMap<>();

    /** One synced record with the update ids of its creation and of its last change. */
    static final class Row {
        final String kind;
        JSONObject data;
        long created;
        long changed;
        boolean deleted;

        Row(String kind, JSONObject data) {
            this.kind = kind;
            this.data = data;
        }

        long id() {
            return data.optLong(idKey(kind));
        }
    }

    public static synchronized String start() throws IOException, JSONException {
        return start(0);
    }

    /** (Re)starts the server with fresh data from the seed and returns its base URL. */
    public static synchronized String start(int port) throws IOException, JSONException {
        stop();
        load(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::serve);
        server.start();
        return baseUrl();
    }

    /** Not synchronized: stopping waits for the request in hand, whose handler takes the lock. */
    public static void stop() {
        HttpServer running;
        synchronized (StubServer.class) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    public static synchronized String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Stand-in backend at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    // ---- Access for tests ----

    /** Queues a message; the next poll answer carries it. */
    public static synchronized void queueMessage(String text) {
        messages.add(text);
    }

    /** User inputs received by polls, by request key: "poi", "user_comment", "user_event", "shout_out"; "jsondata": the requests (PollLog). */
    public static synchronized List<JSONObject> received(String kind) {
        return new ArrayList<>(received.getOrDefault(kind, new ArrayList<>()));
    }

    /** Files received by polls, by part name (UserInputPhoto.IMAGE_FILE_PREFIX + file id). */
    public static synchronized Map<String, byte[]> files() {
        return new LinkedHashMap<>(files);
    }

    /** Registered users by id, each with user_id, session_key and the fields they registered with. */
    public static synchronized Map<Long, JSONObject> users() {
        return new LinkedHashMap<>(users);
    }

    /** The deals as held (unix-second dates); changes to them show in the next poll. */
    public static synchronized List<JSONObject> deals() {
        return deals;
    }

    /** Adds or replaces a record of a synced kind ("cat", "poi", "user_comment", "suggestion"). */
    public static synchronized void change(String kind, JSONObject data) {
        Row row = find(kind, data.optLong(idKey(kind)));
        if (row == null) {
            row = new Row(kind, data);
            rows.add(row);
            row.created = updateId + 1;
        }
        row.data = data;
        row.deleted = false;
        row.changed = ++updateId;
    }

    public static synchronized void delete(String kind, long id) {
        Row row = find(kind, id);
        if (row != null && !row.deleted) {
            row.deleted = true;
            row.changed = ++updateId;
        }
    }

    public static synchronized JSONObject record(String kind, long id) {
        Row row = find(kind, id);
        return row == null || row.deleted ? null : row.data;
    }

    static Row find(String kind, long id) {
        for (Row row : rows) {
            if (row.kind.equals(kind) && row.id() == id) {
                return row;
            }
        }
        return null;
    }

    static String idKey(String kind) {
        return kind.equals("suggestion") ? "id" : "_id";
    }

    private static void load(JSONObject seed) throws JSONException {
        rows.clear();
        deals.clear();
        users.clear();
        messages.clear();
        received.clear();
        files.clear();
        updateId = 0;
        pageSize = 10;
        dealRadius = seed.getInt("deal_radius");
        for (String kind : SYNCED) {
            JSONArray array = seed.getJSONArray(kind);
            for (int i = 0; i < array.length(); i++) {
                change(kind, days(array.getJSONObject(i)));
            }
        }
        JSONArray array = seed.getJSONArray("deal");
        for (int i = 0; i < array.length(); i++) {
            deals.add(days(array.getJSONObject(i)));
        }
    }

    /** Turns each "X_in_days" into "X" in unix seconds from now. */
    private static JSONObject days(JSONObject json) throws JSONException {
        List<String> keys = new ArrayList<>();
        json.keys().forEachRemaining(keys::add);
        for (String key : keys) {
            if (key.endsWith("_in_days")) {
                json.put(key.substring(0, key.length() - 8), System.currentTimeMillis() / 1000 + json.getLong(key) * 86400);
                json.remove(key);
            }
        }
        return json;
    }

    // ---- HTTP ----

    /** A parsed request: query parameters, form fields (urlencoded or multipart) and file parts. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> fields = new HashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            decode(exchange.getRequestURI().getRawQuery(), query);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                decode(new String(body, StandardCharsets.UTF_8), fields);
            }
        }

        private static void decode(String raw, Map<String, String> into) {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        /** Splits a multipart/form-data body at its boundaries into fields and file parts. */
        private void multipart(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int partStart = start + delimiter.length + 2;
                int next = indexOf(body, delimiter, partStart);
                int head = indexOf(body, headEnd, partStart);
                if (next < 0 || head < 0 || head > next) {
                    break;
                }
                String headers = new String(body, partStart, head - partStart, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, head + 4, next - 2);
                String name = attribute(headers, "name");
                if (attribute(headers, "filename") != null) {
                    files.put(name, content);
                } else {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
                start = next;
            }
        }

        private static String attribute(String headers, String name) {
            int at = headers.indexOf("; " + name + "=\"");
            return at < 0 ? null : headers.substring(at + name.length() + 4, headers.indexOf('"', at + name.length() + 4));
        }

        private static int indexOf(byte[] data, byte[] part, int from) {
            outer:
            for (int i = from; i <= data.length - part.length; i++) {
                for (int j = 0; j < part.length; j++) {
                    if (data[i + j] != part[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    /** An answer with its status, content type and body. */
    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply error(int status, String message) {
            return json(status, "{\"message\":" + JSONObject.quote(message) + "}");
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            Handler handler = route(request.method + " " + request.path);
            if (handler == null) {
                reply = Reply.error(404, "no such endpoint: " + request.method + " " + request.path);
            } else {
                Object result;
                synchronized (StubServer.class) {
                    result = handler.handle(request);
                }
                reply = result instanceof Reply ? (Reply) result : Reply.json(200, result);
            }
        } catch (Exception e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Handler route(String key) {
        for (Map.Entry<String, Handler> route : ROUTES.entrySet()) {
            if (route.getKey().equals(key) || route.getKey().endsWith("/") && key.startsWith(route.getKey())) {
                return route.getValue();
            }
        }
        return null;
    }
}
