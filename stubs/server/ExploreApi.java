package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.server.StubServer.Reply;
import stubs.server.StubServer.Request;
import stubs.server.StubServer.Row;

/**
 * Part of the stand-in backend (see StubServer): the explore feed, the HTML page the Explore tab
 * (navigation/tabs/ExploreFragment) shows in its WebView, built from the places and deals held.
 * Its links call the page's JavaScript bridge "GeoZone": openPOI(id), openDealsForPoi(id),
 * openAllDeals() and openLink(url).
 */
class ExploreApi {

    /**
     * GET /api-v1/explore-feed/index?user_id=…, as AppSettings.getExploreUrl builds it; with
     * exclude=nearbydeals (deals switched off in the app) the deals section is left out.
     */
    static Object feed(Request request) throws JSONException {
        if (request.query.getOrDefault("user_id", "").isEmpty()) {
            return Reply.error(400, "user_id missing");
        }
        boolean withDeals = !Arrays.asList(request.query.getOrDefault("exclude", "").split(",")).contains("nearbydeals");
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Explore</title></head>\n<body>\n");

        if (withDeals) {
            html.append("<section id=\"nearbydeals\"><h2>Deals</h2>\n");
            long now = System.currentTimeMillis() / 1000;
            for (JSONObject deal : StubServer.deals) {
                JSONObject poi = StubServer.record("poi", deal.getLong("poi_id"));
                if (poi == null || deal.getLong("starts_at") > now || deal.getLong("ends_at") <= now
                        || deal.getInt("redemptions") >= deal.getInt("maximum_redemptions")) {
                    continue;
                }
                html.append("<p><a href=\"#\" onclick=\"GeoZone.openDealsForPoi(").append(poi.getLong("_id")).append(");return false;\">")
                        .append(escape(deal.getString("title"))).append("</a> at ").append(escape(poi.getString("name")))
                        .append(", ").append(deal.getInt("discount")).append("% off</p>\n");
            }
            html.append("<p><a href=\"#\" onclick=\"GeoZone.openAllDeals();return false;\">All deals</a></p></section>\n");
        }

        html.append("<section id=\"places\"><h2>Places</h2>\n");
        List<Row> places = new ArrayList<>();
        for (Row row : StubServer.rows) {
            if (row.kind.equals("poi") && !row.deleted) {
                places.add(row);
            }
        }
        places.sort(Comparator.comparingDouble((Row row) -> -row.data.optDouble("priority", 0)).thenComparingLong(Row::id));
        for (Row row : places) {
            JSONObject poi = row.data;
            html.append("<article><h3><a href=\"#\" onclick=\"GeoZone.openPOI(").append(row.id()).append(");return false;\">")
                    .append(escape(poi.getString("name"))).append("</a></h3><p>").append(escape(poi.optString("details_en")))
                    .append("</p>");
            if (!poi.optString("website").isEmpty()) {
                html.append("<p><a href=\"#\" onclick=\"GeoZone.openLink(").append(escape(JSONObject.quote(poi.getString("website"))))
                        .append(");return false;\">Website</a></p>");
            }
            html.append("</article>\n");
        }
        html.append("</section>\n</body></html>\n");
        return new Reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
