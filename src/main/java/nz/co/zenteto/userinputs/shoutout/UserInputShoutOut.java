/*
 * Holds the text of a shout-out, carries it across Parcel boundaries and turns it into the JSON
 * body for upload. Only the content is parceled. toJSON adds the current time and, when it can be
 * read, the last fetched location.
 */
package nz.co.zenteto.userinputs.shoutout;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import nz.co.zenteto.GeoZoneApplication;
import nz.co.zenteto.userinputs.UserInputable;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.LocationException;
import nz.co.zenteto.util.TimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInputShoutOut implements Parcelable, UserInputable {

    private String content;

    public UserInputShoutOut(){

    }


    /**
     * A shout-out has no poi: the getter returns 0 and the setter ignores its argument.
     */
    @Override
    public long getPoiId() {
        return 0;
    }

    @Override
    public void setPoiId(long poiId) {

    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only content is written, so the Parcel constructor reads back exactly one string.
        dest.writeString(this.content);
    }

    protected UserInputShoutOut(Parcel in) {
        this.content = in.readString();
    }

    @Override
    public JSONObject toJSON(Context context) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", this.getContent());
        // The timestamp is in seconds and is taken when toJSON is called, not when the text was
        // typed.
        jsonObject.put("timestamp", TimeUtil.getCurrentTimeInSeconds());
        // If the location cannot be read, the LocationException is printed and the object is
        // returned with only message and timestamp.
        try {
            jsonObject.put("latitude", AppSettings.getLastFetchedLocation(GeoZoneApplication.getAppContext()).getLatitude());
            jsonObject.put("longitude", AppSettings.getLastFetchedLocation(GeoZoneApplication.getAppContext()).getLongitude());
        } catch (LocationException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<UserInputShoutOut> CREATOR = new Parcelable.Creator<UserInputShoutOut>() {
        @Override
        public UserInputShoutOut createFromParcel(Parcel source) {
            return new UserInputShoutOut(source);
        }

        @Override
        public UserInputShoutOut[] newArray(int size) {
            return new UserInputShoutOut[size];
        }
    };
}
