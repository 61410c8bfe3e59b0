package nz.co.zenteto.util.storage;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nz.co.zenteto.GeoZoneApplication;

/**
 * This class provides a set of helper functions to evaluate storage related states like the availability of external storage, the available and
 * total space of each volume (primary and secondary volumes).
 */
public class StorageUtil {

    /**
     * Informs if the storage at the given path is writable; only a read-only mount reports false.
     */
    public static boolean isExternalStorageWritable(final String storage_path) {
        // Defaults to writable; before Lollipop, or for states other than mounted or read-only,
        // this stays true.
        boolean writable = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Lollipop adds the feature to get state of individual volume
            String state = Environment.getExternalStorageState(new File(storage_path));
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                writable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                writable = false;
            }
        }

        return writable;
    }

    /**
     * Gets available remaining memory formatted as a human readable string on a given path
     */
    public static String getAvailableMemorySizeFormated(final String path) {
        return getBytesFormated(getAvailableMemorySize(path));
    }

    /**
     * Gets the available remaining memory in bytes on a given path
     */
    public static long getAvailableMemorySize(final String path) {
        long availableMemory = 0L;
        try {
            StatFs stat = new StatFs(path);
            // The Long variants exist from API 18; the older int getters are multiplied as longs
            // to avoid int overflow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                availableMemory = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            } else {
                availableMemory = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return availableMemory;
    }

    /**
     * Gets total memory formatted as a human readable string on a given path
     */
    public static String getTotalMemorySizeFormated(final String path) throws StorageException {
        return getBytesFormated(getTotalMemorySize(path));
    }

    /**
     * Gets total memory in bytes on a given path
     */
    public static long getTotalMemorySize(final String path) throws StorageException {
        // StatFs errors are not caught here and propagate as unchecked exceptions, not as
        // StorageException.
        StatFs stat = new StatFs(path);
        long totalMemory = 0L;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            totalMemory = stat.getBlockSizeLong() * stat.getBlockCountLong();
        } else {
            totalMemory = (long) stat.getBlockSize() * (long) stat.getBlockCount();
        }
        return totalMemory;
    }

    /**
     * Formating bytes as human readable string
     */
    public static String getBytesFormated(double bytes) {
        // Uses 1024-based units; e.g. 1536 gives exp 1, divisor 1024, and prints "1.50 KB".
        double unit = 1024;
        if (bytes < unit)
            return bytes + " B";
        // Inputs at or beyond 1024^7 would index past "E" and throw.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = String.valueOf(("KMGTPE").charAt(exp - 1));

        double divisor = Math.pow(unit, exp);
        return String.format("%.2f %sB", bytes / divisor, pre);
    }

    /**
     * Returns a list of var. StorageInfo (descriptor for an external storage volume - internal/external memory)
     *
     * @return list of storage volumes
     */
    public static List<StorageInfo> getStorageList() {

        // The primary entry comes first and is added even if getPrimaryStorage returns null.
        List<StorageInfo> list = new ArrayList<StorageInfo>();

        // add primary storage
        list.add(getPrimaryStorage());

        // add secondary storage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The returned array can hold null entries for volumes that are not currently
            // available.
            File[] filescDirs = GeoZoneApplication.getAppContext().getExternalFilesDirs(null);
            int sepStorageCount = 1;
            for (File dir : filescDirs) {
                if (dir != null) {
                    StorageInfo info = getStorageInfo(dir);
                    // Keeps removable volumes and non-emulated internal ones; emulated internal
                    // storage is skipped as already covered by the primary entry.
                    if (info != null && (info.isRemovable() || !info.isEmulated())) {
                        if (info.isRemovable()) {
                            info.setNumber(sepStorageCount++);
                        } else {
                            info.setNumber(-1);
                        }
                        list.add(info);
                    }
                }
            }
        }

        return list;
    }

    public static StorageInfo getPrimaryStorage() {
        // Uses the internal files dir, which getStorageInfo always treats as mounted and writable.
        final File primary = GeoZoneApplication.getAppContext().getFilesDir();
        return getStorageInfo(primary);
    }

    public static StorageInfo getStorageInfo(File dir) {
        boolean emulated = false;
        boolean removable = false;
        String state = "";
        // Paths under the app's internal files dir skip the Environment queries, which only
        // describe external storage.
        if (dir.getPath().startsWith(GeoZoneApplication.getAppContext().getFilesDir().getPath())) {
            state = Environment.MEDIA_MOUNTED;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            removable = Environment.isExternalStorageRemovable(dir);
            state = Environment.getExternalStorageState(dir);
            emulated = Environment.isExternalStorageEmulated(dir);
        } else {
            // Before Lollipop only the primary external storage can be queried, so every dir gets
            // that volume's state.
            state = Environment.getExternalStorageState();
            removable = Environment.isExternalStorageRemovable();
            emulated = Environment.isExternalStorageEmulated();
        }
        boolean mounted = false;
        boolean readonly = false;
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            mounted = true;
            readonly = false;
        } else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            mounted = true;
            readonly = true;
        }
        // Returns null for any unmounted state, so callers must check the result.
        if (mounted)
            return new StorageInfo(dir.getPath(), readonly, removable, emulated);
        else
            return null;
    }

}
