package nz.co.zenteto.db.dao;

import android.database.Cursor;

/**
 * Called once per row with the cursor already positioned; implementations should read the current
 * row and not move the cursor.
 */
public interface DAOResultIterator<E> {
	
	/**
	 * Use the passed in cursor to populate the expected
	 * result type.
	 */
	E getResultFromRow(Cursor row);
}
