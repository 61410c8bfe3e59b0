package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.util.MercatorProjection;

import stubs.server.StubServer.Reply;
import stubs.server.StubServer.Request;

/**
 * Part of the stand-in backend (see StubServer): the files host of the offline maps. It holds the
 * maps listed under "offline_maps" in seed.json; once, when the stand-in first loads this class,
 * it makes each one in memory as a small mapsforge binary map file of the listed ways, written after
 * the format's published specification (file version 3), packed alone and flat into a .tar.gz
 * archive. It answers the catalogue in the shape OfflineMapRequestTask and MapsforgeMapSource
 * parse, with sizes and URLs of those archives, and serves each archive at its URL.
 */
public class OfflineMapsApi {

    private static final String PATH = "/offline-maps/";
    private static final String MAGIC = "mapsforge binary OSM";
    private static final int ZOOM_MAX = 21;

    /** The seed's countries, each map with "file_size", "download_size" and its archive added. */
    private static final JSONArray COUNTRIES = new JSONArray();
    private static final Map<String, byte[]> ARCHIVES = new LinkedHashMap<>();
    private static volatile boolean withdrawn;

    static {
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
            JSONArray countries = seed.getJSONArray("offline_maps");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
            for (int i = 0; i < countries.length(); i++) {
                JSONArray maps = countries.getJSONObject(i).getJSONArray("maps");
                for (int j = 0; j < maps.length(); j++) {
                    JSONObject map = maps.getJSONObject(j);
                    byte[] mapFile = mapFile(map.getJSONArray("ways"), format.parse(map.getString("updated_at")).getTime());
                    byte[] archive = archive(map.getString("file"), mapFile);
                    ARCHIVES.put(map.getString("archive"), archive);
                    map.put("file_size", mapFile.length).put("download_size", archive.length);
                }
                COUNTRIES.put(countries.getJSONObject(i));
            }
        } catch (IOException | JSONException | ParseException e) {
            throw new IllegalStateException("offline maps of the seed cannot be made", e);
        }
    }

    /** GET /offline-maps/android_vector.json: the countries with their maps and the archives' URLs. */
    static Object catalogue(Request request) throws JSONException {
        JSONArray countries = new JSONArray();
        for (int i = 0; !withdrawn && i < COUNTRIES.length(); i++) {
            JSONObject country = COUNTRIES.getJSONObject(i);
            JSONArray maps = new JSONArray();
            for (int j = 0; j < country.getJSONArray("maps").length(); j++) {
                JSONObject map = country.getJSONArray("maps").getJSONObject(j);
                maps.put(new JSONObject()
                        .put("map_id", map.getInt("map_id"))
                        .put("name", map.getString("name"))
                        .put("url", StubServer.baseUrl() + PATH + map.getString("archive"))
                        .put("file_size", map.getLong("file_size"))
                        .put("download_size", map.getLong("download_size"))
                        .put("updated_at", map.getString("updated_at")));
            }
            countries.put(new JSONObject().put("country_code", country.getString("country_code")).put("maps", maps));
        }
        return new JSONObject().put("countries", countries);
    }

    /** GET /offline-maps/{archive}: the archive's bytes. */
    static Object archive(Request request) {
        byte[] archive = ARCHIVES.get(request.path.substring(PATH.length()));
        return archive == null ? Reply.error(404, "no such file: " + request.path) : new Reply(200, "application/gzip", archive);
    }

    // ---- Access for tests ----

    /** Takes every map off the catalogue (true), as when none is offered, or puts them back (false). */
    public static void withdrawAll(boolean all) {
        withdrawn = all;
    }

    private static byte[] archive(String name, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes))) {
            TarArchiveEntry entry = new TarArchiveEntry(name);
            entry.setSize(content.length);
            tar.putArchiveEntry(entry);
            tar.write(content);
            tar.closeArchiveEntry();
        }
        return bytes.toByteArray();
    }

    /**
     * A map file of the ways (each {"tag": "key=value", "nodes": [[lat, lon], ...]}) with one
     * zoom interval (0 to 21) whose base zoom is the deepest, at most 14, at which the ways'
     * bounding box lies in one tile, so that the sub-file holds one block: its index entry, then
     * the block (zoom table, no POIs, the ways).
     */
    static byte[] mapFile(JSONArray ways, long date) throws IOException, JSONException {
        List<String> tags = new ArrayList<>();
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int i = 0; i < ways.length(); i++) {
            if (!tags.contains(ways.getJSONObject(i).getString("tag"))) {
                tags.add(ways.getJSONObject(i).getString("tag"));
            }
            JSONArray nodes = ways.getJSONObject(i).getJSONArray("nodes");
            for (int n = 0; n < nodes.length(); n++) {
                for (int k = 0; k < 2; k++) {
                    box[k] = Math.min(box[k], micro(nodes.getJSONArray(n).getDouble(k)));
                    box[k + 2] = Math.max(box[k + 2], micro(nodes.getJSONArray(n).getDouble(k)));
                }
            }
        }
        byte base = 14;
        while (base > 0 && (MercatorProjection.longitudeToTileX(box[1] / 1e6, base) != MercatorProjection.longitudeToTileX(box[3] / 1e6, base)
                || MercatorProjection.latitudeToTileY(box[0] / 1e6, base) != MercatorProjection.latitudeToTileY(box[2] / 1e6, base))) {
            base--;
        }
        int top = micro(MercatorProjection.tileYToLatitude(MercatorProjection.latitudeToTileY(box[2] / 1e6, base), base));
        int left = micro(MercatorProjection.tileXToLongitude(MercatorProjection.longitudeToTileX(box[1] / 1e6, base), base));

        ByteArrayOutputStream block = new ByteArrayOutputStream();
        for (int zoom = 0; zoom <= ZOOM_MAX; zoom++) {
            // Counts are cumulative over the zoom levels: every way shows from zoom 0 on.
            unsigned(block, 0);
            unsigned(block, zoom == 0 ? ways.length() : 0);
        }
        unsigned(block, 0); // offset of the first way: there is no POI data
        for (int i = 0; i < ways.length(); i++) {
            ByteArrayOutputStream way = new ByteArrayOutputStream();
            way.write(0xFF); // sub-tile bitmap: the way touches all 16 sub-tiles
            way.write(0xFF);
            way.write(5 << 4 | 1); // layer 0 (stored plus 5), one tag
            unsigned(way, tags.indexOf(ways.getJSONObject(i).getString("tag")));
            way.write(0); // no name, house number, ref, label position or block count; single-delta nodes
            unsigned(way, 1); // one coordinate block
            JSONArray nodes = ways.getJSONObject(i).getJSONArray("nodes");
            unsigned(way, nodes.length());
            int lat = top;
            int lon = left;
            for (int n = 0; n < nodes.length(); n++) {
                signed(way, micro(nodes.getJSONArray(n).getDouble(0)) - lat);
                signed(way, micro(nodes.getJSONArray(n).getDouble(1)) - lon);
                lat = micro(nodes.getJSONArray(n).getDouble(0));
                lon = micro(nodes.getJSONArray(n).getDouble(1));
            }
            unsigned(block, way.size());
            way.writeTo(block);
        }

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(header);
        out.writeInt(3); // file version
        out.writeLong(0); // file size, set below
        out.writeLong(date);
        for (int value : box) {
            out.writeInt(value); // min lat, min lon, max lat, max lon
        }
        out.writeShort(256); // tile size
        string(out, "Mercator");
        out.writeByte(0); // no optional fields
        out.writeShort(0); // no POI tags
        out.writeShort(tags.size());
        for (String tag : tags) {
            string(out, tag);
        }
        out.writeByte(1); // one zoom interval: base, minimum and maximum zoom, start and size of its sub-file
        out.writeByte(base);
        out.writeByte(0);
        out.writeByte(ZOOM_MAX);
        out.writeLong(0); // start, set below
        out.writeLong(5 + block.size());

        byte[] rest = header.toByteArray();
        long start = MAGIC.length() + 4 + rest.length;
        ByteBuffer.wrap(rest).putLong(4, start + 5 + block.size()).putLong(rest.length - 16, start);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream all = new DataOutputStream(file);
        all.write(MAGIC.getBytes(StandardCharsets.US_ASCII));
        all.writeInt(rest.length);
        all.write(rest);
        all.write(new byte[] {0, 0, 0, 0, 5}); // index: the block starts after the 5-byte entry
        block.writeTo(all);
        return file.toByteArray();
    }

    private static int micro(double degrees) {
        return (int) Math.round(degrees * 1e6);
    }

    /** Variable-length unsigned number: 7 bits a byte, low first, high bit set on all but the last. */
    private static void unsigned(OutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.write(value & 0x7F | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    /** Variable-length signed number: as unsigned, but the last byte holds 6 bits and the sign (0x40). */
    private static void signed(OutputStream out, int value) throws IOException {
        int rest = Math.abs(value);
        while ((rest & ~0x3F) != 0) {
            out.write(rest & 0x7F | 0x80);
            rest >>>= 7;
        }
        out.write(rest | (value < 0 ? 0x40 : 0));
    }

    private static void string(OutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        unsigned(out, bytes.length);
        out.write(bytes);
    }
}
