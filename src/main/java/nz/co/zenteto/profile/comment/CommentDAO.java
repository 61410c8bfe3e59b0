/*
 * Stores comments in the local user_comment table and reads them back, passing the comment and
 * reply text through the inherited cypher on the way in and out. Rows become Comment objects in
 * getResultFromRow, which DAOResultFactory calls for each cursor row, while writes go through
 * buildContentValues and an insert that replaces rows on conflict. It also turns server JSON
 * arrays into comments, looks up the user's own submitted comment among stored user inputs, and
 * answers whether a user has commented on a POI.
 */
package nz.co.zenteto.profile.comment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import nz.co.zenteto.db.CamperMateDBConnectionHelper;
import nz.co.zenteto.db.dao.DAO;
import nz.co.zenteto.db.dao.DAOResultFactory;
import nz.co.zenteto.db.dao.DAOResultIterator;
import nz.co.zenteto.userinputs.UserInput;
import nz.co.zenteto.userinputs.UserInputDAO;

import org.json.JSONArray;
import org.json.JSONException;

public class CommentDAO extends DAO implements DAOResultIterator<Comment> {

    private final String tableName = "user_comment";
    /**
     * Columns read by getCommentsByPoiID; each must match a name looked up in getResultFromRow.
     */
    private String[] columns;

    public CommentDAO(Context context) {
        super(context, CamperMateDBConnectionHelper.getInstance(context));
        columns = new String[]{"_id", "poi_id", "user_id",
                "modified", "comment_text_en", "comment_text_de",
                "comment_text_fr", "comment_text_zh",
                "reply_text_en", "reply_text_de",
                "reply_text_fr", "reply_text_zh",
                "rating", "photo_id", "comment_text_language",
                "reply_text_language"};
    }

    @Override
    public Comment getResultFromRow(Cursor cursor) {

        // The shared cypher gets this row's id before any decipher call below, so every text
        // column of the row is deciphered after that id is set.
        cypher.setId(getLong(cursor, "_id"));

        Comment comment = new Comment();
        comment.setCommentEN(decipher(getString(cursor, "comment_text_en")));
        comment.setCommentZH(decipher(getString(cursor, "comment_text_zh")));
        comment.setCommentDE(decipher(getString(cursor, "comment_text_de")));
        comment.setCommentFR(decipher(getString(cursor, "comment_text_fr")));

        comment.setReplyEN(decipher(getString(cursor, "reply_text_en")));
        comment.setReplyZH(decipher(getString(cursor, "reply_text_zh")));
        comment.setReplyDE(decipher(getString(cursor, "reply_text_de")));
        comment.setReplyFR(decipher(getString(cursor, "reply_text_fr")));

        comment.setId(getLong(cursor, "_id"));
        // The column holds whole seconds, so the date comes back with its milliseconds dropped.
        comment.setModified(getDateFromSeconds(cursor, "modified"));
        comment.setPoiId(getLong(cursor, "poi_id"));
        comment.setUserId(getLong(cursor, "user_id"));
        comment.setPhotoId(getLong(cursor, "photo_id"));
        comment.setRating(getInt(cursor, "rating"));

        // Language columns are read as stored, without deciphering.
        comment.setCommentOriginalLanguage(getString(cursor, "comment_text_language"));
        comment.setReplyOriginalLanguage(getString(cursor, "reply_text_language"));

        return comment;
    }

    private ContentValues buildContentValues(Comment comment) {
        ContentValues values = new ContentValues();

        // Must come before the cipher calls below, matching getResultFromRow, which sets the same
        // id before deciphering.
        cypher.setId(comment.getId());

        values.put("_id", comment.getId());
        // Integer division cuts milliseconds to whole seconds, e.g. 1500000000123 becomes
        // 1500000000; the comment must have a modified date to be stored.
        values.put("modified", comment.getModified().getTime() / 1000);
        values.put("poi_id", comment.getPoiId());
        values.put("user_id", comment.getUserId());
        values.put("photo_id", comment.getPhotoId());
        values.put("rating", comment.getRating());

        // The getters trim, so the ciphered text carries no leading or trailing whitespace.
        values.put("comment_text_en", cipher(comment.getCommentEN()));
        values.put("comment_text_zh", cipher(comment.getCommentZH()));
        values.put("comment_text_de", cipher(comment.getCommentDE()));
        values.put("comment_text_fr", cipher(comment.getCommentFR()));

        values.put("reply_text_en", cipher(comment.getReplyEN()));
        values.put("reply_text_zh", cipher(comment.getReplyZH()));
        values.put("reply_text_de", cipher(comment.getReplyDE()));
        values.put("reply_text_fr", cipher(comment.getReplyFR()));

        values.put("comment_text_language", comment.getCommentOriginalLanguage());
        values.put("reply_text_language", comment.getReplyOriginalLanguage());

        return values;
    }

    /**
     * Creates a list of comments from a JSONArray.
     *
     * @param comments the JSONArray containing the comments
     * @return the List, or null if the JSON can't be read.
     */
    public List<Comment> getCommentsFromJson(JSONArray comments) {

        // One unreadable element makes the whole result null rather than a partial list; an empty
        // array gives an empty list.
        List<Comment> commentList;
        try {
            commentList = new ArrayList<>();
            for (int i = 0; i < comments.length(); i++) {
                Comment comment = new Comment(comments.getJSONObject(i));
                commentList.add(comment);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            commentList = null;
        }

        return commentList;
    }

    /**
     * Gets the comments for a POI.
     *
     * @param poiId ID of the POI to get comments for.
     * @return List of comments for the POI.
     */
    public List<Comment> getCommentsByPoiID(long poiId) {

        QueryBuilder q = new QueryBuilder();
        q.table(tableName).columns(columns).where("poi_id" + "=?")
                .whereArgs(String.valueOf (poiId)).orderBy("modified" + " DESC");

        // DAOResultFactory maps each row of this cursor through getResultFromRow, so the list
        // comes newest first.
        Cursor c = retrieve (q);

        DAOResultFactory<Comment> commentResultFactory = new DAOResultFactory<>(c, this);

        return commentResultFactory.toArray();
    }

    /**
     * Inserts a comment into the database or updates it if it already exists.
     *
     * @param comment the comment to store.
     */
    public void insertOrUpdate(Comment comment) {

        ContentValues values = buildContentValues(comment);
        // Overwrite existing entries
        insertWithOnConflict(tableName, values);
    }

    /**
     * Retrieves the comment the user submitted for a POI from the stored user inputs.
     *
     * @param poiId the ID of the POI.
     * @return the comment or null if no local comment found.
     */
    public Comment getSubmittedCommentByPoiID(long poiId) {

        Comment comment;
        UserInput commentInput;

        try {
            UserInputDAO uiDAO = new UserInputDAO(getContext());
            commentInput = uiDAO.getCommentInputByPoiID(poiId);
            // Any failure, including no stored input for the POI, yields null; the result holds
            // only what fromUserInput fills and is not read from user_comment.
            comment = Comment.fromUserInput(commentInput);
        } catch (Exception e) {
            comment = null;
        }

        return comment;
    }

    /**
     * Deletes a comment from the DB.
     *
     * @param comment the comment to delete.
     */
    public void delete(Comment comment) {
        delete("user_comment", "_id" + "=?", String.valueOf(comment.getId()));
    }

    /**
     * Linear scan of an already loaded list; an empty list gives false.
     */
    public static boolean hasUserComment(long userId, List<Comment> comments) {
        for (Comment comment : comments) {
            if (comment.getUserId() == userId) {
                return true;
            }
        }
        return false;
    }

    public boolean hasUserComment(long userId, long poiId) {
        // Counts matching rows in the database instead of a loaded list; COUNT returns one row
        // even when nothing matches, so moveToFirst has a row to read.
        Cursor countCursor = rawQuery("SELECT COUNT(" + "_id" + ") as count from " +
                "user_comment where " + "user_id" + " =? AND " + "poi_id" + " = ?",
                new String[]{String.valueOf(userId), String.valueOf(poiId)});
        try {
            countCursor.moveToFirst();
            return getInt(countCursor, "count") > 0;
        } finally {
            // Closed in finally so the cursor is released even if reading the count throws.
            countCursor.close();
        }
    }
}
