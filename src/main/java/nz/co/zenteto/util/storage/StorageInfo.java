/*
 * Describes one mounted storage volume by its path and its read-only, removable and emulated
 * flags, and builds a localized label for it. StorageUtil.getStorageInfo creates instances, and
 * getStorageList numbers the removable ones through setNumber. getDisplayName then combines the
 * type label, that number, a read-only mark and the free space read from the path at call time.
 */
package nz.co.zenteto.util.storage;

import android.content.res.Resources;

import nz.co.zenteto.GeoZoneApplication;
import nz.co.zenteto.R;

public class StorageInfo {

    private final String path;
    private final boolean readonly;
    private final boolean removable;
    private final boolean emulated;

    /**
     * Derived from the removable flag alone; being emulated does not affect it.
     */
    private final StorageType type;
    /**
     * getStorageList sets this to 1, 2, … for removable volumes and to -1 for others; the primary
     * storage keeps the default 0.
     */
    private int number;

    public enum StorageType {
        INTERNAL,
        REMOVABLE
    };

    public StorageInfo(final String path, final boolean readonly, final boolean removable, final boolean emulated) {

        this.path = path;
        this.readonly = readonly;
        this.removable = removable;
        this.emulated = emulated;
        this.type = removable ? StorageType.REMOVABLE : StorageType.INTERNAL;
    }

    public void setNumber(final int num) {
        this.number = num;
    }

    public StorageType getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public boolean isEmulated() {
        return emulated;
    }

    public boolean isRemovable() {
        return removable;
    }

    public String getTotalSpace() {
        try {
            return StorageUtil.getTotalMemorySizeFormated(path);
        } catch (StorageException e) {
            // Total-space failures become this fixed text instead of propagating the
            // StorageException.
            return "Could not get storage capacity information.";
        }
    }

    public String getAvaialableSpace() {
        // Gives "0.0 B" when StatFs rejects the path, because getAvailableMemorySize then returns
        // 0.
        return StorageUtil.getAvailableMemorySizeFormated(path);
    }

    public String getDisplayName() {
        Resources res = GeoZoneApplication.getAppContext().getResources();
        StringBuilder displayName = new StringBuilder();

        if (!removable) {
            displayName.append(res.getString(R.string.storage_device));
        } else {
            displayName.append(res.getString(R.string.storage_sd_card));
            // The first card has number 1 and gets no suffix; a second card gets the SD-card label
            // followed by " 2".
            if (number > 1)
                displayName.append(" ").append(number);
        }
        if (readonly)
            displayName.append(" (" + res.getString(R.string.read_only) + ")");

        // Free space is appended to every label, whatever the type or read-only state.
        displayName.append(" (" + res.getString(R.string.free) + " ").append(getAvaialableSpace()).append(")");

        return displayName.toString();
    }
}
