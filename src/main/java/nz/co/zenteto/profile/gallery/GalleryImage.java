/*
 * Represents one gallery photo of a place, parsed from a JSON object and passable as a Parcel so a
 * list can be handed to ImageGalleryActivity. Identity rests only on the id: equals and hashCode
 * ignore every other field. Two objects with the same id therefore count as the same image in
 * collections.
 */
package nz.co.zenteto.profile.gallery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import nz.co.zenteto.util.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryImage implements Parcelable {
    private long poiId;
    private long id;
    private String title;
    /**
     * Filled from the JSON "position" key; nothing in this class sorts by it.
     */
    private float order;
    private Date createdOn;
    private String url;

    public GalleryImage(JSONObject json) throws JSONException {
        setTitle(JSONHelper.getStringSafe(json, "title"));
        setId(JSONHelper.getLongSafe(json, "id"));
        setPoiId(JSONHelper.getLongSafe(json, "poi_id"));
        setCreatedOn(JSONHelper.getDateTimeSafe(json, "created_at"));
        setOrder(JSONHelper.getFloatSafe(json, "position"));
        setUrl(JSONHelper.getStringSafe(json, "url"));
    }

    public long getPoiId() {
        return poiId;
    }

    public void setPoiId(long poiId) {
        this.poiId = poiId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public float getOrder() {
        return order;
    }

    public void setOrder(float order) {
        this.order = order;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public String getUrl() {
        // The stored URL is a template, and every "WxH" in it is replaced with "800x600" on each
        // read. The field itself keeps the placeholder, so the Parcel receives the raw template.
        return url.replace("WxH", "800x600");
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain GalleryImage.
        if (o == null || getClass() != o.getClass()) return false;

        GalleryImage that = (GalleryImage) o;

        return id == that.id;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its high half into its low half, for example
        // id 0x100000002 gives 1 ^ 2 = 3. This matches the id-only equals.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.poiId);
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeFloat(this.order);
        // A null creation date is stored as -1 and turned back into null on read; the field order
        // here must match the Parcel constructor.
        dest.writeLong(this.createdOn != null ? this.createdOn.getTime() : -1);
        dest.writeString(this.url);
    }

    protected GalleryImage(Parcel in) {
        this.poiId = in.readLong();
        this.id = in.readLong();
        this.title = in.readString();
        this.order = in.readFloat();
        long tmpCreatedOn = in.readLong();
        this.createdOn = tmpCreatedOn == -1 ? null : new Date(tmpCreatedOn);
        this.url = in.readString();
    }

    public static final Parcelable.Creator<GalleryImage> CREATOR = new Parcelable.Creator<GalleryImage>() {
        @Override
        public GalleryImage createFromParcel(Parcel source) {
            return new GalleryImage(source);
        }

        @Override
        public GalleryImage[] newArray(int size) {
            return new GalleryImage[size];
        }
    };
}
