/*
 * Holds one price entry for a driveway day: an amount, a currency code string and a description.
 * It is built from a JSON object or rebuilt from a Parcel, so it can travel inside
 * DrivewayAvailability between Android components. The Parcel write and read sequences must list
 * the fields in the same order.
 */
package nz.co.zenteto.profile.driveway;

import android.os.Parcel;
import android.os.Parcelable;

import nz.co.zenteto.util.CurrencyUtil;
import nz.co.zenteto.util.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DriveWayAvailabilityRate implements Parcelable {
    private float amount;
    private String currency;
    private String description;

    public DriveWayAvailabilityRate(JSONObject json) throws JSONException {
        setAmount(JSONHelper.getFloatSafe(json, "amount"));
        setCurrency(JSONHelper.getStringSafe(json, "currency"));
        setDescription(JSONHelper.getStringSafe(json, "description"));
    }
    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Builds the display price by putting a fixed dollar sign in front of CurrencyUtil's
     * formatting of the amount; the currency field is not consulted here.
     */
    public String getAmountFormatted() {
        return "$" + CurrencyUtil.formatPrice(this.getAmount());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order float, string, string must match the Parcel constructor below, because a
        // Parcel is read back by position with no field names.
        dest.writeFloat(this.amount);
        dest.writeString(this.currency);
        dest.writeString(this.description);
    }

    /**
     * The empty constructor leaves amount at 0 and both strings null until the setters are called.
     */
    public DriveWayAvailabilityRate() {
    }

    protected DriveWayAvailabilityRate(Parcel in) {
        this.amount = in.readFloat();
        this.currency = in.readString();
        this.description = in.readString();
    }

    public static final Parcelable.Creator<DriveWayAvailabilityRate> CREATOR = new Parcelable.Creator<DriveWayAvailabilityRate>() {
        @Override
        public DriveWayAvailabilityRate createFromParcel(Parcel source) {
            return new DriveWayAvailabilityRate(source);
        }

        @Override
        public DriveWayAvailabilityRate[] newArray(int size) {
            return new DriveWayAvailabilityRate[size];
        }
    };
}
