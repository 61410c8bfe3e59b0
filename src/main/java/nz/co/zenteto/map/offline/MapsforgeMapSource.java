/*
 * Describes one downloadable Mapsforge map: catalogue fields read from JSON, plus where and when
 * it was stored on the device. It passes between components as a Parcelable, for example inside
 * download details. MapsforgeOfflineMapDAO persists only part of it: the id, name and file name.
 * The stored path and file name combine to give the file on disk.
 */
package nz.co.zenteto.map.offline;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import nz.co.zenteto.util.CountryUtil;
import nz.co.zenteto.util.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MapsforgeMapSource implements Parcelable {

    private int mapId;
    private String mapName;
    private double fileSize;
    private double downloadSize;
    private String url;
    private Date lastUpdated;
    private String countryCode;
    private String countryName;
    private Date lastDownloaded;
    private String storagePath;
    private String fileName;

    /**
     * Reads the map fields from jsonObject and only the country code from country; countryName,
     * lastDownloaded, storagePath and fileName stay null.
     */
    public MapsforgeMapSource(JSONObject jsonObject, JSONObject country) throws JSONException {
        mapId = JSONHelper.getIntSafe(jsonObject, "map_id");
        fileSize = JSONHelper.getDoubleSafe(jsonObject, "file_size");
        downloadSize = JSONHelper.getDoubleSafe(jsonObject, "download_size");
        url = JSONHelper.getStringSafe(jsonObject, "url");
        lastUpdated = JSONHelper.getDateTimeWithTimeZoneSafe(jsonObject, "updated_at");
        mapName = JSONHelper.getStringSafe(jsonObject, "name");
        countryCode = JSONHelper.getStringSafe(country, "country_code");
    }

    public String getLastDownloadedFormatted() {
        if (lastDownloaded == null) return "";
        // Formats as day-month-year with dashes in the default locale, or returns empty text when
        // the map was never downloaded.
        return new SimpleDateFormat("dd-MM-yyyy").format(lastDownloaded);
    }

    /**
     * True only when both dates are known and the download is strictly older than updateDate;
     * equal times mean no update.
     */
    public boolean isUpdateAvailable(Date updateDate) {
        if (lastDownloaded == null || updateDate == null) return false;
        return lastDownloaded.before(updateDate);
    }

    public int getMapId() {
        return this.mapId;
    }

    public void setMapId(int mapId) {
        this.mapId = mapId;
    }

    public double getFileSize() {
        return fileSize;
    }

    public void setFileSize(double fileSize) {
        this.fileSize = fileSize;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Derived from the code on every call; the countryName field is not used here.
     */
    public String getCountryName() {
        return CountryUtil.getCountryNameByCode(getCountryCode());
    }

    public Date getLastDownloaded() {
        return lastDownloaded;
    }

    public void setLastDownloaded(Date lastDownloaded) {
        this.lastDownloaded = lastDownloaded;
    }

    public String getMapName() {
        return mapName;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public String getStoragePath() { return storagePath; }

    public void setStoragePath(String storagePath) { this.storagePath = storagePath; }

    public double getDownloadSize() { return downloadSize; }

    public void setDownloadSize(double downloadSize) { this.downloadSize = downloadSize; }

    public String getFileName() { return fileName; }

    public void setFileName(String fileName) { this.fileName = fileName; }

    /**
     * Used by the DAO, which then fills only the id, name and file name through setters.
     */
    public MapsforgeMapSource() { }

    /**
     * Joins the folder and file name with the platform separator; for example, storage path /x/map
     * and file a.map give /x/map/a.map.
     */
    public String getFullFilePath() { return getStoragePath() + File.separator + getFileName(); }

    public File getMapFile() { return new File(this.getFullFilePath()); }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mapId);
        dest.writeString(this.mapName);
        dest.writeDouble(this.fileSize);
        dest.writeDouble(this.downloadSize);
        dest.writeString(this.url);
        // Null dates are written as -1 and read back as null, so a Date of exactly -1 ms would
        // also come back as null.
        dest.writeLong(this.lastUpdated != null ? this.lastUpdated.getTime() : -1);
        dest.writeString(this.countryCode);
        dest.writeString(this.countryName);
        dest.writeLong(this.lastDownloaded != null ? this.lastDownloaded.getTime() : -1);
        dest.writeString(this.storagePath);
        dest.writeString(this.fileName);
    }

    protected MapsforgeMapSource(Parcel in) {
        this.mapId = in.readInt();
        this.mapName = in.readString();
        this.fileSize = in.readDouble();
        this.downloadSize = in.readDouble();
        this.url = in.readString();
        long tmpLastUpdated = in.readLong();
        this.lastUpdated = tmpLastUpdated == -1 ? null : new Date(tmpLastUpdated);
        this.countryCode = in.readString();
        this.countryName = in.readString();
        long tmpLastDownloaded = in.readLong();
        this.lastDownloaded = tmpLastDownloaded == -1 ? null : new Date(tmpLastDownloaded);
        this.storagePath = in.readString();
        this.fileName = in.readString();
    }

    /**
     * Required by the Parcelable contract so that Android can rebuild instances, and arrays of
     * them, from a Parcel.
     */
    public static final Creator<MapsforgeMapSource> CREATOR = new Creator<MapsforgeMapSource>() {
        @Override
        public MapsforgeMapSource createFromParcel(Parcel source) {
            return new MapsforgeMapSource(source);
        }

        @Override
        public MapsforgeMapSource[] newArray(int size) {
            return new MapsforgeMapSource[size];
        }
    };
}
