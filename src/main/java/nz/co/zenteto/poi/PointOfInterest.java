/*
 * Holds one place's columns as plain fields filled through setters, turns its coordinates into
 * Location and LatLng values, builds its booking link from AppSettings, and asks CategoryDAO and
 * DealDAO for rows keyed by its id. Each category method runs its own getCategoriesByPoiId query,
 * so results follow the database at the moment of the call, and code that calls several of them
 * pays one query per call. Equality and hashing look at the id alone, so a set or map keeps a
 * single entry per id even when other fields differ. The Parcelable pair and CREATOR let an
 * instance travel between Android components as a flat stream of values.
 */
package nz.co.zenteto.poi;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import nz.co.zenteto.deals.model.Deal;
import nz.co.zenteto.deals.model.DealDAO;
import nz.co.zenteto.poi.category.Category;
import nz.co.zenteto.poi.category.CategoryDAO;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.SharedConstants;

/**
 * The model class of a point of interest (a place). Its categories are not held here but looked
 * up in the poicat links on every call: the link marked major is the main category, the others
 * are its secondary categories and facilities. Two points of interest are equal when their ids
 * are.
 */
public class PointOfInterest implements Parcelable {

    /**
     * Points of interest with this priority or more are on a paid plan (see
     * PointOfInterestDAO.getNearestPremiumPois).
     */
    private static final int PREMIUM_PRIORITY = 2;

    /**
     * Key for equals, hashCode, the poicat and deal lookups and the booking link; stays 0 until
     * setId runs.
     */
    private long id;
    private String name;
    private double longitude;
    private double latitude;
    /**
     * A double compared against the int PREMIUM_PRIORITY, so 1.5 counts as below it and 2.0 as at
     * it.
     */
    private double priority;
    private int iconId;
    private int categoryIcon;
    private String categoryColorCode;
    private String promoText;
    private String phoneNumber;
    private String emailAddress;
    private String mobileNumber;
    private String address;
    private String hours;
    private String fees;
    private String directions;
    private String comment;
    private String website;
    private String image;
    private int rating;
    private int begins;
    private int ends;
    private int expires;
    private boolean disabled;
    private boolean showBooking;
    private String detailsEn;
    private String detailsDe;
    private String detailsFr;
    private String detailsZh;
    private boolean showContactDetails;
    private int countryId;
    private boolean showSocialMediaLinks;
    private String twitterUrl;
    private String instagramUrl;
    private String facebookUrl;
    private int nzmcaDirectoryId;
    private boolean showTripAdvisorReviews;
    private boolean showProfileVideo;
    private String profileVideoUrl;
    private boolean featured;
    private boolean recommended;
    private String maximumStay;

    /**
     * Set only through the string setter below and not parcelled, so it is null on a freshly built
     * or unparcelled instance.
     */
    private SharedConstants.ImportAction importAction;
    /**
     * An override for getMainCategory; when it is null the main category comes from the poicat
     * links instead.
     */
    private Category mainCategory;

    /**
     * Fields keep Java defaults (0, 0.0, false, null) until the setters fill them.
     */
    public PointOfInterest() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    /**
     * A new Location on each call, so a caller may change it without touching this object; only
     * latitude and longitude are set, and its other values keep Location's defaults.
     */
    public Location getLocation() {
        Location location = new Location("");
        location.setLatitude(getLatitude());
        location.setLongitude(getLongitude());
        return location;
    }

    /**
     * LatLng takes latitude first, matching the order used here.
     */
    public LatLng getLatLang() {
        return new LatLng(getLatitude(), getLongitude());
    }

    public double getPriority() {
        return priority;
    }

    public void setPriority(double priority) {
        this.priority = priority;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    /**
     * The menu icon id of the category a map or search query joined to this point of interest.
     */
    public int getCategoryIcon() {
        return categoryIcon;
    }

    public void setCategoryIcon(int categoryIcon) {
        this.categoryIcon = categoryIcon;
    }

    /**
     * The colour of the category a map or search query joined to this point of interest; null
     * when the query joined none.
     */
    public String getCategroyColorCode() {
        return categoryColorCode;
    }

    public void setCategoryColorCode(String categoryColorCode) {
        this.categoryColorCode = categoryColorCode;
    }

    public void setPromoText(String promoText) {
        this.promoText = promoText;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getFees() {
        return fees;
    }

    public void setFees(String fees) {
        this.fees = fees;
    }

    public String getDirections() {
        return directions;
    }

    public void setDirections(String directions) {
        this.directions = directions;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * The image column holds the full address of the picture, so it is loaded as it is.
     */
    public String getImageUrl() {
        return image;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getBegins() {
        return begins;
    }

    public void setBegins(int begins) {
        this.begins = begins;
    }

    public int getEnds() {
        return ends;
    }

    public void setEnds(int ends) {
        this.ends = ends;
    }

    public int getExpires() {
        return expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isShowBooking() {
        return showBooking;
    }

    public void setShowBooking(boolean showBooking) {
        this.showBooking = showBooking;
    }

    /**
     * The booking redirect of the backend for this point of interest, carrying the app's user
     * agent and the user id.
     */
    public String getBookingUrl(Context context) {
        // The format string from AppSettings receives three arguments in this order: the encoded
        // user agent, the long id and the user id, so its placeholders must accept those types in
        // that order or String.format throws IllegalFormatException. Uri.encode escapes spaces and
        // slashes in the user agent so it can sit inside the link.
        return String.format(AppSettings.getBookingLink(context), Uri.encode(AppSettings.getUserAgent(context)),
                getId(), AppSettings.getUserId(context));
    }

    public String getDetailsEn() {
        return detailsEn;
    }

    public void setDetailsEn(String detailsEn) {
        this.detailsEn = detailsEn;
    }

    public String getDetailsDe() {
        return detailsDe;
    }

    public void setDetailsDe(String detailsDe) {
        this.detailsDe = detailsDe;
    }

    public String getDetailsFr() {
        return detailsFr;
    }

    public void setDetailsFr(String detailsFr) {
        this.detailsFr = detailsFr;
    }

    public String getDetailsZh() {
        return detailsZh;
    }

    public void setDetailsZh(String detailsZh) {
        this.detailsZh = detailsZh;
    }

    public boolean isShowContactDetails() {
        return showContactDetails;
    }

    public void setShowContactDetails(boolean showContactDetails) {
        this.showContactDetails = showContactDetails;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public boolean isShowSocialMediaLinks() {
        return showSocialMediaLinks;
    }

    public void setShowSocialMediaLinks(boolean showSocialMediaLinks) {
        this.showSocialMediaLinks = showSocialMediaLinks;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public void setTwitterUrl(String twitterUrl) {
        this.twitterUrl = twitterUrl;
    }

    public String getInstagramUrl() {
        return instagramUrl;
    }

    public void setInstagramUrl(String instagramUrl) {
        this.instagramUrl = instagramUrl;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public void setFacebookUrl(String facebookUrl) {
        this.facebookUrl = facebookUrl;
    }

    public int getNzmcaDirectoryId() {
        return nzmcaDirectoryId;
    }

    public void setNzmcaDirectoryId(int nzmcaDirectoryId) {
        this.nzmcaDirectoryId = nzmcaDirectoryId;
    }

    public boolean isShowTripAdvisorReviews() {
        return showTripAdvisorReviews;
    }

    public void setShowTripAdvisorReviews(boolean showTripAdvisorReviews) {
        this.showTripAdvisorReviews = showTripAdvisorReviews;
    }

    public boolean isShowProfileVideo() {
        return showProfileVideo;
    }

    public void setShowProfileVideo(boolean showProfileVideo) {
        this.showProfileVideo = showProfileVideo;
    }

    public String getProfileVideoUrl() {
        return profileVideoUrl;
    }

    public void setProfileVideoUrl(String profileVideoUrl) {
        this.profileVideoUrl = profileVideoUrl;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public boolean isRecommended() {
        return recommended;
    }

    public void setRecommended(boolean recommended) {
        this.recommended = recommended;
    }

    /**
     * Null when the place sets no maximum stay.
     */
    public String getMaximumStay() {
        return maximumStay;
    }

    public void setMaximumStay(String maximumStay) {
        this.maximumStay = maximumStay;
    }

    public SharedConstants.ImportAction getImportAction() {
        return importAction;
    }

    /**
     * Stores the shared enum constant for the action, so it can be compared by reference. Any
     * value other than "update" or "delete", case ignored, counts as NEW; a null action throws
     * NullPointerException, as in Category.
     */
    protected void setImportAction(String importAction) {
        // For example "Update" gives UPDATE, "DELETE" gives DELETE, and "insert" or an empty
        // string gives NEW.
        if (importAction.equalsIgnoreCase("update")) {
            this.importAction = SharedConstants.ImportAction.UPDATE;
        } else if (importAction.equalsIgnoreCase("delete")) {
            this.importAction = SharedConstants.ImportAction.DELETE;
        } else {
            this.importAction = SharedConstants.ImportAction.NEW;
        }
    }

    /**
     * The category set with setMainCategory, otherwise the category linked as major in poicat;
     * null when there is none.
     */
    public Category getMainCategory(Context context) {
        // A category set by setMainCategory wins, and no query runs.
        if (mainCategory != null) {
            return mainCategory;
        }
        // The first link marked major in query order is returned, so if several were marked major
        // only that one counts.
        for (Category category : new CategoryDAO(context).getCategoriesByPoiId(getId())) {
            if (category.isMajorForPoi()) {
                return category;
            }
        }
        // No link is marked major, or the place has no links at all.
        return null;
    }

    public void setMainCategory(Category category) {
        this.mainCategory = category;
    }

    /**
     * Every linked category other than the main one (its other categories and facilities), highest
     * coef first. The list is new on each call and may be changed by the caller.
     */
    public List<Category> getAllCategories(Context context) {
        List<Category> categories = new ArrayList<>();
        // Keeps the DAO's order and drops only the major link, so the result is empty when the
        // place has just a main category.
        for (Category category : new CategoryDAO(context).getCategoriesByPoiId(getId())) {
            if (!category.isMajorForPoi()) {
                categories.add(category);
            }
        }
        return categories;
    }

    /**
     * The other categories that are not facilities.
     */
    public List<Category> getSecondaryCategories(Context context) {
        List<Category> categories = new ArrayList<>();
        // getAllCategories runs the single query; this filter and the one in getFacilities split
        // its result, so each non-major category lands in exactly one of the two lists.
        for (Category category : getAllCategories(context)) {
            if (!category.isFacility()) {
                categories.add(category);
            }
        }
        return categories;
    }

    /**
     * The other categories flagged as facilities.
     */
    public List<Category> getFacilities(Context context) {
        List<Category> categories = new ArrayList<>();
        // Same split as getSecondaryCategories, keeping the facility side.
        for (Category category : getAllCategories(context)) {
            if (category.isFacility()) {
                categories.add(category);
            }
        }
        return categories;
    }

    /**
     * True when any linked category, the main one included, has this id.
     */
    public boolean containsCategoryId(Context context, int categoryId) {
        // Unlike getAllCategories this includes the major link, but it reads only the database, so
        // a category given through setMainCategory and not linked in poicat does not count.
        for (Category category : new CategoryDAO(context).getCategoriesByPoiId(getId())) {
            if (category.getId() == categoryId) {
                return true;
            }
        }
        return false;
    }

    /**
     * A business (a category flagged as business) below the premium priority, so on the free plan.
     */
    public boolean isFreePlanBusiness(Context context) {
        // Premium places return early without a query; for example priority 1.9 goes on to the
        // category check while 2.0 stops here.
        if (getPriority() >= PREMIUM_PRIORITY) {
            return false;
        }
        // Any linked category flagged as business is enough, whether it is the major one or not.
        for (Category category : new CategoryDAO(context).getCategoriesByPoiId(getId())) {
            if (category.isBusinessCagetory()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The stored deals of this point of interest, or null when it has none.
     */
    public List<Deal> getDeals(Context context) {
        List<Deal> deals = new DealDAO(context).getDealsByPoiId(getId());
        // An empty result is turned into null, so callers must test for null rather than for an
        // empty list.
        if (deals.isEmpty()) {
            return null;
        }
        return deals;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing classes means a subclass instance never equals a plain PointOfInterest, even
        // with the same id.
        if (o == null || getClass() != o.getClass())
            return false;

        PointOfInterest that = (PointOfInterest) o;

        // Only the id is compared, so two copies of the same place loaded at different times are
        // equal.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its high and low halves; for example id 5
        // gives 5, and id 4294967297 (high half 1, low half 1) gives 0.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are set.
        return 0;
    }

    /**
     * Subclasses write their own fields after these, and their parcel constructors read them back
     * after calling PointOfInterest(Parcel). The import action and a main category set by
     * setMainCategory are not parcelled.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding a field needs a write here and a read at the same position in the parcel
        // constructor; if the two lists differ, every later value is read into the wrong field or
        // with the wrong type.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.priority);
        dest.writeInt(this.iconId);
        dest.writeInt(this.categoryIcon);
        dest.writeString(this.categoryColorCode);
        dest.writeString(this.promoText);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.emailAddress);
        dest.writeString(this.mobileNumber);
        dest.writeString(this.address);
        dest.writeString(this.hours);
        dest.writeString(this.fees);
        dest.writeString(this.directions);
        dest.writeString(this.comment);
        dest.writeString(this.website);
        dest.writeString(this.image);
        dest.writeInt(this.rating);
        dest.writeInt(this.begins);
        dest.writeInt(this.ends);
        dest.writeInt(this.expires);
        // Booleans travel as one byte each, 1 for true and 0 for false.
        dest.writeByte(this.disabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showBooking ? (byte) 1 : (byte) 0);
        dest.writeString(this.detailsEn);
        dest.writeString(this.detailsDe);
        dest.writeString(this.detailsFr);
        dest.writeString(this.detailsZh);
        dest.writeByte(this.showContactDetails ? (byte) 1 : (byte) 0);
        dest.writeInt(this.countryId);
        dest.writeByte(this.showSocialMediaLinks ? (byte) 1 : (byte) 0);
        dest.writeString(this.twitterUrl);
        dest.writeString(this.instagramUrl);
        dest.writeString(this.facebookUrl);
        dest.writeInt(this.nzmcaDirectoryId);
        dest.writeByte(this.showTripAdvisorReviews ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showProfileVideo ? (byte) 1 : (byte) 0);
        dest.writeString(this.profileVideoUrl);
        dest.writeByte(this.featured ? (byte) 1 : (byte) 0);
        dest.writeByte(this.recommended ? (byte) 1 : (byte) 0);
        dest.writeString(this.maximumStay);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    protected PointOfInterest(Parcel in) {
        // The id comes first because it is written first; the parcel carries no field names, only
        // position.
        this.id = in.readLong();
        this.name = in.readString();
        this.longitude = in.readDouble();
        this.latitude = in.readDouble();
        this.priority = in.readDouble();
        this.iconId = in.readInt();
        this.categoryIcon = in.readInt();
        this.categoryColorCode = in.readString();
        this.promoText = in.readString();
        this.phoneNumber = in.readString();
        this.emailAddress = in.readString();
        this.mobileNumber = in.readString();
        this.address = in.readString();
        this.hours = in.readString();
        this.fees = in.readString();
        this.directions = in.readString();
        this.comment = in.readString();
        this.website = in.readString();
        this.image = in.readString();
        this.rating = in.readInt();
        this.begins = in.readInt();
        this.ends = in.readInt();
        this.expires = in.readInt();
        // Any non-zero byte reads back as true, matching the 1 written for true.
        this.disabled = in.readByte() != 0;
        this.showBooking = in.readByte() != 0;
        this.detailsEn = in.readString();
        this.detailsDe = in.readString();
        this.detailsFr = in.readString();
        this.detailsZh = in.readString();
        this.showContactDetails = in.readByte() != 0;
        this.countryId = in.readInt();
        this.showSocialMediaLinks = in.readByte() != 0;
        this.twitterUrl = in.readString();
        this.instagramUrl = in.readString();
        this.facebookUrl = in.readString();
        this.nzmcaDirectoryId = in.readInt();
        this.showTripAdvisorReviews = in.readByte() != 0;
        this.showProfileVideo = in.readByte() != 0;
        this.profileVideoUrl = in.readString();
        this.featured = in.readByte() != 0;
        this.recommended = in.readByte() != 0;
        this.maximumStay = in.readString();
    }

    /**
     * Android looks up this field by name to rebuild instances; it always creates a plain
     * PointOfInterest, never a subclass.
     */
    public static final Parcelable.Creator<PointOfInterest> CREATOR = new Parcelable.Creator<PointOfInterest>() {
        @Override
        public PointOfInterest createFromParcel(Parcel in) {
            return new PointOfInterest(in);
        }

        @Override
        public PointOfInterest[] newArray(int size) {
            // The array starts with every slot null; Android fills it when reading a list of
            // places.
            return new PointOfInterest[size];
        }
    };
}
