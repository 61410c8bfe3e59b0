/*
 * Holds one user comment on a point of interest, with its text and any reply in four languages, a
 * rating, a photo id and the import action that says what to do with it. Instances come from a
 * server JSON object through the JSONObject constructor, from a locally stored submission through
 * fromUserInput, from a database row built by CommentDAO, or from a Parcel when passed between
 * Android components. The eight text getters trim on the way out, so the stored fields keep their
 * original spacing. Equality and hashing rest on id alone, so two instances with the same id are
 * equal even if their text differs.
 */
package nz.co.zenteto.profile.comment;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import nz.co.zenteto.userinputs.UserInput;
import nz.co.zenteto.util.JSONHelper;
import nz.co.zenteto.util.LanguageUtil;
import nz.co.zenteto.util.SharedConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user comment on a POI.
 */
public class Comment implements Parcelable {

    /**
     * Rating values compared against getRating; CommentListAdapter picks a separate drawable for
     * each of these three.
     */
    public static final int RATING_POSITIVE = 1;
    public static final int RATING_NEUTRAL = 0;
    public static final int RATING_NEGATIVE = -1;
    /**
     * Server or database row id; the only field used by equals and hashCode, and the value
     * CommentDAO writes to the _id column.
     */
    private long id;
    private long poiId;
    private long userId;
    /**
     * Filled from UNIX time in JSON and from seconds in the database; may be null, which
     * getModifiedString and the Parcel code both handle.
     */
    private Date modified;
    private String commentEN;
    private String commentZH;
    private String commentDE;
    private String commentFR;
    private String replyEN;
    private String replyZH;
    private String replyDE;
    private String replyFR;
    private int rating;
    private long photoId;
    /**
     * Language names for the comment and reply text, turned into LanguageUtil.LanguageCode
     * constants by the matching code getters below.
     */
    private String commentOriginalLanguage;
    private String replyOriginalLanguage;
    /**
     * Set by the JSON constructor and restored by the Parcel constructor; a comment built with the
     * no-argument constructor keeps null here.
     */
    private SharedConstants.ImportAction importAction;

    public Comment() {
    }

    public Comment (JSONObject comment) throws JSONException {

        // The action is read first because it decides whether the rest of the record is read;
        // "update" and "delete" match in any letter case and any other value counts as NEW.
        setImportAction(JSONHelper.getStringSafe(comment, "action"));

        setId(JSONHelper.getLongSafe(comment, "_id"));

        // Only id and action are read for deleted comments.
        if (getImportAction() == SharedConstants.ImportAction.DELETE) {
            return;
        }


        setCommentEN(JSONHelper.getStringSafe(comment, "comment_text_en"));
        setCommentZH(JSONHelper.getStringSafe(comment, "comment_text_zh"));
        setCommentDE(JSONHelper.getStringSafe(comment, "comment_text_de"));
        setCommentFR(JSONHelper.getStringSafe(comment, "comment_text_fr"));

        setReplyEN(JSONHelper.getStringSafe(comment, "reply_text_en"));
        setReplyZH(JSONHelper.getStringSafe(comment, "reply_text_zh"));
        setReplyDE(JSONHelper.getStringSafe(comment, "reply_text_de"));
        setReplyFR(JSONHelper.getStringSafe(comment, "reply_text_fr"));

        setModified(JSONHelper.getUNIXDateTimeSafe(comment, "modified"));
        setPoiId(JSONHelper.getLongSafe(comment, "poi_id"));
        setUserId(JSONHelper.getLongSafe(comment, "user_id"));
        setPhotoId(JSONHelper.getLongSafe(comment, "photo_id"));
        setRating(JSONHelper.getIntSafe(comment, "rating"));

        setCommentOriginalLanguage(JSONHelper.getStringSafe(comment, "comment_text_language"));
        setReplyOriginalLanguage(JSONHelper.getStringSafe(comment, "reply_text_language"));
    }

    /**
     * Creates a comment from a user input.
     *
     * @param userInput the input containing the comment.
     * @return Comment created.
     * @throws JSONException if the input content can't be read.
     */
    public static Comment fromUserInput(UserInput userInput) throws JSONException {

        // Only the POI id, the English text, the timestamp and the rating are filled; id stays at
        // its default 0 and importAction stays null.
        JSONObject inputContent = userInput.getContent();

        Comment comment = new Comment();

        comment.setPoiId(userInput.getPoiId());
        // The user's text goes into the English field whatever language it was typed in, and no
        // original language is recorded.
        comment.setCommentEN(JSONHelper.getStringSafe(inputContent, "comment_text"));
        comment.setModified(JSONHelper.getUNIXDateTimeSafe(inputContent, "timestamp"));
        comment.setRating(JSONHelper.getIntSafe(inputContent, "rating"));

        return comment;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPoiId() {
        return poiId;
    }

    public void setPoiId(long poiId) {
        this.poiId = poiId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    /**
     * Returns null when unset and otherwise the text without leading or trailing whitespace; the
     * other seven text getters follow the same rule, while the field and the Parcel keep the
     * untrimmed value.
     */
    public String getCommentEN() {
        return commentEN == null ? null : commentEN.trim();
    }

    public void setCommentEN(String commentEN) {
        this.commentEN = commentEN;
    }

    public String getCommentZH() { return commentZH == null ? null : commentZH.trim(); }

    public void setCommentZH(String commentZH) {
        this.commentZH = commentZH;
    }

    public String getCommentDE() { return commentDE == null ? null : commentDE.trim(); }

    public void setCommentDE(String commentDE) {
        this.commentDE = commentDE;
    }

    public String getCommentFR() { return commentFR == null ? null : commentFR.trim(); }

    public void setCommentFR(String commentFR) {
        this.commentFR = commentFR;
    }

    public String getReplyEN() {
        return replyEN == null ? null : replyEN.trim();
    }

    public void setReplyEN(String replyEN) {
        this.replyEN = replyEN;
    }

    public String getReplyZH() {
        return replyZH == null ? null : replyZH.trim();
    }

    public void setReplyZH(String replyZH) {
        this.replyZH = replyZH;
    }

    public String getReplyDE() { return replyDE == null ? null : replyDE.trim(); }

    public void setReplyDE(String replyDE) {
        this.replyDE = replyDE;
    }

    public String getReplyFR() { return replyFR == null ? null : replyFR.trim(); }

    public void setReplyFR(String replyFR) {
        this.replyFR = replyFR;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public String getCommentOriginalLanguage() {
        return commentOriginalLanguage;
    }

    public void setCommentOriginalLanguage(String commentOriginalLanguage) {
        this.commentOriginalLanguage = commentOriginalLanguage;
    }

    public String getReplyOriginalLanguage() {
        return replyOriginalLanguage;
    }

    public void setReplyOriginalLanguage(String replyOriginalLanguage) {
        this.replyOriginalLanguage = replyOriginalLanguage;
    }

    /**
     * Enum.valueOf needs an exact, case-sensitive name: "en" maps to LanguageCode.en, while "EN"
     * or an unknown name throws IllegalArgumentException and a null field throws
     * NullPointerException.
     */
    public LanguageUtil.LanguageCode getReplyOriginalLanguageCode() throws IllegalArgumentException, NullPointerException {
        return LanguageUtil.LanguageCode.valueOf(replyOriginalLanguage);
    }

    /**
     * Same conversion for the comment's language, with the same exceptions on a null or unmatched
     * name.
     */
    public LanguageUtil.LanguageCode getCommentOriginalLanguageCode() throws IllegalArgumentException, NullPointerException {
        return LanguageUtil.LanguageCode.valueOf(commentOriginalLanguage);
    }

    public SharedConstants.ImportAction getImportAction() {
        return importAction;
    }

    /**
     * Private because only the JSON constructor sets the action from text; the Parcel constructor
     * assigns the field directly.
     */
    private void setImportAction(String action) {
        if (action.equalsIgnoreCase("update")) {
            importAction = SharedConstants.ImportAction.UPDATE;
        } else if (action.equalsIgnoreCase("delete")) {
            importAction = SharedConstants.ImportAction.DELETE;
        } else {
            importAction = SharedConstants.ImportAction.NEW;
        }
    }

    /**
     * Formats only the date part in the default locale's style, or returns an empty string when no
     * date is set.
     */
    public String getModifiedString() {
        if (modified == null) {
            return "";
        }
        DateFormat formatter = DateFormat.getDateInstance();
        // Pinned to UTC so the shown day does not move with the device's time zone; a comment
        // modified late in the UTC day would otherwise show as the next day on a device east of
        // UTC.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(modified);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Comment comment = (Comment) o;

        // Only ids are compared, so a stored comment and a freshly imported copy with changed text
        // count as equal.
        return id == comment.id;
    }

    @Override
    public int hashCode() {
        // Same mixing as Long.hashCode: the high 32 bits are XORed into the low 32, so id 5 gives
        // 5 and id 4294967297 (high and low halves both 1) gives 0.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Parcel constructor reads back in exactly
        // the same order; adding, removing or moving a field must change both places together.
        dest.writeLong(this.id);
        dest.writeLong(this.poiId);
        dest.writeLong(this.userId);
        // A missing date is written as -1 and turned back into null on read.
        dest.writeLong(this.modified != null ? this.modified.getTime() : -1);
        dest.writeString(this.commentEN);
        dest.writeString(this.commentZH);
        dest.writeString(this.commentDE);
        dest.writeString(this.commentFR);
        dest.writeString(this.replyEN);
        dest.writeString(this.replyZH);
        dest.writeString(this.replyDE);
        dest.writeString(this.replyFR);
        dest.writeInt(this.rating);
        dest.writeLong(this.photoId);
        dest.writeString(this.commentOriginalLanguage);
        dest.writeString(this.replyOriginalLanguage);
        // The enum travels as its ordinal, with -1 for null, so reading relies on ImportAction
        // keeping the same constant order on both sides.
        dest.writeInt(this.importAction == null ? -1 : this.importAction.ordinal());
    }

    protected Comment(Parcel in) {
        this.id = in.readLong();
        this.poiId = in.readLong();
        this.userId = in.readLong();
        long tmpModified = in.readLong();
        this.modified = tmpModified == -1 ? null : new Date(tmpModified);
        this.commentEN = in.readString();
        this.commentZH = in.readString();
        this.commentDE = in.readString();
        this.commentFR = in.readString();
        this.replyEN = in.readString();
        this.replyZH = in.readString();
        this.replyDE = in.readString();
        this.replyFR = in.readString();
        this.rating = in.readInt();
        this.photoId = in.readLong();
        this.commentOriginalLanguage = in.readString();
        this.replyOriginalLanguage = in.readString();
        int tmpImportAction = in.readInt();
        this.importAction = tmpImportAction == -1 ? null : SharedConstants.ImportAction.values()[tmpImportAction];
    }

    /**
     * Required by Parcelable so Android can rebuild Comment objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
