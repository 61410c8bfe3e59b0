package nz.co.zenteto.db;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import nz.co.zenteto.R;

public class UserDBConnectionHelper extends SQLiteOpenHelper implements ConnectionHelper {
	
	
	private static UserDBConnectionHelper instance;
	private static final String TAG = UserDBConnectionHelper.class.getName();
	
	private UserDBConnectionHelper(Context ctx) {
		// The version comes from a resource integer; raising it makes the next open call onUpgrade
		// with the stored and new versions.
		super(ctx, "userdata.db", null, ctx.getResources().getInteger(R.integer.userDBVersion));
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL(
				"CREATE TABLE IF NOT EXISTS user_input (" +
				"_id integer PRIMARY KEY AUTOINCREMENT," +
				"isSent integer NOT NULL ," +
				"content text NOT NULL ," +
				"poi_id INTEGER," +
				"type text NOT NULL" +
				");");
		
		// This table has no IF NOT EXISTS, unlike the others, which is fine because onCreate only
		// runs on a fresh file. It already includes is_inrange, original_price, discount_price and
		// promo_lines, so the matching ALTER steps are only for older files.
		db.execSQL("CREATE TABLE deal (" +
				"id  INTEGER " +
				"  PRIMARY KEY, " +
				"poi_id INTEGER, " +
				"title TEXT, " +
				"description TEXT, " +
				"terms_and_conditions TEXT, " +
				"price TEXT," +
				"discount REAL, " +
				"starts_at TEXT," +
				"ends_at TEXT, " +
				"claimed_count INTEGER " +
				",redemptions INTEGER " +
				", maximum_redemptions INTEGER, " +
				"maximum_redemptions_per_user INTEGER, " +
				"longitude REAL, " +
				"latitude REAL, " +
				"poi_icon INTEGER, " +
				"claimed_date TEXT, " +
				"original_price TEXT, " +
				"discount_price TEXT, " +
				"has_notified_user INTEGER DEFAULT 0," +
				"is_seen INTEGER DEFAULT 0," +
				"is_inrange INTEGER DEFAULT 1," +
				"promo_lines TEXT," +
				"is_claimed INTEGER DEFAULT 0" +
				");");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS product_order (" +
				"order_id INTEGER " +
				" PRIMARY KEY ," +
				"dealId INTEGER ," +
				"total_price TEXT , " +
				"receipt_url TEXT, " +
				"order_date TEXT," +
				"email_sent INTEGER DEFAULT 0"+
				");");


		
		db.execSQL("CREATE TABLE IF NOT EXISTS voucher (" +
			"dealId INTEGER ," +
			"order_id INTEGER ," +
			"voucher_code TEXT" +
			");");

		
		// These helpers use IF NOT EXISTS and are shared with onUpgrade, so a table is defined in
		// one place for both new installs and upgrades.
		createSuggestionTable(db);
		createFavouriteTable(db);
		createOfflineMapTable(db);
		createMapsforgeMapTable(db);
		createCategoryFilterTable(db);
		
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each block runs when the upgrade crosses into the version it checks, and blocks run top
		// to bottom. Example: going from 14 to 17 runs the steps for 15, 16 and 17 in that order.
		if (oldVersion <= 10 && newVersion >= 11)
			db.execSQL("ALTER TABLE deal ADD COLUMN is_inrange INTEGER DEFAULT 1;"
			);
		if (oldVersion <= 11 && newVersion >= 12){
			// The suggestion table created here already has the columns of the later suggestion
			// steps, so those run only on a table created before version 12.
			createSuggestionTable(db);
			db.execSQL("ALTER TABLE deal ADD COLUMN original_price TEXT;"
			);
			db.execSQL("ALTER TABLE deal ADD COLUMN discount_price TEXT;"
			);
		}
		if (oldVersion <= 12 && newVersion >= 13){
			createFavouriteTable(db);
		}
		if (oldVersion <= 13 && newVersion >= 14)
			createOfflineMapTable(db);
		if (oldVersion <= 14 && newVersion >= 15){
			createMapsforgeMapTable(db);
		}
		if (oldVersion <= 15 && newVersion >= 16)
			createCategoryFilterTable(db);
		// Example: going from 11 to 21 creates the complete suggestion table at step 12 and skips
		// this block and the later suggestion ALTERs, because oldVersion is below 12; running them
		// would add columns that already exist.
		if (oldVersion >= 12 && oldVersion <= 16 && newVersion >= 17){
			db.execSQL("ALTER TABLE suggestion ADD COLUMN image_url TEXT;");
			db.execSQL("ALTER TABLE suggestion ADD COLUMN text_color TEXT;");
			db.execSQL("ALTER TABLE suggestion ADD COLUMN menu_icon_id INTEGER");
		}
		if (oldVersion <= 17 && newVersion >= 18){
			// Fresh installs already create poi_id in user_input, so this column is added only for
			// files from version 17 or earlier.
			db.execSQL("ALTER TABLE user_input ADD COLUMN poi_id INTEGER;");
		}
		if (oldVersion <= 18 && newVersion >= 19){
			db.execSQL("ALTER TABLE deal ADD COLUMN promo_lines TEXT");
		}
		if (oldVersion >= 12 && oldVersion <= 19 && newVersion >= 20){
			db.execSQL("ALTER TABLE suggestion ADD COLUMN link_url TEXT");
		}
		if (oldVersion >= 12 && oldVersion <= 20 && newVersion >= 21){
			db.execSQL("ALTER TABLE suggestion ADD COLUMN date_activated TEXT;");
		}
	}
	private void createCategoryFilterTable(SQLiteDatabase db){
		// The composite key stops the same category and filter pair from being stored twice.
		db.execSQL("CREATE TABLE IF NOT EXISTS category_filter (" +
				"category_id INTEGER, " +
				"filter_category_id INTEGER, " +
				"PRIMARY KEY (category_id, filter_category_id)" +
				")");
	}
	private void createSuggestionTable(SQLiteDatabase db){
		db.execSQL("CREATE TABLE IF NOT EXISTS suggestion (" +
				"id INTEGER PRIMARY KEY, " +
				"is_seen INTEGER DEFAULT 0," +
						"date_received TEXT, " +
						"image_url TEXT, " +
						"text_color TEXT, " +
						"menu_icon_id INTEGER, " +
						"link_url TEXT, " +
						"date_activated TEXT" +
				") ");
	}
	private void createOfflineSuggestionsHelperTable(SQLiteDatabase db){
		db.execSQL("CREATE TABLE IF NOT EXISTS offline_suggestion " +
				"(id INTEGER PRIMARY KEY, triggered_at TEXT)");
	}
	private void createFavouriteTable(SQLiteDatabase db){
		// AUTOINCREMENT never reuses the id of a deleted row.
		db.execSQL("CREATE TABLE IF NOT EXISTS favourite_item " +
				"(id integer PRIMARY KEY AUTOINCREMENT," +
				"poi_id integer NOT NULL ," +
				"date_created text NOT NULL" +
				");");
	}
	private void createOfflineMapTable(SQLiteDatabase db){
		// Regions are keyed by country id and region name, so one name can appear in more than one
		// country.
		db.execSQL("CREATE TABLE IF NOT EXISTS offline_map " +
				"(country_id integer NOT NULL, " +
				"country_name text NOT NULL, " +
				"region_name text NOT NULL, " +
				"region_id integer NOT NULL, " +
				"last_updated text, " +
				"PRIMARY KEY (country_id, region_name)" +
				");");
	}
	private void createMapsforgeMapTable(SQLiteDatabase db){
		db.execSQL("CREATE TABLE IF NOT EXISTS mapsforge_map " +
				"(name text NOT NULL, " +
				"file_name text NOT NULL, " +
				"map_id INTEGER NOT NULL, " +
				"PRIMARY KEY (file_name, map_id)" +
				");");
	}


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
			if (db.enableWriteAheadLogging()) {
				Log.d(TAG, "Write Ahead Logging Enabled");
			} else {
				Log.d(TAG, "WAL Failed to start");
			}
		}
	}

	@Override
	public void close() {
		// Opens the writable database if needed, closes it, then lets the superclass release its
		// reference.
		getDB().close();
		super.close();
	}

	/**
	 * Lazily created.
	 */
	public static synchronized UserDBConnectionHelper getInstance(Context context){
		// Only the context from the first call builds the helper; contexts passed in later calls
		// are ignored.
		if (instance == null)
			instance = new UserDBConnectionHelper(context);
		return instance;
	}
}
