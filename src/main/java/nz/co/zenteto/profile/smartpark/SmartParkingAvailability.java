/*
 * Holds one parking availability entry read from a JSON object: the spot, booked and available
 * counts, an optional rate description and a date. The constructor fills every field once, the
 * setters allow later changes, and getDateFromatted renders the stored date as localized text.
 */
package nz.co.zenteto.profile.smartpark;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import nz.co.zenteto.util.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartParkingAvailability {

    private int total;

    private int booked;

    private int availalbe;

    private String rateDescription;

    private Date date;

    /**
     * Reads the three counts through JSONHelper; the rate description is set only when a "rate"
     * object exists and has a "description" key, otherwise it stays null.
     */
    public SmartParkingAvailability(JSONObject obj) throws JSONException {
        total=JSONHelper.getIntSafe(obj,"spots");
        booked=JSONHelper.getIntSafe(obj,"booked");
        availalbe=JSONHelper.getIntSafe(obj,"available");
        JSONObject rate= JSONHelper.getJsonObjectSafe(obj,"rate");
        if(rate != null && rate.has("description")){
            rateDescription=JSONHelper.getStringSafe(rate, "description");
        }
        date=JSONHelper.getDateTimeWithTimeZoneSafeWithoutMicroseconds(obj,"date");
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getBooked() {
        return booked;
    }

    public void setBooked(int booked) {
        this.booked = booked;
    }

    public int getAvailalbe() {
        return availalbe;
    }

    public void setAvailalbe(int availalbe) {
        this.availalbe = availalbe;
    }

    public String getRateDescription() {
        return rateDescription;
    }

    public void setRateDescription(String rateDescription) {
        this.rateDescription = rateDescription;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
    /**
     * Uses the default locale with the FULL date style and the LONG time style, so the output
     * varies by device; the date must already be set.
     */
    public String getDateFromatted() {
        return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.LONG, Locale.getDefault()).format(date);
    }
}
