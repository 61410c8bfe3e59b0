/*
 * Holds one user submission waiting to be sent: its JSON content, a type string, the
 * point-of-interest id it refers to and a sent flag. A raw UserInputable can be attached and later
 * turned into the JSON content by convertRawInput. Instances move between components as parcels
 * and are stored as rows by UserInputDAO, which keeps every field except the raw input.
 */
package nz.co.zenteto.userinputs;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInput implements Parcelable {

    public static final boolean SENT = true;
    public static final boolean NOT_SENT = false;
    public static final String TYPE_PHOTO = "photo";
    public static final String TYPE_COMMENT = "comment";
    public static final String TYPE_SHOUTOUT = "shout_out";
    public static final String TYPE_PROBLEM = "problem";
    public static final String TYPE_EVENT_TRACKING = "event_tracking";
    public static final String TYPE_POI = "poi";
    public static final String TYPE_POI_WITH_PHOTO = "poi_photo";

    /**
     * Stays null until the input has a database row, and UserInputDAO writes _id only when it is
     * non-null.
     */
    private Long id;
    private boolean isSent = false;
    private JSONObject content;
    private String type;
    private Long poiId = 0L;
    /**
     * The copy constructor does not copy this field and UserInputDAO has no column for it, so only
     * parcels carry it.
     */
    private UserInputable rawUserInput;


    public UserInput() {
    }

    public UserInput(long poiId, String type) {
        this.poiId = poiId;
        this.type = type;
    }

    public UserInput(Long id, boolean isSent, JSONObject content, String type, long poiId) {
        this.id = id;
        this.isSent = isSent;
        this.content = content;
        this.type = type;
        this.poiId = poiId;
    }

    public UserInput(UserInput originalInput) {
        this.id = originalInput.getId();
        this.isSent = originalInput.isSent();

        try {
            // The content is copied by reparsing its string form, so the copy shares no objects
            // with the original. If parsing fails or there is no content yet, the copy falls back
            // to sharing the original object.
            this.content = new JSONObject(originalInput.getContent().toString()); //from string for deep copy
        } catch (JSONException | NullPointerException e) {
            this.content = originalInput.getContent();
        }

        this.type = originalInput.getType();
        this.poiId = originalInput.getPoiId();
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. If the content string does not
     * parse, content is left null.
     */
    protected UserInput(Parcel in) {
        // readValue pairs with writeValue, so a null id or poiId survives the round trip.
        id = (Long) in.readValue(Long.class.getClassLoader());
        isSent = in.readByte() != 0x00;
        try {
            content = new JSONObject(in.readString());
        } catch (JSONException | NullPointerException jsonEx) {

        }
        type = in.readString();
        poiId = (Long) in.readValue(Long.class.getClassLoader());
        rawUserInput = in.readParcelable(UserInputable.class.getClassLoader());
    }

    public UserInput(JSONObject content, String type) {
        this.content = content;
        this.type = type;
    }

    public UserInput(JSONObject content, String type, long poiId) {
        this.content = content;
        this.type = type;
        this.poiId = poiId;
    }

    public Long getId() {
        return id;
    }

    public boolean isSent() {
        return isSent;
    }

    /**
     * This overload of isSent sets the flag instead of reading it.
     */
    public void isSent(boolean isSent) {
        this.isSent = isSent;
    }

    public JSONObject getContent() {
        return content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getPoiId() {
        return poiId;
    }

    public void setPoiId(Long poiId) {
        this.poiId = poiId;
    }


    public UserInputable getRawUserInput() {
        return rawUserInput;
    }

    /**
     * Pushes this input's poiId into the raw object before keeping it, so both refer to the same
     * point of interest. A null argument or a null poiId throws NullPointerException.
     */
    public void setRawUserInput(UserInputable rawUserInput) {
        rawUserInput.setPoiId(poiId);
        this.rawUserInput = rawUserInput;
    }

    /**
     * Needs a raw input to be set first, and replaces any existing content with that input's JSON.
     */
    public void convertRawInput(Context context) throws JSONException {
        content = rawUserInput.toJSON(context);
    }

    /**
     * Decides by whether the content has a file_path key, not by the type, and needs content to be
     * non-null.
     */
    public boolean isTypePhoto() {
        return getContent().has("file_path");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeByte((byte) (isSent ? 0x01 : 0x00));
        dest.writeString(content == null ? null : content.toString());
        dest.writeString(type);
        dest.writeValue(poiId);
        dest.writeParcelable(rawUserInput, flags);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<UserInput> CREATOR = new Parcelable.Creator<UserInput>() {
        @Override
        public UserInput createFromParcel(Parcel in) {
            return new UserInput(in);
        }

        @Override
        public UserInput[] newArray(int size) {
            return new UserInput[size];
        }
    };
}
