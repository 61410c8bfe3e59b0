/*
 * Keeps per-user state for each suggestion, a seen flag plus received and activated dates, in a
 * "suggestion" table of the user database. It is keyed by the same id as the content table, and
 * SuggestionDAO merges these rows into every suggestion it reads. Rows are written by
 * insertOrUpdate and read one at a time by getSuggestionByID.
 */
package nz.co.zenteto.Suggestion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import nz.co.zenteto.db.UserDBConnectionHelper;
import nz.co.zenteto.db.dao.DAO;
import nz.co.zenteto.db.dao.DAOResultFactory;
import nz.co.zenteto.db.dao.DAOResultIterator;

public class SuggestionHelperDAO extends DAO implements DAOResultIterator<Suggestion> {

	private final String tableName = "suggestion";
	private String[] columns = { "id", "is_seen", "date_received", "date_activated" };

	public SuggestionHelperDAO(Context c) {
		super(c, UserDBConnectionHelper.getInstance(c));
	}
	
	public void insertOrUpdate(Suggestion suggestion) {
		insertWithOnConflict(tableName, buildContentValues(suggestion));
	}

	@Override
	public Suggestion getResultFromRow(Cursor c) {
		
		Suggestion s = new Suggestion();
		
		s.setId(getLong(c, "id"));
		s.setSeen(getBoolean(c, "is_seen"));
		// Dates here are read with getDate and written with putDate, unlike the seconds-based
		// expiry in the content table.
		s.setDateReceived(getDate(c, "date_received"));
		s.setDateActivated(getDate(c, "date_activated"));
		
		return s;
	}


	public ContentValues buildContentValues(Suggestion suggestion) {
		
		final ContentValues values = new ContentValues();

		values.put("id", suggestion.getId());
		values.put("is_seen", putBoolean(suggestion.isSeen()));
		values.put("date_received", putDate(suggestion.getDateReceived()));
		values.put("date_activated", putDate(suggestion.getDateActivated()));

		return values;
	}

	public Suggestion getSuggestionByID(long id) {

		QueryBuilder qb = new QueryBuilder();
		qb.table(tableName)
				.columns(columns)
				.where("id = ?")
				.whereArgs(String.valueOf(id));

		return new DAOResultFactory<>(retrieve(qb), this).getSingleResult();

	}

	/**
	 * Passes no selection to update, marking the stored rows seen; suggestions that have no row in
	 * this table yet get none created.
	 */
	public void setAllSeen() {
		ContentValues cv = new ContentValues();
		cv.put("is_seen", putBoolean(true));
		update(tableName, cv);
	}

}
