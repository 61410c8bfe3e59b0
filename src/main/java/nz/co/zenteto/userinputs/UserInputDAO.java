/*
 * Persists UserInput objects in the user_input table and maps rows back into them through
 * getResultFromRow, which DAOResultFactory calls for each cursor row. Inputs are written with a
 * plain insert or with conflict handling. They are read back as a batch of unsent items or as a
 * single comment for a point of interest, and removed by id; removing a photo input also deletes
 * its file.
 */
package nz.co.zenteto.userinputs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import nz.co.zenteto.db.UserDBConnectionHelper;
import nz.co.zenteto.db.dao.DAO;
import nz.co.zenteto.db.dao.DAOResultFactory;
import nz.co.zenteto.db.dao.DAOResultIterator;
import nz.co.zenteto.util.FileUtil;

import org.json.JSONException;

public class UserInputDAO extends DAO implements DAOResultIterator<UserInput> {

    private final String tableName = "user_input";
    private String[] columns = {"_id", "isSent", "content", "type", "poi_id"};

    public UserInputDAO(Context context) {
        super(context, UserDBConnectionHelper.getInstance(context));
    }

    @Override
    public UserInput getResultFromRow(Cursor resultRow) {
        return new UserInput(
                getLong(resultRow, "_id"),
                getBoolean(resultRow, "isSent"),
                getJSONObject(resultRow, "content"),
                getString(resultRow, "type"),
                getLong(resultRow, "poi_id")
        );
    }

    /**
     * _id is left out when the input has none so the database can assign it. The flag and the
     * content go through the base class's converters so that queries can match their stored form.
     */
    private ContentValues buildContentValues(UserInput userInput) {
        ContentValues cv = new ContentValues();
        if (userInput.getId() != null) {
            cv.put("_id", userInput.getId());
        }
        cv.put("isSent", putBoolean(userInput.isSent()));
        cv.put("content", putJSONObject(userInput.getContent()));
        cv.put("type", userInput.getType());
        cv.put("poi_id", userInput.getPoiId());
        return cv;
    }

    public long insertUserInput(UserInput userInput) {
        return insert("user_input", buildContentValues(userInput));
    }

    public long insertOrUpdate(UserInput userInput) {
        return insertWithOnConflict("user_input", buildContentValues(userInput));
    }

    /**
     * Returns at most 500 unsent inputs, lowest id first. NOT_SENT goes through putBoolean and is
     * then turned into a string so the argument matches the stored flag.
     */
    public List<UserInput> getUnsentUserInputs() {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.table(tableName).columns(columns)
                .where("isSent = ?")
                .whereArgs(String.valueOf(putBoolean(UserInput.NOT_SENT)))
                .limit("500")
                .orderBy("_id ASC");
        Cursor inputCursor = retrieve(queryBuilder);

        DAOResultFactory<UserInput> inputResultFactory = new DAOResultFactory<>(inputCursor, this);

        return inputResultFactory.toArray();
    }

    /**
     * Looks up the comment-type input stored for the given point-of-interest id.
     */
    public UserInput getCommentInputByPoiID(long id) {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.table(tableName)
                .columns(columns)
                .where("type = ? AND poi_id = ?")
                .whereArgs(UserInput.TYPE_COMMENT, String.valueOf(id));
        Cursor inputCursor = retrieve(queryBuilder);
        DAOResultFactory<UserInput> inputResultFactory = new DAOResultFactory<>(inputCursor, this);
        return inputResultFactory.getSingleResult();
    }

    public void delete(List<UserInput> inputList) {
        for (UserInput input : inputList) {
            delete(tableName, "_id = ?", String.valueOf(input.getId()));
        }
    }

    // comments are kept and stored with the given sent flag, all other inputs are deleted
    public void deleteExcludingComments(List<UserInput> inputList, boolean markCommentsSent) {
        for (UserInput input : inputList) {
            if (input.getType().equals(UserInput.TYPE_COMMENT)) {
                // Comments are written back with insertOrUpdate, keyed by their id, so the changed
                // flag reaches their row.
                input.isSent(markCommentsSent);
                insertOrUpdate(input);
            } else {
                // A photo input's file is removed before its row. If file_path cannot be read, the
                // exception is ignored and the row is still deleted.
                if (input.isTypePhoto()) {
                    try {
                        FileUtil.deleteFromPath(input.getContent().getString("file_path"));
                    } catch (JSONException ex) {

                    }
                }
                delete(tableName, "_id = ?", String.valueOf(input.getId()));
            }
        }
    }
}
