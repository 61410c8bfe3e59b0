/*
 * Common way for DAOs to get a writable database from either helper.
 */
package nz.co.zenteto.db;

import android.database.sqlite.SQLiteDatabase;

public interface ConnectionHelper {
	public SQLiteDatabase getDB();
}
