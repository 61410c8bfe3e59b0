/*
 * Tests OfflineMapSettingsActivity under Robolectric, with native graphics and a fixed phone-sized
 * screen, against the catalogue and map files served at the host named by
 * AppSettings.BACKEND_HOST_PROPERTY. setUp gives each test Wi-Fi, free space in the files folder
 * and mounted, emulated external storage. Tests that need a removable card, a cellular link or no
 * space change these through sdCard(), network() and ShadowStatFs. Every download keeps one order:
 * select the rows, confirm the dialog, then runDownloadService, which hands the queued intent to
 * the service synchronously. Results are read back from the files on disk, the map DAOs, toasts,
 * the latest dialog and the unsent user events.
 */
package nz.co.zenteto.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.util.MercatorProjection;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.map.offline.MapsForgeTileProvider;
import nz.co.zenteto.map.offline.MapsforgeOfflineMapDAO;
import nz.co.zenteto.map.offline.OfflineMapManager;
import nz.co.zenteto.map.offline.OfflineMapSettingsActivity;
import nz.co.zenteto.map.offline.tilemaps.OfflineMapDAO;
import nz.co.zenteto.map.offline.tilemaps.OfflineTileProvider;
import nz.co.zenteto.map.offline.tilemaps.TilePackage;
import nz.co.zenteto.userinputs.UserInput;
import nz.co.zenteto.userinputs.UserInputDAO;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.filedownloader.FileDownloaderService;
import nz.co.zenteto.util.storage.StorageUtil;
import stubs.server.OfflineMapsApi;

/**
 * The offline maps, from the screen the drawer's entry opens (with the intent it builds) against
 * the files host of the stand-in backend: the catalogue, downloading (FileDownloaderService run as
 * Android runs an IntentService), deleting and moving maps, the storage location, the old tile
 * maps and the tiles drawn from a downloaded map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OfflineMapsTest {

    /**
     * near() compares these expected tile colours against pixels with a tolerance of 8 per
     * channel, not exactly.
     */
    private static final String WATER = "#9FC6E8";
    private static final String ROAD = "#D9822B";

    /**
     * app is set in setUp and used by the instance helpers sdCard and events. The static helpers
     * call AppDriver.app() themselves.
     */
    private Application app;

    /**
     * The rule runs around each test together with setUp and tearDown.
     */
    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Before
    public void setUp() throws Exception {
        app = AppDriver.app();
        // Wi-Fi with subtype 0 keeps the cellular warning out of the confirmation, whose exact
        // text the download test asserts.
        network(ConnectivityManager.TYPE_WIFI, 0);
        // Large free-space figures let downloads pass the space check. The cellular test registers
        // zeros here to bring up the storage dialog.
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        // The device's built-in shared storage: mounted and emulated, as on a phone.
        for (File dir : app.getExternalFilesDirs(null)) {
            // Mounted and emulated storage is not offered as a removable card. sdCard() turns
            // emulation off and removal on for the first folder.
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
            ShadowEnvironment.setExternalStorageEmulated(dir, true);
        }
    }

    @After
    public void tearDown() {
        OfflineMapsApi.withdrawAll(false);
    }

    @Test
    public void screenListsMapFilesOnTheDeviceAndTheCatalogue() throws Exception {
        // The copied file has an upper-case .MAP extension, one byte of content and no DAO record,
        // and it is still listed as the downloaded row "NA".
        File unknown = new File(app.getFilesDir(), "map/copied.MAP");
        unknown.getParentFile().mkdirs();
        Files.write(unknown.toPath(), new byte[] {1});

        Activity screen = open();

        // With the catalogue loaded, the loading spinner, the error text and the update notice are
        // all hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.pbLoading).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tverror).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.mapsUpdateInfoTv).getVisibility());
        // The list rows are flattened in order: a heading, the NA row, a heading, then the two
        // catalogue maps in catalogue order.
        assertEquals(List.of("Downloaded maps", "NA", "Maps available to download", "Wellington", "Christchurch"), texts(screen));
        JSONObject wellington = catalogueMap("Wellington");
        // The status line is built from the catalogue's own download_size and file_size values,
        // formatted by StorageUtil.
        assertEquals("Download Size: " + StorageUtil.getBytesFormated(wellington.getLong("download_size"))
                        + " | File Size: " + StorageUtil.getBytesFormated(wellington.getLong("file_size")),
                text(row(screen, "Wellington", false), R.id.tvDownloadStatus));
        Button download = screen.findViewById(R.id.btDownload);
        // Nothing is selected yet, so the Download button starts disabled.
        assertFalse(download.isEnabled());
    }

    @Test
    public void catalogueThatCannotBeLoadedShowsTheErrorText() throws Exception {
        // With the backend stopped before opening, the catalogue request fails.
        AppDriver.stopBackend();

        Activity screen = open();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.tverror).getVisibility());
        assertEquals(app.getString(R.string.layout_maps_load_failed), text(screen.getWindow().getDecorView(), R.id.tverror));
        assertEquals(View.GONE, screen.findViewById(R.id.pbLoading).getVisibility());
        // Only the downloaded section is listed; the available heading is missing.
        assertEquals(List.of("Downloaded maps", "No maps downloaded yet."), texts(screen));
    }

    @Test
    public void emptyCatalogueShowsTheEmptyText() throws Exception {
        // With an empty catalogue, the same empty message appears both in tverror and as a text
        // row under the available heading.
        OfflineMapsApi.withdrawAll(true);

        Activity screen = open();

        assertEquals(app.getString(R.string.offline_map_empty), text(screen.getWindow().getDecorView(), R.id.tverror));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tverror).getVisibility());
        assertEquals(List.of("Downloaded maps", "No maps downloaded yet.", "Maps available to download",
                app.getString(R.string.offline_map_empty)), texts(screen));
    }

    @Test
    public void selectedMapsAreDownloadedUnpackedRecordedAndListed() throws Exception {
        Activity screen = open();
        // Each click selects a row. The download and file sizes of the two maps are summed to
        // check the button and the dialog.
        row(screen, "Wellington", false).performClick();
        row(screen, "Christchurch", false).performClick();
        long downloadSize = catalogueMap("Wellington").getLong("download_size") + catalogueMap("Christchurch").getLong("download_size");
        long fileSize = catalogueMap("Wellington").getLong("file_size") + catalogueMap("Christchurch").getLong("file_size");
        Button download = screen.findViewById(R.id.btDownload);
        assertTrue(download.isEnabled());
        // The label is built as count plus formatted total, e.g. two maps give "Download 2 - "
        // followed by their summed download size.
        assertEquals("Download 2 - " + Formatter.formatFileSize(screen, downloadSize), download.getText().toString());

        download.performClick();
        AlertDialog confirm = dialog();
        // On Wi-Fi the message is the confirmation with the total download size, then the storage
        // size in parentheses, a newline and the question, with no connection prefix.
        assertEquals(String.format(app.getString(R.string.download_confirmation), Formatter.formatFileSize(screen, downloadSize))
                + " (" + String.format(app.getString(R.string.download_storage_size), Formatter.formatFileSize(screen, fileSize))
                + ")\n" + app.getString(R.string.are_you_sure), message(confirm));
        AppDriver.pressDialogButton(confirm, DialogInterface.BUTTON_POSITIVE);
        // The service must run after the confirmation, because that is what queues its intent.
        runDownloadService();

        File folder = new File(app.getFilesDir(), "map");
        // Each unpacked map is exactly its catalogue file_size. The folder then holds exactly two
        // entries, so nothing besides the two maps remains in it.
        assertEquals(catalogueMap("Wellington").getLong("file_size"), new File(folder, "nz-wellington.map").length());
        assertEquals(catalogueMap("Christchurch").getLong("file_size"), new File(folder, "nz-christchurch.map").length());
        assertEquals(2, folder.list().length);
        // The latest dialog is the unzip progress, left at the second map with "(2/2)", progress
        // 100 and dismissed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.unzip) + ": Christchurch (2/2)", shadowOf(progress).getMessage().toString());
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        List<String> texts = texts(screen);
        // Downloaded maps stay listed after the available heading. The downloaded section's three
        // texts are checked as a set, because their order is not fixed.
        assertEquals(List.of("Wellington", "Christchurch"), texts.subList(texts.indexOf("Maps available to download") + 1, texts.size()));
        assertTrue(texts.subList(0, 3).containsAll(List.of("Downloaded maps", "Wellington", "Christchurch")));
        // The DAO records Wellington with map id 1, and Christchurch under its own name.
        assertEquals(1, new MapsforgeOfflineMapDAO(app).getMapByFileName("nz-wellington.map").getMapId());
        assertEquals("Christchurch", new MapsforgeOfflineMapDAO(app).getMapByFileName("nz-christchurch.map").getMapName());
        // One downloaded event is recorded per map, in download order.
        assertEquals(List.of("Wellington", "Christchurch"), events("offline_map_downloaded"));
        // After the download the selection is cleared, so the button is disabled and reads just
        // "Download".
        assertFalse(download.isEnabled());
        assertEquals("Download", download.getText().toString());
    }

    @Test
    public void onCellularWithLittleSpaceTheUserIsWarnedAndMayDownloadAnyway() throws Exception {
        // An LTE link and zero free space each add their own dialog.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        ShadowStatFs.registerStats(app.getFilesDir(), 0, 0, 0);
        Activity screen = open();
        row(screen, "Wellington", false).performClick();

        screen.findViewById(R.id.btDownload).performClick();
        AlertDialog confirm = dialog();
        // The cellular warning starts the first message. Confirming it opens a second dialog
        // object about storage, and confirming that one proceeds anyway.
        assertTrue(message(confirm).startsWith(app.getString(R.string.download_connection_info)));
        AppDriver.pressDialogButton(confirm, DialogInterface.BUTTON_POSITIVE);
        AlertDialog space = dialog();
        assertNotSame(confirm, space);
        assertEquals(app.getString(R.string.download_storage), message(space));
        AppDriver.pressDialogButton(space, DialogInterface.BUTTON_POSITIVE);
        runDownloadService();

        // The map is written despite the zero free space that was registered.
        assertTrue(new File(app.getFilesDir(), "map/nz-wellington.map").isFile());
    }

    @Test
    public void downloadThatFailsShowsTheFailure() throws Exception {
        Activity screen = open();
        row(screen, "Wellington", false).performClick();
        screen.findViewById(R.id.btDownload).performClick();
        AppDriver.pressDialogButton(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The backend stops after confirming but before the service runs, so the request fails
        // inside the service.
        AppDriver.stopBackend();

        runDownloadService();

        // The failure leaves a toast, no map file and no DAO record.
        assertEquals(app.getString(R.string.dowload_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(app.getFilesDir(), "map/nz-wellington.map").exists());
        assertNull(new MapsforgeOfflineMapDAO(app).getMapByFileName("nz-wellington.map"));
    }

    @Test
    public void downloadedMapIsDeleted() throws Exception {
        Activity screen = open();
        download(screen, "Wellington");

        // A downloaded row is the one whose ivCheck is visible. Tapping that icon asks to delete
        // the named map.
        row(screen, "Wellington", true).findViewById(R.id.ivCheck).performClick();
        AlertDialog confirm = dialog();
        assertEquals(String.format(app.getString(R.string.offline_map_delete_confirmation), "Wellington"), message(confirm));
        AppDriver.pressDialogButton(confirm, DialogInterface.BUTTON_POSITIVE);

        assertFalse(new File(app.getFilesDir(), "map/nz-wellington.map").exists());
        assertNull(new MapsforgeOfflineMapDAO(app).getMapByFileName("nz-wellington.map"));
        // The toast appends the map name to the deleted text, and one deleted event is recorded.
        assertEquals(app.getString(R.string.maps_deleted) + " Wellington", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Wellington"), events("offline_map_deleted"));
        // With its only map deleted, the downloaded section falls back to the empty text.
        assertEquals(List.of("Downloaded maps", "No maps downloaded yet."), texts(screen).subList(0, 2));
    }

    @Test
    public void downloadedMapIsMovedToTheSdCard() throws Exception {
        // The card must be set up before opening, so the screen sees a removable card from the
        // start.
        File sdCard = sdCard();
        Activity screen = open();
        download(screen, "Wellington");
        View row = row(screen, "Wellington", true);
        // The status begins with the device label because the download went to the files folder.
        assertTrue(text(row, R.id.tvDownloadStatus).startsWith(app.getString(R.string.storage_device)));

        row.findViewById(R.id.ivMove).performClick();
        AlertDialog choice = dialog();
        // Item 1 of the choice is the SD card, as the storage-location test checks. Clicking it
        // with a null view selects position 1.
        choice.getListView().performItemClick(null, 1, 1);
        AppDriver.pressDialogButton(choice, DialogInterface.BUTTON_POSITIVE);

        // The map is moved, not copied: it exists on the card and is gone from the files folder.
        assertTrue(new File(sdCard, "map/nz-wellington.map").isFile());
        assertFalse(new File(app.getFilesDir(), "map/nz-wellington.map").exists());
        assertEquals(app.getString(R.string.map_move_success), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Downloaded maps", "Wellington"), texts(screen).subList(0, 2));
    }

    @Test
    public void storageLocationChosenFromTheMenuReceivesTheDownloads() throws Exception {
        File sdCard = sdCard();
        Activity screen = open();
        // The default location is the app's files folder path.
        assertEquals(app.getFilesDir().getPath(), AppSettings.getCurrentMapsStorageLocation(app));

        AlertDialog choice = storageChoice(screen);
        assertTrue(choice.getListView().getAdapter().getItem(1).toString().startsWith(app.getString(R.string.storage_sd_card)));
        choice.getListView().performItemClick(null, 1, 1);
        AppDriver.pressDialogButton(choice, DialogInterface.BUTTON_POSITIVE);
        // Once confirmed, the setting holds the card's path, and the next download lands there
        // instead of the files folder.
        assertEquals(sdCard.getPath(), AppSettings.getCurrentMapsStorageLocation(app));
        download(screen, "Wellington");

        assertTrue(new File(sdCard, "map/nz-wellington.map").isFile());
        assertFalse(new File(app.getFilesDir(), "map/nz-wellington.map").exists());
        assertEquals(List.of("Downloaded maps", "Wellington"), texts(screen).subList(0, 2));
    }

    @Test
    public void storageChoiceConfirmedUntouchedWhileTheChosenSdCardIsOutKeepsTheLocation() throws Exception {
        File sdCard = sdCard();
        AlertDialog choice = storageChoice(open());
        choice.getListView().performItemClick(null, 1, 1);
        AppDriver.pressDialogButton(choice, DialogInterface.BUTTON_POSITIVE);
        // The card is removed after it was saved as the location, and a new screen is then opened.
        ShadowEnvironment.setExternalStorageState(sdCard, Environment.MEDIA_REMOVED);

        Activity screen = open();
        choice = storageChoice(screen);
        // With the card out, only one entry is offered. Confirming without a selection closes the
        // dialog, leaves the screen open and keeps the saved card path.
        assertEquals(1, choice.getListView().getCount());
        AppDriver.pressDialogButton(choice, DialogInterface.BUTTON_POSITIVE);

        assertFalse(choice.isShowing());
        assertFalse(screen.isFinishing());
        assertEquals(sdCard.getPath(), AppSettings.getCurrentMapsStorageLocation(app));
    }

    @Test
    public void oldTileMapsAreNotedServedAndDeletedAll() throws Exception {
        // An old-style tile package region is recorded in OfflineMapDAO. A four-byte tile is
        // written under getDataDir at the path zoom/x/y.png.
        TilePackage region = new TilePackage();
        region.setCountryId(1);
        region.setCountryName("New Zealand");
        region.setRegionId(3);
        region.setRegion("Wellington");
        new OfflineMapDAO(app).insertOrUpdate(region);
        File tileFile = new File(OfflineTileProvider.getDataDir(app), "12/4036/2616.png");
        tileFile.getParentFile().mkdirs();
        Files.write(tileFile.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});

        Activity screen = open();
        // The recorded region makes the screen show the update notice.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mapsUpdateInfoTv).getVisibility());
        // With only a tile package recorded, the provider returned is an OfflineTileProvider.
        // After a vector download the same call returns a MapsForgeTileProvider.
        TileProvider tiles = OfflineMapManager.getOfflineTileProvider(app);
        assertTrue(tiles instanceof OfflineTileProvider);
        // getTile(4036, 2616, 12) reads the file written above, all 4 bytes of it. The
        // neighbouring y 2617 has no file and gives NO_TILE.
        assertEquals(4, tiles.getTile(4036, 2616, 12).data.length);
        assertEquals(TileProvider.NO_TILE, tiles.getTile(4036, 2617, 12));

        Button deleteAll = screen.findViewById(R.id.btDeleteMaps);
        assertEquals(View.VISIBLE, deleteAll.getVisibility());
        deleteAll.performClick();
        AlertDialog confirm = dialog();
        assertEquals(app.getString(R.string.offline_maps_delete_confirmation), message(confirm));
        AppDriver.pressDialogButton(confirm, DialogInterface.BUTTON_POSITIVE);

        // Deleting all removes the offline_maps folder under the files folder and every DAO
        // record, then shows the deleted toast.
        assertFalse(new File(app.getFilesDir(), "offline_maps").exists());
        assertFalse(OfflineMapDAO.hasDownloadedMaps(app));
        assertEquals(app.getString(R.string.maps_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tilesAreDrawnFromTheDownloadedMap() throws Exception {
        Activity screen = open();
        download(screen, "Wellington");

        TileProvider tiles = OfflineMapManager.getOfflineTileProvider(app);
        assertTrue(tiles instanceof MapsForgeTileProvider);
        // MercatorProjection turns longitude and latitude into tile x and y at zoom 14 for the
        // requests below.
        byte zoom = 14;
        Bitmap water = bitmap(tiles.getTile(MercatorProjection.longitudeToTileX(174.82, zoom), MercatorProjection.latitudeToTileY(-41.30, zoom), zoom));
        // The centre pixel of the tile at 174.82, -41.30 must match the water colour.
        assertTrue(near(WATER, water.getPixel(water.getWidth() / 2, water.getHeight() / 2)));
        Bitmap road = bitmap(tiles.getTile(MercatorProjection.longitudeToTileX(174.77, zoom), MercatorProjection.latitudeToTileY(-41.31, zoom), zoom));
        // Only the middle pixel row of the second tile is scanned. Road pixels there must number
        // at least one and fewer than an eighth of the width, e.g. 1 to 63 for a 512-pixel tile.
        int roadPixels = 0;
        for (int x = 0; x < road.getWidth(); x++) {
            roadPixels += near(ROAD, road.getPixel(x, road.getHeight() / 2)) ? 1 : 0;
        }
        assertTrue(roadPixels > 0 && roadPixels < road.getWidth() / 8);
    }

    // ---- helpers ----

    /** Opens the offline maps screen with the intent the drawer's entry builds. */
    private Activity open() throws Exception {
        // An explicit intent for the settings activity is passed to AppDriver.launch.
        return AppDriver.launch(new Intent(app, OfflineMapSettingsActivity.class));
    }

    /** The storage location choice the toolbar's settings item opens. */
    private static AlertDialog storageChoice(Activity screen) {
        Toolbar toolbar = screen.findViewById(R.id.tbToolbar);
        // The main looper is idled for 100 ms before the menu is used. performIdentifierAction
        // returns true only if the item was found and run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_settings, 0));
        return dialog();
    }

    /** Selects the maps, confirms the download and runs the download service. */
    private static void download(Activity screen, String... names) throws Exception {
        for (String name : names) {
            // Each named map is selected from the available rows, not the downloaded ones.
            row(screen, name, false).performClick();
        }
        screen.findViewById(R.id.btDownload).performClick();
        // Only one confirmation is pressed, so this helper relies on setUp's Wi-Fi and free space.
        AppDriver.pressDialogButton(dialog(), DialogInterface.BUTTON_POSITIVE);
        runDownloadService();
    }

    /** Hands the started FileDownloaderService its intent as Android does (onHandleIntent). */
    private static void runDownloadService() throws Exception {
        // The next started service must be FileDownloaderService, and its intent is reused
        // unchanged.
        Intent intent = shadowOf(AppDriver.app()).getNextStartedService();
        assertEquals(FileDownloaderService.class.getName(), intent.getComponent().getClassName());
        FileDownloaderService service = Robolectric.buildService(FileDownloaderService.class, intent).create().get();
        // onHandleIntent is not public, so it is called by reflection on the created service, as
        // the worker thread would call it.
        Method handle = FileDownloaderService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // onDestroy and idle() let the service's final messages and dialogs reach the screen
        // before the assertions.
        service.onDestroy();
        AppDriver.idle();
    }

    private static void network(int type, int subType) {
        ConnectivityManager connectivity = AppDriver.app().getSystemService(ConnectivityManager.class);
        // The active network is reported as connected, with the given type and subtype.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subType, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Makes the external storage (Robolectric gives the app one external files folder) a mounted,
     * removable SD card with free space; returns the app's folder on it.
     */
    private File sdCard() {
        // Only index 0 is changed. registerStats gives the card enough free space for a map.
        File folder = app.getExternalFilesDirs(null)[0];
        ShadowEnvironment.setExternalStorageRemovable(folder, true);
        ShadowEnvironment.setExternalStorageEmulated(folder, false);
        ShadowStatFs.registerStats(folder, 100000, 100000, 100000);
        return folder;
    }

    /** The rows of the screen's list, each built by its adapter as the list does. */
    private static List<View> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.lvTileSources);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built with a null convertView, so every call returns fresh views that
            // reflect the adapter's current state.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /** Per row: its heading, map name or text. */
    private static List<String> texts(Activity screen) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(screen)) {
            // Each row contributes its texts in this id order, and ids the row lacks are skipped.
            for (int id : new int[] {R.id.tvCategoryListGroupHeading, R.id.tvName, R.id.tvText}) {
                if (row.findViewById(id) != null) {
                    texts.add(text(row, id));
                }
            }
        }
        return texts;
    }

    /** The row of the named map among the downloaded (with delete icon) or the available ones. */
    private static View row(Activity screen, String name, boolean downloaded) {
        for (View row : rows(screen)) {
            // A row matches when its name is equal and ivCheck's visibility agrees with
            // downloaded. Every row with tvName is expected to have ivCheck.
            if (row.findViewById(R.id.tvName) != null && text(row, R.id.tvName).equals(name)
                    && (row.findViewById(R.id.ivCheck).getVisibility() == View.VISIBLE) == downloaded) {
                return row;
            }
        }
        // The failure message lists the row texts to show what was there instead.
        throw new AssertionError(name + " not listed; rows: " + texts(screen));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // The latest dialog must be showing, and it fails with ClassCastException if it is not an
        // AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        // The text is read from the dialog's standard message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The map of the stand-in's catalogue with that name. */
    private static JSONObject catalogueMap(String name) throws Exception {
        // The catalogue is fetched directly from the backend host, and only the first country's
        // maps are searched.
        try (InputStream in = new URL(System.getProperty(AppSettings.BACKEND_HOST_PROPERTY) + "/offline-maps/android_vector.json").openStream()) {
            JSONArray maps = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("countries").getJSONObject(0).getJSONArray("maps");
            for (int i = 0; i < maps.length(); i++) {
                if (maps.getJSONObject(i).getString("name").equals(name)) {
                    return maps.getJSONObject(i);
                }
            }
        }
        // Reached only when no map in that list has the name.
        throw new AssertionError(name + " not in the catalogue");
    }

    /** The map names of the recorded events of that kind. */
    private List<String> events(String what) {
        List<String> names = new ArrayList<>();
        // Only events still unsent are read, so this works before any sync. optString gives "" for
        // a missing what or map_name.
        for (UserInput input : new UserInputDAO(app).getUnsentUserInputs()) {
            if (input.getContent().optString("what").equals(what)) {
                names.add(input.getContent().optString("map_name"));
            }
        }
        return names;
    }

    private static Bitmap bitmap(Tile tile) {
        // A NO_TILE result is rejected first, and a null decode means the data was not an image.
        assertNotSame(TileProvider.NO_TILE, tile);
        Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        assertNotNull(bitmap);
        return bitmap;
    }

    /** Whether the pixel has the colour, give or take what a 16-bit tile bitmap keeps of it. */
    private static boolean near(String colour, int pixel) {
        // Each channel is compared separately, e.g. an expected channel of 100 accepts 92 to 108.
        int expected = Color.parseColor(colour);
        return Math.abs(Color.red(expected) - Color.red(pixel)) <= 8 && Math.abs(Color.green(expected) - Color.green(pixel)) <= 8
                && Math.abs(Color.blue(expected) - Color.blue(pixel)) <= 8;
    }
}
