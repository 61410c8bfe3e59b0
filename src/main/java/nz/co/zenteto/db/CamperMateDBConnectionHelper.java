/*
 * Process-wide SQLiteOpenHelper for the POI database file, whose version comes from a resource
 * integer. onCreate and onUpgrade are empty, so this helper never builds or changes the schema;
 * opening only tunes the connection. DAOs reach it through getInstance, and reinstatiateInstance
 * swaps in a fresh helper.
 */
package nz.co.zenteto.db;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import nz.co.zenteto.R;

public class CamperMateDBConnectionHelper extends SQLiteOpenHelper implements ConnectionHelper {
	public static final String poi_db_name = "geozonepois.db";
	
	
	private static CamperMateDBConnectionHelper instance;
	private static final String TAG = CamperMateDBConnectionHelper.class.getName();
	private CamperMateDBConnectionHelper(Context ctx) {
		// Raising the resource version calls the empty onUpgrade, which changes nothing in the
		// file.
		super(ctx, poi_db_name, null, ctx.getResources().getInteger(R.integer.dbVersion));
	}

	public void onCreate(SQLiteDatabase db) {}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {} 

	public SQLiteDatabase getDB() {
		return getWritableDatabase();
	}
	 @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	 @Override
	 public void onOpen(SQLiteDatabase db) {

		 	Cursor acursor = null;

		 	try {
		 	      acursor = db.rawQuery("PRAGMA synchronous=OFF", null);
		 	      acursor.moveToFirst();
		 	} finally {
		 		if (acursor != null)
		 			acursor.close();
		 	}



	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	        	 Cursor cursor = null;
	        		 	try {
	        		 		 cursor = db.rawQuery("PRAGMA journal_mode=PERSIST", null);
	        		 		 cursor.moveToFirst();
	        		 	} finally {
	        		 		if (cursor != null)
	        		 			cursor.close();
	        		 	}
	        } else {
	            // Whether WAL turns on is only logged; the database stays usable either way.
	            if (db.enableWriteAheadLogging()) {
	                Log.d(TAG, "Write Ahead Logging Enabled");
	            } else {
	                Log.d(TAG, "WAL Failed to start");
	            }
	        }
	   }

	@Override
	public void close() {
		// getDB opens the writable database if it is not already open, then closes it before the
		// superclass releases its reference.
		getDB().close();
		super.close();
	}

	public static synchronized CamperMateDBConnectionHelper getInstance(Context context){
		if (instance == null){
			instance = new CamperMateDBConnectionHelper(context);

		}
		return instance;
	}
	/**
	 * Replaces the shared instance without synchronizing. Later getInstance calls get the new
	 * helper, while objects still holding the old one keep using it.
	 */
	public static void reinstatiateInstance(Context context){
		instance = new CamperMateDBConnectionHelper(context);

	}
}
