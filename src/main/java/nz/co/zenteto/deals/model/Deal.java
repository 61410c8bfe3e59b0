/*
 * Holds one promotional deal tied to a point of interest, built either from a web-service JSON
 * object, from a Parcel, or empty and filled through setters. Display prices come from one of two
 * sources: when the originalPrice or discountedPrice string is non-empty, CurrencyUtil parses it;
 * otherwise the price is worked out from priceCents and the percentage discount. The JSON does not
 * carry the per-user flags (notified, claimed, seen, claimed date), so merge copies them from a
 * cached instance when a deal is refreshed. Two deals are equal when their ids match, and the
 * parcel writer and reader must list the fields in the same order.
 */
package nz.co.zenteto.deals.model;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.PointOfInterestDAO;
import nz.co.zenteto.util.CurrencyUtil;
import nz.co.zenteto.util.JSONHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Deal implements Parcelable {

    /**
     * Sole field used by equals and hashCode, so deals with the same id are treated as one deal in
     * sets and maps.
     */
    private long id;
    private long poiId;
    private String title;
    private String description;
    private String termsAndConditions;
    /**
     * Base price in cents; the constructor leaves it 0 when the JSON "price" value is an empty
     * string.
     */
    private long priceCents;
    private String promoLines;
    /**
     * Percentage off priceCents, used only by the fallback price calculations when discountedPrice
     * is empty.
     */
    private float discount;
    private Date startsAt;
    private Date endsAt;
    private int claimedCount;
    private int redemptions;
    private int maximumRedemptions;
    private int maximumRedemptionsPerUser;
    private float radius;
    private String status;
    private boolean active;
    /**
     * Lazily loaded by getPointOfInterest and carried through the parcel; it is not set from JSON.
     */
    private PointOfInterest pointOfInterest;
    /**
     * This flag, claimedDate, isClaimed and isSeen are per-user state that merge carries over from
     * a cached deal.
     */
    private boolean hasNotifiedUser;
    private Date claimedDate;
    private boolean isClaimed;

    private boolean isSeen;
    /**
     * Raw price text holding an amount and a currency, which CurrencyUtil splits apart; when it is
     * null or empty, the priceCents-based values are used instead.
     */
    private String originalPrice;
    private String discountedPrice;

    /**
     * Set to true by the JSON constructor and by merge; otherwise it changes only through
     * setInRange.
     */
    private boolean isInRange;
    private double distance;
    private double lat;
    private double lon;
    private String redemptionType;

    public String getPromoLines() {
        return promoLines;
    }

    public void setPromoLines(String promoLines) {
        this.promoLines = promoLines;
    }

    public long getPoiId() {
        return poiId;
    }

    public void setPoiId(long poiId) {
        this.poiId = poiId;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public Date getStartsAt() {
        return startsAt;
    }

    public void setStartsAt(Date startsAt) {
        this.startsAt = startsAt;
    }

    public Date getEndsAt() {
        return endsAt;
    }

    public void setEndsAt(Date endsAt) {
        this.endsAt = endsAt;
    }

    public int getClaimedCount() {
        return claimedCount;
    }

    public void setClaimedCount(int claimedCount) {
        this.claimedCount = claimedCount;
    }

    public int getMaximumRedemptions() {
        return maximumRedemptions;
    }

    public void setMaximumRedemptions(int maximumRedemptions) {
        this.maximumRedemptions = maximumRedemptions;
    }

    public int getMaximumRedemptionsPerUser() {
        return maximumRedemptionsPerUser;
    }

    public void setMaximumRedemptionsPerUser(int maximumRedemptionsPerUser) {
        this.maximumRedemptionsPerUser = maximumRedemptionsPerUser;
    }

    public Deal() {

    }

    /**
     * Fields are filled one at a time from the web-service keys. Price and discount are read only
     * when their raw string is non-empty, and the optional presentation block is turned into
     * newline-separated promo lines.
     */
    public Deal(final JSONObject jsonObject) throws JSONException {

        setId(JSONHelper.getLongSafe(jsonObject, "id"));
        setPoiId(JSONHelper.getLongSafe(jsonObject, "poi_id"));
        setTitle(JSONHelper.getStringSafe(jsonObject, "title"));
        setDescription(JSONHelper.getStringSafe(jsonObject, "description"));
        setTermsAndConditions(JSONHelper.getStringSafe(jsonObject, "terms_and_conditions"));

        // Unlike the helper calls, getString throws JSONException when the key is absent, so the
        // whole constructor fails if "price" is missing; an empty string only skips the
        // assignment.
        if (jsonObject.getString("price").length() > 0) {
            setPriceCents(JSONHelper.getLongSafe(jsonObject, "price"));
        }
        // Same rule as price: a missing "discount" key throws, while an empty value leaves
        // discount at 0.
        if (jsonObject.getString("discount").length() > 0) {
            setDiscount(JSONHelper.getFloatSafe(jsonObject, "discount"));
        }
        setStartsAt(JSONHelper.getDateTimeSafe(jsonObject, "starts_at"));
        setEndsAt(JSONHelper.getDateTimeSafe(jsonObject, "ends_at"));

        setClaimedCount(JSONHelper.getIntSafe(jsonObject, "claimed_count"));
        setRedemptions(JSONHelper.getIntSafe(jsonObject, "redemptions"));
        setMaximumRedemptions(JSONHelper.getIntSafe(jsonObject, "maximum_redemptions"));
        setMaximumRedemptionsPerUser(JSONHelper.getIntSafe(jsonObject, "maximum_redemptions_per_user"));
        setRadius(JSONHelper.getFloatSafe(jsonObject, "radius"));
        setActive(JSONHelper.getBooleanSafe(jsonObject, "active"));
        setDistance(JSONHelper.getDoubleSafe(jsonObject, "distance"));

        setLat(JSONHelper.getDoubleSafe(jsonObject, "latitude"));
        setLon(JSONHelper.getDoubleSafe(jsonObject, "longitude"));
        setRedemptionType(JSONHelper.getStringSafe(jsonObject, "redemption_redirect_type"));

        setOriginalPrice(JSONHelper.getStringSafe(jsonObject, "original_price"));
        setDiscountedPrice(JSONHelper.getStringSafe(jsonObject, "discount_price"));

        // The JSONException from promo-line parsing is swallowed here, so promoLines stays null
        // while every field parsed earlier is kept.
        try {
            JSONObject presentation = JSONHelper.getJsonObjectSafe(jsonObject, "presentation");
            if (presentation != null) {
                StringBuilder promoLines = new StringBuilder();
                JSONArray promoLinesArray = JSONHelper.getArraySafe(presentation, "promotional_lines");
                for (int i = 0; i < promoLinesArray.length(); i++) {
                    // Each line, including the last, is followed by the platform line separator.
                    // For example, ["A","B"] becomes "A\nB\n" on a system that uses \n.
                    promoLines.append(promoLinesArray.getString(i)).append(System.getProperty("line.separator"));
                }
                setPromoLines(promoLines.toString());
            }
        } catch (JSONException ignore) {
            // Promo lines not presented in response
        }

        // A deal parsed from the web service is assumed to be in range by default
        setInRange(true);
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public float getDiscount() {
        return discount;
    }

    public void setDiscount(float discount) {
        this.discount = discount;
    }

    public int getRedemptions() {
        return redemptions;
    }

    public void setRedemptions(int redemtions) {
        this.redemptions = redemtions;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    /**
     * Builds a new Location with an empty provider name on each call; only latitude and longitude
     * are set, for distance or bearing math.
     */
    public Location getLocation() {
        final Location location = new Location("");
        location.setLatitude(getLat());
        location.setLongitude(getLon());
        return location;
    }

    public String getRedemptionType() {
        return redemptionType;
    }

    public void setRedemptionType(String redemptionType) {
        this.redemptionType = redemptionType;
    }

    /**
     * Looks up the POI through the DAO on first use and caches it in the field. If the lookup
     * gives null, the next call queries again; a POI passed to setPointOfInterest skips the
     * lookup.
     */
    public PointOfInterest getPointOfInterest(final Context context) {
        if (pointOfInterest == null) {
            final PointOfInterestDAO poiDao = new PointOfInterestDAO(context);
            pointOfInterest = poiDao.getPointOfInterestLightById(getPoiId());
        }
        return pointOfInterest;
    }

    public void setPointOfInterest(PointOfInterest pointOfInterest) {
        this.pointOfInterest = pointOfInterest;
    }

    public int getAvailableRedemptionsPerUser() {
        // The per-user cap is bounded by what is left overall. For example, a per-user limit of 3,
        // a maximum of 10 and 8 redemptions give min(3, 2) = 2.
        return Math.min(getMaximumRedemptionsPerUser(), getMaximumRedemptions() - getRedemptions());
    }

    public int getTotalRemainingRedemtions() {
        // Becomes negative if redemptions exceed maximumRedemptions, because nothing clamps the
        // difference.
        return getMaximumRedemptions() - getRedemptions();
    }

    public long getPriceCents() {
        return priceCents;
    }

    public void setPriceCents(long priceCents) {
        this.priceCents = priceCents;
    }

    public float getPrice() {
        // Converts cents to major units, e.g. 1250 becomes 12.5.
        return priceCents / 100.0F;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(String originalPrice) {
        this.originalPrice = originalPrice;
    }

    /**
     * Without an originalPrice string the value falls back to the full price from priceCents, with
     * no currency appended.
     */
    public String getOriginalPriceFormated() {
        if (originalPrice == null || originalPrice.isEmpty()) {
            return getOriginalPriceFormattedWithoutCurrency();
        } else {
            // The amount and the currency are both pulled out of the same originalPrice string and
            // joined with a single space.
            return getOriginalPriceFormattedWithoutCurrency() + " " + CurrencyUtil.extractCurrency(originalPrice);
        }
    }

    public String getOriginalPriceFormattedWithoutCurrency() {
        if (originalPrice == null || originalPrice.isEmpty()) {
            return getPriceString();
        } else {
            // The numeric part of the string is reformatted, so the spacing or precision from the
            // server is not kept.
            return CurrencyUtil.formatPrice(CurrencyUtil.extractPrice(originalPrice));
        }
    }

    /**
     * Without an originalPrice string there is no currency, as in getOriginalPriceFormated.
     */
    public String getCurrency() {
        return originalPrice == null ? "" : CurrencyUtil.extractCurrency(originalPrice);
    }

    public String getDiscountedPrice() {
        return discountedPrice;
    }

    public void setDiscountedPrice(String discountedPrice) {
        this.discountedPrice = discountedPrice;
    }

    public String getDiscountedPriceFormated() {
        if (discountedPrice == null || discountedPrice.isEmpty()) {
            return getDiscountedPriceFormattedWithoutCurrency();
        } else {
            // Works like getOriginalPriceFormated but on discountedPrice, falling back to the
            // discount computed from priceCents with no currency.
            return getDiscountedPriceFormattedWithoutCurrency() + " " + CurrencyUtil.extractCurrency(discountedPrice);
        }
    }

    public String getDiscountedPriceFormattedWithoutCurrency() {
        if (discountedPrice == null || discountedPrice.isEmpty()) {
            return getPriceDiscountedString();
        } else {
            return CurrencyUtil.formatPrice(CurrencyUtil.extractPrice(discountedPrice));
        }
    }

    public float getDiscountedPriceFloat() {
        if (discountedPrice == null || discountedPrice.isEmpty()) {
            // Uses float math because discount is a float. For example, 2000 cents at 25 gives
            // (2000 - 500) / 100 = 15.0.
            return (priceCents - ((discount * priceCents) / 100)) / 100;
        } else {
            return CurrencyUtil.extractPrice(discountedPrice);
        }
    }

    @Deprecated
    public String getPriceString() {
        // Produces the same value as getPrice, formatted by CurrencyUtil;
        // getOriginalPriceFormattedWithoutCurrency uses it as its fallback.
        return CurrencyUtil.formatPrice(priceCents / 100.0F);
    }

    @Deprecated
    public String getPriceDiscountedString() {
        // Same calculation as the fallback in getDiscountedPriceFloat, then formatted. For
        // example, 999 cents at 10 gives (999 - 99.9) / 100 = 8.991 before formatting.
        return CurrencyUtil.formatPrice((priceCents - ((discount * priceCents) / 100)) / 100);
    }

    public String getDealLanguage() {
        // Always "en"; no field affects it.
        return "en";
    }

    public boolean isInRange() {
        return isInRange;
    }

    public void setInRange(boolean inRange) {
        isInRange = inRange;
    }

    public boolean isHasNotifiedUser() {
        return hasNotifiedUser;
    }

    public void setHasNotifiedUser(boolean hasNotifiedUser) {
        this.hasNotifiedUser = hasNotifiedUser;
    }

    public Date getClaimedDate() {
        return claimedDate;
    }

    public void setClaimedDate(Date claimedDate) {
        this.claimedDate = claimedDate;
    }

    public boolean isSeen() {
        return isSeen;
    }

    public void setSeen(boolean seen) {
        isSeen = seen;
    }

    public boolean isClaimed() {
        return isClaimed;
    }

    public void setClaimed(boolean claimed) {
        isClaimed = claimed;
    }

    public boolean isExpired() {
        final Date now = new Date();
        // Requires endsAt to be set. A deal ends exactly at endsAt, so an end time equal to now
        // does not count as expired yet.
        return endsAt.before(now);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Deal deal = (Deal) o;

        // Only the id is compared, so titles, prices and user flags can differ between equal
        // deals.
        if (id != deal.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int in line with Long.hashCode, e.g. id 5 hashes to 5, which
        // keeps it consistent with equals.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Takes the per-user state from the cached copy while this instance keeps its fresh server
     * fields. It then forces isInRange to true, whatever the cached copy held.
     */
    public void merge(Deal fromCache) {
        this.hasNotifiedUser = fromCache.isHasNotifiedUser();
        this.claimedDate = fromCache.getClaimedDate();
        this.isClaimed = fromCache.isClaimed();
        this.isSeen = fromCache.isSeen();
        this.isInRange = true;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every write here must match a read in Deal(Parcel) in the same position and type.
        // Adding, removing or reordering a field on one side only corrupts every field after it.
        dest.writeLong(this.id);
        dest.writeLong(this.poiId);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.termsAndConditions);
        dest.writeLong(this.priceCents);
        dest.writeFloat(this.discount);
        // Nullable dates are written as epoch milliseconds, with -1 standing for null; the reader
        // turns -1 back into null.
        dest.writeLong(this.startsAt != null ? this.startsAt.getTime() : -1);
        dest.writeLong(this.endsAt != null ? this.endsAt.getTime() : -1);
        dest.writeInt(this.claimedCount);
        dest.writeInt(this.redemptions);
        dest.writeInt(this.maximumRedemptions);
        dest.writeInt(this.maximumRedemptionsPerUser);
        dest.writeFloat(this.radius);
        dest.writeString(this.status);
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
        // The nested POI is written as a Parcelable, together with its class name, so the reader
        // can rebuild it or get null.
        dest.writeParcelable(this.pointOfInterest, flags);
        dest.writeByte(this.hasNotifiedUser ? (byte) 1 : (byte) 0);
        dest.writeLong(this.claimedDate != null ? this.claimedDate.getTime() : -1);
        dest.writeByte(this.isClaimed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSeen ? (byte) 1 : (byte) 0);
        dest.writeString(this.originalPrice);
        dest.writeString(this.discountedPrice);
        dest.writeByte(this.isInRange ? (byte) 1 : (byte) 0);
        dest.writeString(this.promoLines);
        dest.writeDouble(this.distance);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lon);
        dest.writeString(this.redemptionType);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Booleans come back from
     * single bytes, where any non-zero byte means true.
     */
    protected Deal(Parcel in) {
        this.id = in.readLong();
        this.poiId = in.readLong();
        this.title = in.readString();
        this.description = in.readString();
        this.termsAndConditions = in.readString();
        this.priceCents = in.readLong();
        this.discount = in.readFloat();
        long tmpStartsAt = in.readLong();
        this.startsAt = tmpStartsAt == -1 ? null : new Date(tmpStartsAt);
        long tmpEndsAt = in.readLong();
        this.endsAt = tmpEndsAt == -1 ? null : new Date(tmpEndsAt);
        this.claimedCount = in.readInt();
        this.redemptions = in.readInt();
        this.maximumRedemptions = in.readInt();
        this.maximumRedemptionsPerUser = in.readInt();
        this.radius = in.readFloat();
        this.status = in.readString();
        this.active = in.readByte() != 0;
        // Passes PointOfInterest's class loader so the nested parcelable can be resolved when the
        // parcel is unpacked in another component.
        this.pointOfInterest = in.readParcelable(PointOfInterest.class.getClassLoader());
        this.hasNotifiedUser = in.readByte() != 0;
        long tmpClaimedDate = in.readLong();
        this.claimedDate = tmpClaimedDate == -1 ? null : new Date(tmpClaimedDate);
        this.isClaimed = in.readByte() != 0;
        this.isSeen = in.readByte() != 0;
        this.originalPrice = in.readString();
        this.discountedPrice = in.readString();
        this.isInRange = in.readByte() != 0;
        this.promoLines = in.readString();
        this.distance = in.readDouble();
        this.lat = in.readDouble();
        this.lon = in.readDouble();
        this.redemptionType = in.readString();
    }

    /**
     * The Android Parcelable mechanism finds this static field by name to rebuild Deal instances
     * and arrays of them.
     */
    public static final Parcelable.Creator<Deal> CREATOR = new Parcelable.Creator<Deal>() {
        @Override
        public Deal createFromParcel(Parcel source) {
            return new Deal(source);
        }

        @Override
        public Deal[] newArray(int size) {
            return new Deal[size];
        }
    };
}
