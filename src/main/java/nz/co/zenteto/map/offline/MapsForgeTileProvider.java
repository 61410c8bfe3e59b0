/*
 * Renders offline tiles for a Google Maps tile overlay from every Mapsforge .map file found on
 * storage. The constructor opens each file into one combined data store and builds a
 * DatabaseRenderer with an in-memory tile cache and a label store. It also starts loading the
 * bundled render theme on a background thread. getTile then renders one tile at a time through
 * that renderer and returns it as PNG bytes. AndroidGraphicFactory must be created before
 * construction.
 */
package nz.co.zenteto.map.offline;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

import nz.co.zenteto.GeoZoneApplication;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.AndroidTileBitmap;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.labels.TileBasedLabelStore;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

/**
 * A TileProvider that returns Mapsforge Map Tiles
 */

public class MapsForgeTileProvider implements TileProvider {

    private DisplayModel model;
    private MultiMapDataStore mapDatabase;
    private DatabaseRenderer renderer;
    private RenderThemeFuture theme;

    public MapsForgeTileProvider() {
        model = new DisplayModel();
        theme = null;

        // RETURN_ALL merges the data from all files that cover a tile, instead of choosing one of
        // them.
        mapDatabase = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);

        // Passing true forces a fresh scan, so files added since any earlier scan are included.
        MapFilesProvider.MapFile[] result = (new MapFilesProvider()).getMapFiles(true);
        for (int i = 0; i < result.length; i++) {
            try {
                // A file that has vanished or won't open as a map is skipped, so the provider can
                // end up with no data at all.
                mapDatabase.addMapDataStore(new MapFile(result[i].getFile()), false, false);
            } catch (FileNotFoundException | MapFileException e) {
            }
        }

        if (AndroidGraphicFactory.INSTANCE == null) {
            throw new RuntimeException(
                    "Need to initialize the AndroidGraphicFactory.INSTANCE via " +
                            "AndroidGraphicFactory.createInstance(context);");
        }
        // Cache capacity in tiles, sized by Mapsforge from the screen and tile size with an
        // overdraw factor of 1.2 and a full-screen ratio; the label store uses the same capacity.
        int tileCache = AndroidUtil.getMinimumCacheSize(GeoZoneApplication.getAppContext(), model.getTileSize(), 1.2, 1.0f);

        renderer = new DatabaseRenderer(mapDatabase,
                AndroidGraphicFactory.INSTANCE,
                new InMemoryTileCache(tileCache),
                new TileBasedLabelStore(tileCache),
                true,
                true,
                null);

        AssetsRenderTheme theme = null;
        try {
            theme = new AssetsRenderTheme(GeoZoneApplication.getAppContext(), "renderthemes/", "rendertheme-default.xml");
        } catch (Exception e) {
        }

        // The future runs on its own thread so that parsing the theme does not block construction;
        // rendering reads the theme through this future.
        this.theme = new RenderThemeFuture(AndroidGraphicFactory.INSTANCE, theme, model);
        new Thread(this.theme).start();
    }

    @Override
    public synchronized Tile getTile(int xTile, int yTile, int zoom) {
        // Zoom is narrowed to a byte, the type Mapsforge tiles use.
        org.mapsforge.core.model.Tile tile = new org.mapsforge.core.model.Tile(xTile, yTile, (byte) zoom, model.getTileSize());

        Bitmap tileBitmap = Bitmap.createBitmap(model.getTileSize(), model.getTileSize(), Bitmap.Config.RGB_565);
        try {
            // A text scale of 0.7 shrinks labels; the two false flags ask for an opaque tile with
            // full content rather than labels only.
            RendererJob mapGeneratorJob = new RendererJob(tile, mapDatabase, theme, model, 0.7f, false, false);
            AndroidTileBitmap bitmap = (AndroidTileBitmap) renderer.executeJob(mapGeneratorJob);
            if (bitmap != null) {
                tileBitmap = AndroidGraphicFactory.getBitmap(bitmap);
                ByteArrayOutputStream outputStream = null;
                try {
                    outputStream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 has no effect.
                    tileBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    return new Tile(tileBitmap.getWidth(), tileBitmap.getHeight(), outputStream.toByteArray());
                } catch (Exception e) {
                    // log the error
                    Log.v("MapsForgeTileProvider", e.getMessage());
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Throwable e) {
                            /*
                             * do nothing
                             */
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d("MapsforgeTileProfider", "###################### Mapsforge tile generation failed", e);
            tileBitmap.eraseColor(Color.YELLOW);
        }
        // NO_TILE tells Google Maps there is no tile here; it is returned when the renderer gives
        // null or rendering throws.
        return NO_TILE;
    }
}
