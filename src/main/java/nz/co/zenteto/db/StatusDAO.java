/*
 * Reads and writes the single status table in the POI database. getStatus queries three columns
 * and turns the one row into a Status through getResultFromRow. The two update methods write
 * update_id, and update also writes the timestamp. poll_version is read but never written by this
 * class.
 */
package nz.co.zenteto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import nz.co.zenteto.db.dao.DAO;
import nz.co.zenteto.db.dao.DAOResultFactory;
import nz.co.zenteto.db.dao.DAOResultIterator;

public class StatusDAO extends DAO implements DAOResultIterator<Status> {
	
	private final String tableName = "status";
	private String[] columns = { "poll_version", "update_id", "update_timestamp" };
	

	public StatusDAO(Context context) {
		super(context, CamperMateDBConnectionHelper.getInstance(context));
	}
	
	public Status getResultFromRow(Cursor cursor) {
		Status status = new Status();
		status.setDbVersion(getInt(cursor, "poll_version"));
		status.setUpdateId(getInt(cursor, "update_id"));
		status.setLastUpdated(getDateFromSeconds(cursor, "update_timestamp"));	
		return status;
		
	}
	private ContentValues buildContentValues(Status status) {
		ContentValues values = new ContentValues();
		values.put("update_id", status.getUpdateId());
		// Milliseconds are divided down to whole seconds to match getDateFromSeconds on read; for
		// example, 1,700,000,000,999 ms is stored as 1,700,000,000. lastUpdated must be set, or
		// getTime fails.
		values.put("update_timestamp", status.getLastUpdated().getTime()/1000);
		return values;
	}
	public void update(Status status) {
		// No row filter is passed here, so which rows change depends on DAO.update.
		update(tableName, buildContentValues(status));
	}
	/**
	 * Writes only update_id and leaves the stored timestamp unchanged.
	 */
	public void updateUpdateId(long id) {
		ContentValues values = new ContentValues();
		values.put("update_id", id);
		update(tableName, values);
	}
	
	public Status getStatus() throws SQLException {
		QueryBuilder query = new QueryBuilder();
		query.table(tableName).columns(columns);
		return new DAOResultFactory<Status>(retrieve(query), this).getSingleResult();
	}

}
