package stubs.server;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.server.StubServer.Reply;
import stubs.server.StubServer.Request;

/**
 * Part of the stand-in backend (see StubServer): the deal endpoints the app calls (APIClient,
 * ReleaseReservationTask, PaymentActivity's page, SendEmailTask). A reservation holds vouchers of a
 * deal for HOLD_SECONDS against its remaining stock and the user's maximum; a release gives them
 * back. Orders live in the record of the user who made them, so they go with every start().
 * <p>
 * The payment page stands for a billing service: it answers unpaid and never reports a payment.
 * Only a test's own call of pay() (the billing service's success) marks an order paid; it gives
 * the JSON that the service's page hands to the app's GeoZone bridge.
 */
public class DealsApi {

    /** How long a reservation holds its vouchers, in seconds. */
    static final int HOLD_SECONDS = 600;

    /** Form fields as APIClient.requestReserveVoucherForDeal sends them: id, user_id, session_key, required. */
    static Object reserve(Request request) throws JSONException {
        JSONObject user = user(request);
        if (user == null) {
            return failure(403, "UNKNOWN_USER", "Unknown user or session.");
        }
        JSONObject deal = deal(number(request.fields.get("id")));
        if (deal == null) {
            return failure(404, "DEAL_NOT_FOUND", "No such deal.");
        }
        long now = System.currentTimeMillis() / 1000;
        if (deal.getLong("ends_at") <= now) {
            return Reply.json(410, new JSONObject().put("error", "DEAL_EXPIRED"));
        }
        if (deal.getLong("starts_at") > now) {
            return failure(409, "DEAL_NOT_STARTED", "This deal has not started yet.");
        }
        int required = (int) number(request.fields.get("required"));
        if (required < 1) {
            return failure(400, "INVALID_AMOUNT", "Choose at least one voucher.");
        }
        int available = Math.min(deal.getInt("maximum_redemptions") - deal.getInt("redemptions") - held(deal.getLong("id"), null),
                deal.getInt("maximum_redemptions_per_user") - held(deal.getLong("id"), user) - paid(deal.getLong("id"), user));
        if (required > available) {
            return Reply.json(409, new JSONObject().put("error", "NOT_ENOUGH_AVAILABLE").put("available", Math.max(0, available)));
        }
        JSONObject poi = StubServer.record("poi", deal.getLong("poi_id"));
        String currency = poi != null && poi.optInt("country_id") == 2 ? " AUD" : " NZD";
        double unit = deal.getLong("price") / 100.0 * (1 - deal.getDouble("discount") / 100);
        JSONObject order = new JSONObject()
                .put("id", nextOrderId())
                .put("deal_id", deal.getLong("id"))
                .put("count", required)
                .put("total", String.format(Locale.ROOT, "%.2f", unit * required) + currency)
                .put("until", now + HOLD_SECONDS)
                .put("status", "held");
        if (!user.has("orders")) {
            user.put("orders", new JSONArray());
        }
        user.getJSONArray("orders").put(order);
        SimpleDateFormat until = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
        until.setTimeZone(TimeZone.getTimeZone("GMT"));
        return new JSONObject()
                .put("order", new JSONObject().put("id", order.getLong("id")).put("total", order.getString("total")))
                .put("reserved", new JSONObject().put("for", HOLD_SECONDS).put("until", until.format(new Date(order.getLong("until") * 1000))))
                .put("has_saved_details", false)
                .put("webview_url", StubServer.baseUrl() + "/api-v1/deals/pay?order_id=" + order.getLong("id"));
    }

    /** Form fields as ReleaseReservationTask sends them: user_id, session_key, id (the deal), order_id. */
    static Object release(Request request) throws JSONException {
        JSONObject user = user(request);
        if (user == null) {
            return failure(403, "UNKNOWN_USER", "Unknown user or session.");
        }
        JSONArray orders = user.optJSONArray("orders");
        for (int i = 0; orders != null && i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.getLong("id") == number(request.fields.get("order_id")) && order.getLong("deal_id") == number(request.fields.get("id"))) {
                if (order.getString("status").equals("paid")) {
                    return failure(409, "ORDER_PAID", "This order is paid.");
                }
                order.put("status", "released");
                return new JSONObject().put("released", true);
            }
        }
        return failure(404, "ORDER_NOT_FOUND", "No such order.");
    }

    /** The payment page at webview_url: a plain stand-in of the billing service, which takes no payment. */
    static Object page(Request request) throws JSONException {
        JSONObject order = order(number(request.query.get("order_id")));
        if (order == null) {
            return html(404, "<p>No such order.</p>");
        }
        return html(200, "<h1>Order " + order.getLong("id") + "</h1><p>" + order.getInt("count") + " voucher(s), "
                + order.getString("total") + "</p><p>Status: " + (order.getString("status").equals("paid") ? "paid" : "unpaid")
                + ". This stand-in takes no payment.</p><button onclick=\"GeoZone.paymentCanceled()\">Cancel</button>");
    }

    /**
     * The receipt URL of a paid order. With an email parameter (SendEmailTask appends
     * "&email=...") it answers whether the receipt was sent: for a paid order and a well-formed
     * address; without one it shows the receipt.
     */
    static Object receipt(Request request) throws JSONException {
        JSONObject order = order(number(request.query.get("order_id")));
        boolean paid = order != null && order.getString("status").equals("paid");
        if (request.query.containsKey("email")) {
            boolean sent = paid && request.query.get("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
            if (sent) {
                order.put("receipt_sent_to", request.query.get("email"));
            }
            return new JSONObject().put("sent", sent);
        }
        if (!paid) {
            return html(404, "<p>No such receipt.</p>");
        }
        return html(200, "<h1>Receipt for order " + order.getLong("id") + "</h1><p>" + order.getInt("count") + " voucher(s): "
                + order.getJSONArray("vouchers").join(", ") + "</p><p>Total " + order.getString("total") + "</p>");
    }

    // ---- Access for tests ----

    /**
     * The billing service's success for a held order: marks it paid, counts its vouchers as
     * redeemed, and returns the JSON its page hands to the bridge's paymentSuccessful.
     */
    public static JSONObject pay(long orderId) throws JSONException {
        synchronized (StubServer.class) {
            JSONObject order = order(orderId);
            if (order == null || !order.getString("status").equals("held") || order.getLong("until") <= System.currentTimeMillis() / 1000) {
                throw new IllegalStateException("order " + orderId + " is not held");
            }
            JSONObject deal = deal(order.getLong("deal_id"));
            deal.put("redemptions", deal.getInt("redemptions") + order.getInt("count"));
            JSONArray vouchers = new JSONArray();
            for (int i = 1; i <= order.getInt("count"); i++) {
                vouchers.put(String.format(Locale.ROOT, "ZT-%d-%02d", orderId, i));
            }
            order.put("status", "paid").put("vouchers", vouchers);
            return new JSONObject()
                    .put("order", new JSONObject().put("id", orderId).put("total", order.getString("total")))
                    .put("vouchers", vouchers)
                    .put("receipt", StubServer.baseUrl() + "/api-v1/deals/receipt?order_id=" + orderId);
        }
    }

    /** An order as held (id, deal_id, count, total, until in unix seconds, status "held", "released" or "paid"), or null. */
    public static JSONObject order(long orderId) throws JSONException {
        synchronized (StubServer.class) {
            for (JSONObject user : StubServer.users.values()) {
                JSONArray orders = user.optJSONArray("orders");
                for (int i = 0; orders != null && i < orders.length(); i++) {
                    if (orders.getJSONObject(i).getLong("id") == orderId) {
                        return orders.getJSONObject(i);
                    }
                }
            }
            return null;
        }
    }

    // ---- Helpers ----

    private static JSONObject user(Request request) {
        JSONObject user = StubServer.users.get(number(request.fields.get("user_id")));
        return user != null && user.optString("session_key").equals(request.fields.get("session_key")) ? user : null;
    }

    /** The seed deal of that id (tests change it in place), or null. */
    public static JSONObject deal(long id) {
        for (JSONObject deal : StubServer.deals) {
            if (deal.optLong("id") == id) {
                return deal;
            }
        }
        return null;
    }

    /** Vouchers of the deal held now by unpaid, unexpired reservations: the user's, or everybody's for null. */
    private static int held(long dealId, JSONObject onlyUser) throws JSONException {
        int count = 0;
        for (JSONObject user : StubServer.users.values()) {
            JSONArray orders = user.optJSONArray("orders");
            for (int i = 0; orders != null && (onlyUser == null || user == onlyUser) && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                if (order.getLong("deal_id") == dealId && order.getString("status").equals("held")
                        && order.getLong("until") > System.currentTimeMillis() / 1000) {
                    count += order.getInt("count");
                }
            }
        }
        return count;
    }

    private static int paid(long dealId, JSONObject user) throws JSONException {
        int count = 0;
        JSONArray orders = user.optJSONArray("orders");
        for (int i = 0; orders != null && i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.getLong("deal_id") == dealId && order.getString("status").equals("paid")) {
                count += order.getInt("count");
            }
        }
        return count;
    }

    private static long nextOrderId() throws JSONException {
        long id = 5000;
        for (JSONObject user : StubServer.users.values()) {
            JSONArray orders = user.optJSONArray("orders");
            for (int i = 0; orders != null && i < orders.length(); i++) {
                id = Math.max(id, orders.getJSONObject(i).getLong("id"));
            }
        }
        return id + 1;
    }

    /** An error answer as APIClient reads it: an "error" code, and the "message" it shows for codes it has no text of its own for. */
    private static Reply failure(int status, String error, String message) throws JSONException {
        return Reply.json(status, new JSONObject().put("error", error).put("message", message));
    }

    private static Reply html(int status, String body) {
        return new Reply(status, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static long number(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
