/*
 * Describes one downloadable tile region: catalogue data (name, size, URL, server update time,
 * ids), its country, zoom settings and the local save time. It is filled from catalogue JSON,
 * completed by OfflineMapSource and OfflineMapDAO, and compared by isUpdateAvailable. It can also
 * be passed between Android components as a Parcelable, though only part of its state survives
 * that.
 */
package nz.co.zenteto.map.offline.tilemaps;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

import nz.co.zenteto.util.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class TilePackage implements Parcelable {

    private String region;
    private double fileSize;
    private String url;
    /**
     * Time the region was last saved locally, copied from the offline_map table; stays null when
     * no stored row was found.
     */
    private Date lastUpdated;
    private int countryId;
    private String countryName;
    private int regionId;
    private int recommendedMaxZoom;
    private int fullCoverageZoom;

    /**
     * Server update time from the catalogue's updated_at, compared with lastUpdated to detect a
     * newer package.
     */
    private Date packageLastUpdated;

    public TilePackage() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; neither date is parceled, so
     * both come back null.
     */
    public TilePackage(Parcel in) {
        this.region = in.readString();
        this.fileSize = in.readDouble();
        this.url = in.readString();
        this.countryId = in.readInt();
        this.countryName =  in.readString();
        this.regionId =  in.readInt();
        this.recommendedMaxZoom =  in.readInt();
        this.fullCoverageZoom =  in.readInt();
    }

    /**
     * Country fields and zoom values are not in the region JSON; OfflineMapSource sets them
     * afterwards.
     */
    public TilePackage(JSONObject source) throws JSONException {
        this.region= JSONHelper.getStringSafe(source, "name");
        this.fileSize = JSONHelper.getDoubleSafe(source, "size");
        this.url = JSONHelper.getStringSafe(source, "url");
        this.packageLastUpdated = JSONHelper.getDateTimeWithTimeZoneSafe(source, "updated_at");
        this.regionId = JSONHelper.getIntSafe(source, "id");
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

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public String getLastUpdatedFormatted() {

        if (this.lastUpdated == null) {
            return "";
        }

        // Two-digit day, two-digit month and four-digit year joined by dashes, in the device's
        // default time zone.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");

        return df.format(this.lastUpdated);
    }

    public boolean isUpdateAvailable() {

        if (this.lastUpdated != null && this.packageLastUpdated != null) {
            // Strictly earlier: a local save one hour before updated_at gives true, while equal
            // times give false.
            return this.lastUpdated.before(this.packageLastUpdated);
        }

        // A missing date on either side, including after a parcel round trip, reports no update.
        return false;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Any change to this order or set of fields must be mirrored in the Parcel constructor, or
        // the reads will be misaligned.
        parcel.writeString(this.region);
        parcel.writeDouble(this.fileSize);
        parcel.writeString(this.url);
        parcel.writeInt(this.countryId);
        parcel.writeString(this.countryName);
        parcel.writeInt(this.regionId);
        parcel.writeInt(this.recommendedMaxZoom);
        parcel.writeInt(this.fullCoverageZoom);
    }

    /**
     * Required by the Parcelable contract so the platform can rebuild single instances and typed
     * arrays.
     */
    public static final Creator<TilePackage> CREATOR =
            new Creator<TilePackage>() {
                public TilePackage createFromParcel(Parcel in) {
                    return new TilePackage(in);
                }

                public TilePackage[] newArray(int size) {
                    return new TilePackage[size];
                }
            };

    public static Creator<TilePackage> getCreator() {
        return CREATOR;
    }

    public int getRecommendedMaxZoom() {
        return recommendedMaxZoom;
    }

    public void setRecommendedMaxZoom(int recommendedMaxZoom) {
        this.recommendedMaxZoom = recommendedMaxZoom;
    }

    public int getFullCoverageZoom() {
        return fullCoverageZoom;
    }

    public void setFullCoverageZoom(int fullCoverageZoom) {
        this.fullCoverageZoom = fullCoverageZoom;
    }
}
