/*
 * Finds Mapsforge .map files in a map folder on every storage location StorageUtil lists. Each
 * file is wrapped in a MapFile, which looks up the map's name and id by file name in the offline
 * map table. getMapFiles caches the array per provider instance, and the static helpers build the
 * folder path and do the scanning. The folder path uses only the currently chosen storage
 * location, while the search covers all locations.
 */
package nz.co.zenteto.map.offline;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.zenteto.GeoZoneApplication;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.storage.StorageInfo;
import nz.co.zenteto.util.storage.StorageUtil;

public class MapFilesProvider {

    public static String MAP_FOLDER = "/map";

    /**
     * Creates the folder if it is absent, so callers get a path they can write into.
     */
    public static String getStoragePathToMapsFolder(final Context context) {
        String path = AppSettings.getCurrentMapsStorageLocation(context) + MAP_FOLDER;
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    private MapFile[] mapFiles;

    public boolean hasMapFiles() {
        // Uses the cache when it is non-empty, so this call may rescan storage.
        return (getMapFiles(false).length) > 0;
    }

    public MapFile[] getMapFiles(boolean update) {
        // An empty cache counts as stale, so when no files exist every call rescans all storage
        // locations.
        if (update || mapFiles == null || mapFiles.length == 0) {
            Set<File> mapFilesSet = findMapFilesInAllAvailableStorageLocations();

            MapFile[] result = new MapFile[mapFilesSet.size()];

            int i = 0;
            for (File file : mapFilesSet) {
                result[i] = new MapFile(file);
                i++;
            }

            if (result.length == 0) {
                Log.d("Mapsforgetileprovider", "No Mapsforge files found");
            } else {
                Log.d("Mapsforgetieprovider", "Loaded " + result.length + " map files");
            }

            mapFiles = result;
        }
        return mapFiles;
    }

    private static Set<File> findMapFilesInAllAvailableStorageLocations() {
        // A set, so the same path found twice is kept only once.
        Set<File> result = new HashSet<>();
        List<StorageInfo> storageInfoList = StorageUtil.getStorageList();
        for (int i = 0; i < storageInfoList.size(); i++) {
            File mapFilesDir = new File(storageInfoList.get(i).getPath() + MAP_FOLDER + File.separator);
            if (mapFilesDir.exists()) {
                result.addAll(scan(mapFilesDir));
            }
        }
        return result;
    }

    private static Collection<? extends File> scan(File parent) {
        List<File> result = new ArrayList<>();
        File[] files = parent.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Matches on the suffix only and ignores case, so .MAP also counts; subfolders are
                // not searched.
                return pathname.getName().toLowerCase().endsWith(".map");
            }
        });
        // listFiles returns null when the folder can't be read, which is treated as no files.
        if (files != null) Collections.addAll(result, files);
        return result;
    }

    public static class MapFile {
        private File file;
        private int mapId;
        protected String mapName;

        public MapFile(File file) {
            this.file = file;

            MapsforgeMapSource map = new MapsforgeOfflineMapDAO(GeoZoneApplication.getAppContext())
                    .getMapByFileName(file.getName());

            // A file with no matching row in the table gets the name NA and id 0.
            if (map == null) {
                mapName = "NA";
                mapId = 0;
            } else {
                mapName = map.getMapName();
                mapId = map.getMapId();
            }

        }

        public MapFile() { }

        public Date getLastModified() {
            return new Date(file.lastModified());
        }

        public String getFileName() {
            return file.getName();
        }

        /**
         * Checks that the file exists on each call, since it may have been deleted after the scan.
         */
        public File getFile() throws FileNotFoundException {
            if (!file.exists()) throw new FileNotFoundException();
            return file;
        }

        public String getMapName() {
            return mapName;
        }

        public StorageInfo getStorageInfo() {
            return StorageUtil.getStorageInfo(file);
        }
    }
}
