/*
 * Chooses the offline map source: downloaded tile maps take priority, and otherwise a Mapsforge
 * renderer over any .map files is used.
 */
package nz.co.zenteto.map.offline;

import android.content.Context;

import com.google.android.gms.maps.model.TileProvider;

import nz.co.zenteto.map.offline.tilemaps.OfflineMapDAO;
import nz.co.zenteto.map.offline.tilemaps.OfflineTileProvider;

public class OfflineMapManager {

    public static TileProvider getOfflineTileProvider(Context context) {
        if (OfflineMapDAO.hasDownloadedMaps(context)) {
            return new OfflineTileProvider(context);
        } else {
            return new MapsForgeTileProvider();
        }
    }

    /**
     * Checks the tile-map table first and scans storage for .map files only when that finds
     * nothing, since a scan touches every storage location.
     */
    public static boolean hasDownloadedOfflineMaps(final Context context) {
        if (hasDownloadedTileMaps(context)) return true;
        MapFilesProvider mapFilesProvider = new MapFilesProvider();
        return mapFilesProvider.hasMapFiles();
    }

    public static boolean hasDownloadedTileMaps(final Context context) {
        return OfflineMapDAO.hasDownloadedMaps(context);
    }

}
