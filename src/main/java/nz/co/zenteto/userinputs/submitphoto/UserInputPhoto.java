/*
 * Represents one chosen photo with its selection flag, its owning user and the poi it belongs to,
 * and builds the JSON update body for it. The fragment creates it with a user id, attaches the
 * ChosenImage and toggles selection. The poi ids are set through setPoiId or setRemotePoiId. It is
 * Parcelable so the fragment's list survives recreation.
 */
package nz.co.zenteto.userinputs.submitphoto;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.kbeanie.multipicker.api.entity.ChosenImage;

import nz.co.zenteto.userinputs.UserInputable;
import nz.co.zenteto.util.TimeUtil;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInputPhoto implements Parcelable, UserInputable {

    private long poiId;
    private long remotePoiId;
    private long userId;
    private ChosenImage chosenImage;
    private boolean isSelected;

    public static String IMAGE_FILE_PREFIX = "file_";
    public static String FILE_NAME_KEY = "file_id";

    @Override
    public JSONObject toJSON(Context context) {
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("action", "update");
            // With poiId 0 the body carries remote_id, otherwise poi_id. In both cases file_id
            // joins that id and the image base name with no separator: remotePoiId 42 and display
            // name IMG_7.jpg give "42IMG_7".
            if(poiId == 0) {
                jsonBody.put("remote_id", remotePoiId);
                // file id built from the poi id and the image base name
                jsonBody.put(FILE_NAME_KEY, remotePoiId + getFileNameWithoutExtension());
            } else {
                jsonBody.put("poi_id", poiId);
                // file id built from the poi id and the image base name
                jsonBody.put(FILE_NAME_KEY, poiId + getFileNameWithoutExtension());
            }
            // photo_title is always sent as an empty string.
            jsonBody.put("photo_title", "");
            jsonBody.put("timestamp", TimeUtil.getCurrentTimeInSeconds());
            // file_path is the local original path of the chosen image.
            jsonBody.put("file_path",  chosenImage.getOriginalPath());
        } catch (JSONException e) {
            // A JSONException is printed and the partly filled object is still returned.
            e.printStackTrace();
        }

        return jsonBody;
    }

    @Override
    public long getPoiId() {
        return poiId;
    }

    @Override
    public void setPoiId(long poiId) {
        this.poiId = poiId;
    }

    public long getUserId() {
        return userId;
    }

    public ChosenImage getChosenImage() {
        return chosenImage;
    }

    public void setChosenImage(ChosenImage chosenImage) {
        this.chosenImage = chosenImage;
    }


    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public UserInputPhoto(long userId) {
        this.userId = userId;
    }

    private String getFileNameWithoutExtension() {
        // getBaseName drops any directory part and only the last extension, so "a/b.photo.jpg"
        // becomes "b.photo".
        return FilenameUtils.getBaseName(chosenImage.getDisplayName());
    }

    public void setRemotePoiId(long remotePoiId) {
        this.remotePoiId = remotePoiId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these four values in this exact order; changing one side
        // without the other corrupts the read.
        dest.writeLong(this.poiId);
        dest.writeLong(this.userId);
        dest.writeParcelable(this.chosenImage, flags);
        // The boolean is stored as a byte, 1 for selected, and any nonzero byte reads back as
        // true.
        dest.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
    }

    protected UserInputPhoto(Parcel in) {
        this.poiId = in.readLong();
        this.userId = in.readLong();
        // ChosenImage's class loader is passed so the nested Parcelable can be rebuilt.
        this.chosenImage = in.readParcelable(ChosenImage.class.getClassLoader());
        this.isSelected = in.readByte() != 0;
    }

    public static final Parcelable.Creator<UserInputPhoto> CREATOR = new Parcelable.Creator<UserInputPhoto>() {
        @Override
        public UserInputPhoto createFromParcel(Parcel source) {
            return new UserInputPhoto(source);
        }

        @Override
        public UserInputPhoto[] newArray(int size) {
            return new UserInputPhoto[size];
        }
    };
}
