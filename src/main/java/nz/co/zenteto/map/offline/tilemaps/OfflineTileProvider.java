package nz.co.zenteto.map.offline.tilemaps;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Serves the raster tiles of the tile packages downloaded by earlier versions (the regions
 * recorded in offline_map). Their tiles were unpacked into one folder as {zoom}/{x}/{y}.png,
 * 256 pixels square, in the same x/y numbering the map asks for.
 */
public class OfflineTileProvider implements TileProvider {

    private static final int TILE_SIZE = 256;
    private static final String DATA_FOLDER = "offline_maps";

    private final File dataDir;

    public OfflineTileProvider(Context context) {
        // getDataDir also creates the folder, so it exists once a provider is built.
        dataDir = new File(getDataDir(context));
    }

    /**
     * The folder holding every unpacked tile package; deleting it removes all tile maps. Like
     * MapFilesProvider's maps folder it is created when missing, so it can always be deleted.
     */
    public static String getDataDir(Context context) {
        File dir = new File(context.getFilesDir(), DATA_FOLDER);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    /**
     * A tile no package covers, or one that cannot be read, gives NO_TILE.
     */
    @Override
    public Tile getTile(int x, int y, int zoom) {
        // Example: zoom 7, x 120, y 80 reads offline_maps/7/120/80.png.
        File tileFile = new File(dataDir, zoom + File.separator + x + File.separator + y + ".png");
        if (!tileFile.isFile()) {
            return NO_TILE;
        }

        // The whole file goes into one buffer sized by its length.
        byte[] data = new byte[(int) tileFile.length()];
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(tileFile);
            int offset = 0;
            int read;
            // read may return fewer bytes than asked, so it repeats until the buffer is full or
            // the stream ends.
            while (offset < data.length && (read = inputStream.read(data, offset, data.length - offset)) != -1) {
                offset += read;
            }
            // Each tile is declared 256 by 256 pixels, whatever the image holds.
            return new Tile(TILE_SIZE, TILE_SIZE, data);
        } catch (IOException e) {
            e.printStackTrace();
            return NO_TILE;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
