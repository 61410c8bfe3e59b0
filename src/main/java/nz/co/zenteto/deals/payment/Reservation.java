/*
 * Holds one deal reservation: the deal, point of interest and order ids, voucher amount, payment
 * link, formatted total, duration, end time and saved-card flag. It travels between components as
 * a Parcelable, and two reservations are equal when their order ids match.
 */
package nz.co.zenteto.deals.payment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Reservation implements Parcelable {
    private long dealId;
    private long poiId;
    private long orderId;
    private int amount;
    private String paymentUrl;
    private String totalFormatted;
    private long duration;
    private Date ends;
    private boolean savedCardDetails;




    public Reservation() {
        // default constructor
    }

    public long getDealId() {
        return dealId;
    }

    public void setDealId(long dealId) {
        this.dealId = dealId;
    }

    public long getPoiId() {
        return poiId;
    }

    public void setPoiId(long poiId) {
        this.poiId = poiId;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public String getTotalFormatted() {
        return totalFormatted;
    }

    public void setTotalFormatted(String totalFormatted) {
        this.totalFormatted = totalFormatted;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public Date getEnds() {
        return ends;
    }

    public void setEnds(Date ends) {
        this.ends = ends;
    }

    public boolean isSavedCardDetails() {
        return savedCardDetails;
    }

    public void setSavedCardDetails(boolean savedCardDetails) {
        this.savedCardDetails = savedCardDetails;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    public void setPaymentUrl(String paymentUrl) {
        this.paymentUrl = paymentUrl;
    }


    /**
     * An end time at or before the epoch (getTime() <= 0) returns the stored duration; otherwise
     * it returns the milliseconds from now until ends, for example 5000 when ends lies five
     * seconds ahead, and a negative value once ends has passed.
     */
    public long getRemainingTime() {

        if(ends.getTime() <= 0 )
            return getDuration();
        else
        {
            return  (ends.getTime()-System.currentTimeMillis());
        }
    }

    /**
     * Reads in the exact order writeToParcel writes: dealId, poiId, orderId, amount, paymentUrl.
     * totalFormatted, duration, ends and savedCardDetails are not in the parcel and keep their
     * defaults (null, 0, null, false) after unparcelling.
     */
    public Reservation(Parcel in) {
        this.dealId = in.readLong();
        this.poiId = in.readLong();
        this.orderId = in.readLong();
        this.amount = in.readInt();
        this.paymentUrl = in.readString();
    }

    /**
     * A field added here must be read at the same position in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(dealId);
        dest.writeLong(poiId);
        dest.writeLong(orderId);
        dest.writeInt(amount);
        dest.writeString(paymentUrl);
    }

    public static final Parcelable.Creator<Reservation> CREATOR = new Parcelable.Creator<Reservation>() {
        @Override
        public Reservation createFromParcel(Parcel in) {
            return new Reservation(in);
        }

        @Override
        public Reservation[] newArray(int size) {
            return new Reservation[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Reservation that = (Reservation) o;
        // Only orderId is compared, so reservations with the same order id are equal even if their
        // other fields differ; hashCode hashes the same field to stay consistent with this.
        return orderId == that.orderId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves, the scheme
        // Long.hashCode uses; orderId 1 gives 1.
        return (int) (orderId ^ (orderId >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }





}
