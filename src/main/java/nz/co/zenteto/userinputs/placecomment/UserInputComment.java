/*
 * Extends a place comment with an action saying whether to add-or-replace or delete it. It builds
 * the JSON submitted as user input and parcels itself with the action appended after the parent's
 * fields.
 */
package nz.co.zenteto.userinputs.placecomment;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import nz.co.zenteto.profile.comment.Comment;
import nz.co.zenteto.userinputs.UserInputable;
import nz.co.zenteto.util.TimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInputComment extends Comment implements Parcelable, UserInputable {

    /**
     * Compared case-insensitively in toJSON, where only DELETE_ACTION changes the output.
     */
    public static String ADD_REPLACE_ACTION = "addOrReplace";
    public static String DELETE_ACTION = "delete";

    private String action;

    // create an object from a comment
    public UserInputComment(Comment comment){
        // Copies only the POI id, text and rating; the action stays null until setAction is
        // called.
        this.setPoiId(comment.getPoiId());
        this.setCommentEN(comment.getCommentEN());
        this.setRating(comment.getRating());
    }

    @Override
    public JSONObject toJSON(Context context) throws JSONException {
        // The add-or-replace form has no action key, while a delete adds action "delete" and
        // blanks comment_text. The timestamp is taken at serialization time, in seconds.
        JSONObject addOrReplace = new JSONObject();

        try {
            addOrReplace.put("user_id", getUserId());
            addOrReplace.put("poi_id", getPoiId());
            addOrReplace.put("comment_text", getCommentEN());
            addOrReplace.put("timestamp", TimeUtil.getCurrentTimeInSeconds());
            addOrReplace.put("rating", getRating());
            addOrReplace.put("photo_id", null);

            if(action.equalsIgnoreCase(DELETE_ACTION)){
                addOrReplace.put("action", DELETE_ACTION);
                // add empty content
                addOrReplace.put("comment_text", "");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return addOrReplace;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The action is written after the parent's fields, and the Parcel constructor reads it in
        // the same order, so the two must stay in step.
        super.writeToParcel(dest, flags);
        dest.writeString(this.action);
    }

    public UserInputComment() {
    }

    protected UserInputComment(Parcel in) {
        super(in);
        this.action = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<UserInputComment> CREATOR = new Parcelable.Creator<UserInputComment>() {
        @Override
        public UserInputComment createFromParcel(Parcel source) {
            return new UserInputComment(source);
        }

        @Override
        public UserInputComment[] newArray(int size) {
            return new UserInputComment[size];
        }
    };
}
