/*
 * Describes one day of driveway availability: its date, how many spots remain and the rate
 * charged. It is parsed from a JSON object whose nested "rate" object becomes a
 * DriveWayAvailabilityRate. The two format helpers turn the date into the day and month labels
 * that ParkingAvailabilityView shows. The Parcelable members let the object, with its nested rate,
 * be passed through Intents or Bundles.
 */
package nz.co.zenteto.profile.driveway;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

import nz.co.zenteto.util.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DrivewayAvailability implements Parcelable {
    private Date date;
    private int spotsAvailable;
    private DriveWayAvailabilityRate rate;

    public DrivewayAvailability(JSONObject json) throws JSONException {
        setDate(JSONHelper.getDateTimeUgly(json, "date"));
        setSpotsAvailable(JSONHelper.getIntSafe(json,"available"));
        setRate(new DriveWayAvailabilityRate(JSONHelper.getJsonObjectSafe(json, "rate")));
    }

    public int getSpotsAvailable() {
        return spotsAvailable;
    }

    public void setSpotsAvailable(int spotsAvailable) {
        this.spotsAvailable = spotsAvailable;
    }

    public DriveWayAvailabilityRate getRate() {
        return rate;
    }

    public void setRate(DriveWayAvailabilityRate rate) {
        this.rate = rate;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getMonth() {
        // "MMMM" gives the full month name in the device's default locale, for example "March".
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM");
        return sdf.format(getDate());
    }

    public String getDayDate() {
        // "EE dd" gives the short weekday name and a zero-padded day of month, for example "Tue
        // 05".
        SimpleDateFormat sdf = new SimpleDateFormat("EE dd");
        return sdf.format(getDate());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null date is written as -1 so the Parcel constructor can restore null; any other date
        // is stored as epoch milliseconds.
        dest.writeLong(this.date != null ? this.date.getTime() : -1);
        dest.writeInt(this.spotsAvailable);
        dest.writeParcelable(this.rate, flags);
    }

    public DrivewayAvailability() {
    }

    protected DrivewayAvailability(Parcel in) {
        long tmpDate = in.readLong();
        this.date = tmpDate == -1 ? null : new Date(tmpDate);
        this.spotsAvailable = in.readInt();
        // The rate's own class loader is passed so its CREATOR can be found when the nested object
        // is unparcelled.
        this.rate = in.readParcelable(DriveWayAvailabilityRate.class.getClassLoader());
    }

    public static final Parcelable.Creator<DrivewayAvailability> CREATOR = new Parcelable.Creator<DrivewayAvailability>() {
        @Override
        public DrivewayAvailability createFromParcel(Parcel source) {
            return new DrivewayAvailability(source);
        }

        @Override
        public DrivewayAvailability[] newArray(int size) {
            return new DrivewayAvailability[size];
        }
    };
}
