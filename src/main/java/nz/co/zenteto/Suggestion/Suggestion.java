/*
 * Models a location-based suggestion that is built from a server JSON object, passed between
 * Android components as a Parcel, and checked for whether it should be shown now. Parcel(Parcel)
 * and writeToParcel must handle the same fields in the same order, with -1 marking a null date or
 * import action. isActive combines the cool-down window, the seen flag and the previous
 * suggestion, which is loaded by id through SuggestionDAO on first use and then cached.
 * isInDistanceOf checks the user's position against the outer radius, and isShowFromTime checks
 * the install delay.
 */
package nz.co.zenteto.Suggestion;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import nz.co.zenteto.R;
import nz.co.zenteto.util.JSONHelper;
import nz.co.zenteto.util.SharedConstants;
import nz.co.zenteto.util.SharedConstants.ImportAction;
import nz.co.zenteto.util.TimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Suggestion implements Parcelable {

    /**
     * Only this exact, case-sensitive type string makes isTypeWarning true and picks the red color
     * resource.
     */
    public static String SUGGESTION_TYPE_WARNING = "GeoZone::Warning";

    private long id;
    private long poiId;
    private String titleEN;
    private String titleZH;
    private String titleDE;
    private String titleFR;

    private double distance;
    private Date dateReceived;
    private String type;
    private String linkURL;
    private String imageURL;
    private String textColor;
    private int iconId;
    private boolean isSeen = false;
    private boolean showDistance;
    // stores the action
    private SharedConstants.ImportAction importAction;
    // amount of hours a suggestion should show again after it ran off it's dateActivated
    private float coolDownHours;

    /**
     * Zero means there is no previous suggestion; getPreviousSuggestion only queries the DAO when
     * this is non-zero.
     */
    private long previousSuggestionId;
    // stores the previous suggestion to the current one.
    // The current one will only become active,
    // while the previous one has not cooled down.
    private Suggestion previousSuggestion = null;
    private double longitude;
    private double latitude;
    private double outerRadius;
    private double innerRadius;
    private Date dateActivated;
    private Date expiresAt;
    private String detailsEn;
    private String detailsDe;
    private String detailsFr;
    private String detailsZh;
    // This determines, after how many hours a message can be shown to a user.
    // For example: If this is 1.5, the messages will be visible 1.5 hours after the user installed this app
    private float showDelay;

    public Suggestion() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; if one is added, moved or
     * removed on only one side, every later field is read from the wrong bytes.
     */
    protected Suggestion(Parcel in) {
        id = in.readLong();
        poiId = in.readLong();
        titleEN = in.readString();
        titleZH = in.readString();
        titleDE = in.readString();
        titleFR = in.readString();
        distance = in.readDouble();
        long tmpDateReceived = in.readLong();
        dateReceived = tmpDateReceived == -1 ? null : new Date(tmpDateReceived);
        imageURL = in.readString();
        textColor = in.readString();
        iconId = in.readInt();
        linkURL = in.readString();
        showDistance = in.readByte() != 0;
        int tmpImportAction = in.readInt();
        // The import action is stored as an ordinal, so reordering the ImportAction constants
        // changes what values already written to a parcel mean.
        importAction = tmpImportAction == -1 ? null : ImportAction.values()[tmpImportAction];
        coolDownHours = in.readFloat();
        previousSuggestionId = in.readLong();
        longitude = in.readDouble();
        latitude = in.readDouble();
        outerRadius = in.readDouble();
        innerRadius = in.readDouble();
        type = in.readString();
        isSeen = in.readByte() != 0;
        long tmpExpiresAt = in.readLong();
        expiresAt = tmpExpiresAt == -1 ? null : new Date(tmpExpiresAt);
        long tmpDateActivated = in.readLong();
        dateActivated = tmpDateActivated == -1 ? null : new Date(tmpDateActivated);
        detailsEn = in.readString();
        detailsDe = in.readString();
        detailsFr = in.readString();
        detailsZh = in.readString();
        showDelay = in.readFloat();
        // Reads the previous suggestion as a nested parcel, which runs this constructor again for
        // each link in the chain.
        previousSuggestion = in.readParcelable(Suggestion.class.getClassLoader());
    }

    /**
     * Keys guarded by has() are left at their default (0 or null) when absent; the rest go through
     * JSONHelper's safe getters. dateReceived is set to the current time, and isSeen and
     * dateActivated are not read from JSON, so merge is needed to keep them when a stored
     * suggestion is parsed again.
     */
    public Suggestion(JSONObject json) throws JSONException {
        id = JSONHelper.getLongSafe(json, "id");
        if (json.has("poi_id")) {
            poiId = JSONHelper.getLongSafe(json, "poi_id");
        }

        if (json.has("title_de")) {
            titleDE = JSONHelper.getStringSafe(json, "title_de");
        }

        if (json.has("title_en")) {
            titleEN = JSONHelper.getStringSafe(json, "title_en");
        }

        if (json.has("title_fr")) {
            titleFR = JSONHelper.getStringSafe(json, "title_fr");
        }

        if (json.has("title_zh")) {
            titleZH = JSONHelper.getStringSafe(json, "title_zh");
        }

        if (json.has("url")) {
            linkURL = JSONHelper.getStringSafe(json, "url");
        }
        type = JSONHelper.getStringSafe(json, "type");

        // Set current time as date received
        dateReceived = new Date();

        iconId = JSONHelper.getIntSafe(json, "menu_icon_id");
        imageURL = JSONHelper.getStringSafe(json, "image_url");
        textColor = JSONHelper.getStringSafe(json, "text_color");

        isSeen = false;

        showDistance = JSONHelper.getBooleanSafe(json, "show_distance");

        // Uses the private String overload, which maps "update" and "delete" case-insensitively
        // and treats any other value as NEW.
        setImportAction(JSONHelper.getStringSafe(json, "action"));

        coolDownHours = JSONHelper.getFloatSafe(json, "cooldown");

        previousSuggestionId = JSONHelper.getLongSafe(json, "previous_suggestion_id");

        outerRadius = JSONHelper.getDoubleSafe(json, "outer_radius");
        innerRadius = JSONHelper.getDoubleSafe(json, "inner_radius");

        expiresAt = JSONHelper.getUNIXDateTimeSafe(json, "expires_at");

        latitude = JSONHelper.getDoubleSafe(json, "latitude");
        longitude = JSONHelper.getDoubleSafe(json, "longitude");

        detailsEn = JSONHelper.getStringSafe(json, "description_en");
        detailsDe = JSONHelper.getStringSafe(json, "description_de");
        detailsFr = JSONHelper.getStringSafe(json, "description_fr");
        detailsZh = JSONHelper.getStringSafe(json, "description_zh");

        // Delay in hours after the install date, used by isShowFromTime; zero means show at once.
        showDelay = JSONHelper.getFloatSafe(json, "install_delay");
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitleEN(String titleEN) {
        this.titleEN = titleEN;
    }

    public void setTitleZH(String titleZH) {
        this.titleZH = titleZH;
    }

    public void setTitleDE(String titleDE) {
        this.titleDE = titleDE;
    }

    public void setTitleFR(String titleFR) {
        this.titleFR = titleFR;
    }

    public long getPoiId() {
        return poiId;
    }

    public void setPoiId(long poiId) {
        this.poiId = poiId;
    }

    /**
     * The title and details getters return an empty string in place of null, so callers can use
     * them without a null check.
     */
    public String getTitleEN() {
        return titleEN == null ? "" : titleEN;
    }

    public String getTitleZH() {
        return titleZH == null ? "" : titleZH;
    }

    public String getTitleDE() {
        return titleDE == null ? "" : titleDE;
    }

    public String getTitleFR() {
        return titleFR == null ? "" : titleFR;
    }

    public boolean isSeen() {
        return isSeen;
    }

    public void setSeen(boolean seen) {
        isSeen = seen;
    }

    public Date getDateReceived() {
        return dateReceived;
    }

    public void setDateReceived(Date dateReceived) {
        this.dateReceived = dateReceived;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLinkURL() {
        return linkURL;
    }

    public void setLinkURL(String linkURL) {
        this.linkURL = linkURL;
    }

    /**
     * Replaces every "<user_id>" placeholder in the link with the decimal id; for example
     * "a<user_id>b" with 42 becomes "a42b".
     */
    public String getLinkWithUserId(long userId) {
        return linkURL.replace("<user_id>", String.valueOf(userId));
    }

    /**
     * Identity is the id alone, so two suggestions with the same id but different content are
     * equal; this matches hashCode and lets list lookups find an updated copy.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Suggestion that = (Suggestion) o;

        return id == that.id;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by xoring its high and low 32 bits, the same mixing
        // Long.hashCode uses.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Keeps this object's server fields and takes only isSeen, dateReceived and dateActivated from
     * other, which the JSON constructor does not load from the server. A null other leaves this
     * unchanged.
     */
    public void merge(Suggestion other) {
        if (other == null)
            return;

        isSeen = other.isSeen();
        dateReceived = other.getDateReceived();
        dateActivated = other.getDateActivated();
    }

    public int getColorResource() {
        if (isTypeWarning()) {
            return R.color.action_red;
        } else {
            return R.color.action_blue;
        }
    }

    public boolean isTypeWarning() {
        return type != null && type.equals(Suggestion.SUGGESTION_TYPE_WARNING);
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public boolean isShowDistance() {
        return showDistance;
    }

    public void setShowDistance(boolean showDistance) {
        this.showDistance = showDistance;
    }

    /**
     * Private, so only the JSON constructor turns the raw action string into an enum; outside code
     * uses the ImportAction overload.
     */
    private void setImportAction(String importAction) {
        if (importAction.equalsIgnoreCase("update")) {
            this.importAction = ImportAction.UPDATE;
        } else if (importAction.equalsIgnoreCase("delete")) {
            this.importAction = ImportAction.DELETE;
        } else {
            this.importAction = ImportAction.NEW;
        }
    }

    /**
     * Cool-down length in milliseconds, converted from coolDownHours by TimeUtil; a zero result
     * drives both branches in isCooledDown and isActive.
     */
    public long getCoolDownTime() {
        return TimeUtil.milliseconds(coolDownHours, TimeUtil.TimeUnit.HOURS);
    }

    public ImportAction getImportAction() {
        return importAction;
    }

    public float getCoolDownHours() {
        return coolDownHours;
    }

    public void setCoolDownHours(float coolDownHours) {
        this.coolDownHours = coolDownHours;
    }

    public long getPreviousSuggestionId() {
        return previousSuggestionId;
    }

    public void setPreviousSuggestionId(long previousSuggestionId) {
        this.previousSuggestionId = previousSuggestionId;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getOuterRadius() {
        return outerRadius;
    }

    public void setOuterRadius(double outerRadius) {
        this.outerRadius = outerRadius;
    }

    public void setImportAction(ImportAction importAction) {
        this.importAction = importAction;
    }

    public double getInnerRadius() {
        return innerRadius;
    }

    public void setInnerRadius(double innerRadius) {
        this.innerRadius = innerRadius;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(Date expiresAt) {
        this.expiresAt = expiresAt;
    }

    public Date getDateActivated() {
        return dateActivated;
    }

    public void setDateActivated(Date dateActivated) {
        this.dateActivated = dateActivated;
    }

    /**
     * Suggestions without a cool-down are never treated as cooled down; isActive then relies on
     * the seen flag instead.
     */
    public boolean isCooledDown() {
        // Without a cool down time it never cools down
        if (getCoolDownTime() == 0)
            return false;

        // if it has never been activated, it counts as cooled down
        if (dateActivated == null)
            return true;

        Date now = new Date();
        // The comparison is strict: a suggestion with a 2 hour cool-down activated exactly 2 hours
        // ago is not yet cooled down, but one activated 3 hours ago is.
        long passedTimeSinceActivation = now.getTime() - dateActivated.getTime();
        return passedTimeSinceActivation > getCoolDownTime();
    }

    /**
     * Loads and caches the previous suggestion on first call. If the DAO yields null, the field
     * stays null and the next call queries it again.
     */
    public Suggestion getPreviousSuggestion(Context context) {
        if (this.previousSuggestion == null && this.previousSuggestionId != 0)
            this.previousSuggestion = new SuggestionDAO(context).getSuggestionById(this.previousSuggestionId);
        return previousSuggestion;
    }

    /**
     * Active when either there is no cool-down and it is unseen, or it has cooled down, and also
     * the previous suggestion is absent or not cooled down. Example: cool-down 0, unseen, previous
     * activated 1 hour ago with a 2 hour cool-down gives true; if the previous was activated 3
     * hours ago it gives false. The second getPreviousSuggestion call uses the cached value when
     * the first one found it.
     */
    public boolean isActive(Context context) {
        return ((getCoolDownTime() == 0 && !isSeen()) || isCooledDown()) &&
                (getPreviousSuggestion(context) == null || !getPreviousSuggestion(context).isCooledDown());
    }

    public void setPreviousSuggestion(Suggestion previousSuggestion) {
        this.previousSuggestion = previousSuggestion;
    }

    public String getDetailsEn() {
        return detailsEn == null ? "" : detailsEn;
    }

    public void setDetailsEn(String detailsEn) {
        this.detailsEn = detailsEn;
    }

    public String getDetailsDe() {
        return detailsDe == null ? "" : detailsDe;
    }

    public void setDetailsDe(String detailsDe) {
        this.detailsDe = detailsDe;
    }

    public String getDetailsFr() {
        return detailsFr == null ? "" : detailsFr;
    }

    public void setDetailsFr(String detailsFr) {
        this.detailsFr = detailsFr;
    }

    public String getDetailsZh() {
        return detailsZh == null ? "" : detailsZh;
    }

    public void setDetailsZh(String detailsZh) {
        this.detailsZh = detailsZh;
    }

    public float getShowDelay() {
        return showDelay;
    }

    public void setShowDelay(float showDelay) {
        this.showDelay = showDelay;
    }

    /**
     * A non-null provider name is set so that this location passes the provider check in
     * isInDistanceOf when used as the user location.
     */
    public Location getLocation() {
        Location location = new Location("Suggestion");
        location.setLatitude(getLatitude());
        location.setLongitude(getLongitude());
        return location;
    }

    /**
     * A user location with no provider is treated as unknown and never in range.
     */
    public boolean isInDistanceOf(Location userLocation, int userLocationAccuracy) {
        if (userLocation.getProvider() == null)
            return false;
        double suggestionLocationDistance = getLocation().distanceTo(userLocation);
        // Gap in metres between the user and the edge of the outer radius; it is negative inside
        // the circle.
        double calculatedDistance = suggestionLocationDistance - getOuterRadius();
        // With distance 250, outer radius 200 and accuracy 30 the gap is 50, so the result is
        // false; with accuracy 60 it is true. The <= 0 test only matters when the accuracy is
        // negative.
        return calculatedDistance <= userLocationAccuracy || calculatedDistance <= 0;
    }

    /**
     * installDate is in epoch milliseconds, the same scale as System.currentTimeMillis.
     */
    public boolean isShowFromTime(long installDate) {
        // if we don't have an install date yet, we dont show it
        if (installDate == 0)
            return false;
        // no delay = show asap
        if (showDelay == 0)
            return true;
        // show only once the delay after the install date has passed
        long showFrom = TimeUtil.milliseconds(showDelay, TimeUtil.TimeUnit.HOURS);
        // For example, with a 1.5 hour delay and an install at time T, the suggestion shows from T
        // plus 1.5 hours onward.
        long showTime = installDate + showFrom;
        return showTime <= System.currentTimeMillis();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the parcel layout that Suggestion(Parcel) reads back field
        // by field.
        dest.writeLong(id);
        dest.writeLong(poiId);
        dest.writeString(titleEN);
        dest.writeString(titleZH);
        dest.writeString(titleDE);
        dest.writeString(titleFR);
        dest.writeDouble(distance);
        // -1 stands for a null date; the parcel constructor turns -1 back into null.
        dest.writeLong(dateReceived != null ? dateReceived.getTime() : -1L);
        dest.writeString(imageURL);
        dest.writeString(textColor);
        dest.writeInt(iconId);
        dest.writeString(linkURL);
        dest.writeByte((byte) (showDistance ? 1 : 0));
        dest.writeInt(importAction == null ? -1 : importAction.ordinal());
        dest.writeFloat(coolDownHours);
        dest.writeLong(previousSuggestionId);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeDouble(outerRadius);
        dest.writeDouble(innerRadius);
        dest.writeString(type);
        dest.writeByte((byte) (isSeen ? 1 : 0));
        dest.writeLong(expiresAt != null ? expiresAt.getTime() : -1);
        dest.writeLong(dateActivated != null ? dateActivated.getTime() : -1);
        dest.writeString(detailsEn);
        dest.writeString(detailsDe);
        dest.writeString(detailsFr);
        dest.writeString(detailsZh);
        dest.writeFloat(showDelay);
        // Writes the cached previous suggestion, or null, as a nested parcel, so every previous
        // suggestion already loaded in the chain travels with this one.
        dest.writeParcelable(previousSuggestion, flags);
    }

    /**
     * Android uses this static CREATOR to rebuild Suggestion objects and arrays of them from a
     * Parcel.
     */
    public static final Creator<Suggestion> CREATOR = new Creator<Suggestion>() {
        @Override
        public Suggestion createFromParcel(Parcel in) {
            return new Suggestion(in);
        }

        @Override
        public Suggestion[] newArray(int size) {
            return new Suggestion[size];
        }
    };
}
