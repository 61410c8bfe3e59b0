/*
 * Abstract base for data access objects that run all SQL against the database obtained from a
 * shared ConnectionHelper on every call, so subclasses never hold the SQLiteDatabase themselves.
 * It also converts values between Java types and SQLite column values (booleans as 0/1, dates as
 * formatted text or epoch numbers, JSON as text). Ciphering calls are passed through to a Cypher
 * instance. QueryBuilder collects the arguments that retrieve passes to SQLiteDatabase.query.
 */
package nz.co.zenteto.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nz.co.zenteto.R;
import nz.co.zenteto.db.ConnectionHelper;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.Cypher;
import nz.co.zenteto.util.CypherException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DAO {

    /**
     * Protected so subclasses can call Cypher directly as well as through the wrappers below.
     */
    protected Cypher cypher;
    private ConnectionHelper dbHelper;
    private Context context;

    /**
     * After storing its collaborators, the constructor records library and database version values
     * and the user id as Crashlytics keys for crash reports.
     */
    public DAO(Context context, ConnectionHelper connectionHelper) {
        dbHelper = connectionHelper;
        cypher = new Cypher();
        this.context = context;

        // Any exception while reading these settings or setting the keys is caught and dropped, so
        // construction still completes.
        try{
            Crashlytics.setInt("lib_version", AppSettings.getLibraryVersion(context));
            Crashlytics.setInt("poi_db_version", context.getResources().getInteger(R.integer.dbVersion));
            Crashlytics.setInt("current_poi_db_version", AppSettings.getCurrentDBVersion(context));
            Crashlytics.setUserIdentifier(String.valueOf(AppSettings.getUserId(context)));
        }catch(Exception e){

        }
    }
    /**
     * Transactions follow the SQLiteDatabase pattern: beginTransaction, then commitTransaction
     * once the work succeeded, then endTransaction in every case.
     */
    protected void beginTransaction(){
        dbHelper.getDB().beginTransaction();
    }

    /**
     * Only marks the transaction successful; nothing is written until endTransaction runs, and
     * ending without this call rolls the work back.
     */
    protected void commitTransaction(){
        dbHelper.getDB().setTransactionSuccessful();
    }

    protected void endTransaction(){
        dbHelper.getDB().endTransaction();
    }

    protected double geo_decipher(String lacOrLon){
        return cypher.geo_decipher(lacOrLon);
    }

    protected String geo_cipher(double lacOrLon) throws CypherException {
        return cypher.geo_cipher(lacOrLon);
    }

    /**
     * Calls the same cipher_it routine as cipher with the Cypher's own id; only the final flag
     * differs (true here, false in cipher).
     */
    protected String decipher(String cipherText){
        return cypher.cipher_it(cipherText, cypher.getId(), true);
    }

    protected String cipher(String plainText){
        return cypher.cipher_it(plainText, cypher.getId(), false);
    }

    protected Context getContext(){
        return context;
    }
    protected void setContext(Context context){
        this.context = context;
    }

    protected long replace(String tableName, ContentValues values) {
        return dbHelper.getDB().replace(tableName, null, values);
    }

    protected long delete(String tableName, String where, String... whereArgs) {
        return dbHelper.getDB().delete(tableName, where, whereArgs);
    }

    /**
     * Plain insert; per SQLiteDatabase it returns the new row id, or -1 on error.
     */
    protected long insert(String tableName, ContentValues values) {
        return dbHelper.getDB().insert(tableName, null, values);
    }

    /**
     * With CONFLICT_REPLACE, a row that clashes on a unique or primary key is deleted and the new
     * values are inserted in its place.
     */
    protected long insertWithOnConflict(String tableName, ContentValues values) {
        return dbHelper.getDB().insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    protected int update(String tableName, ContentValues values, String where, String... whereArgs) {
        return dbHelper.getDB().update(tableName, values, where, whereArgs);
    }

    /**
     * A null where clause means every row in the table receives these values.
     */
    protected int update(String tableName, ContentValues values) {
        return dbHelper.getDB().update(tableName, values, null, null);
    }

    /**
     * Reads the QueryBuilder fields directly; any field left unset stays null, and query leaves
     * that clause out.
     */
    protected Cursor retrieve(QueryBuilder qb) {
        return dbHelper.getDB().query(qb.tableName, qb.cols, qb.where, qb.whereArgs, qb.groupBy, qb.having, qb.orderBy, qb.limit);
    }

    protected Cursor rawQuery(String rawSql, String... params) {
        return dbHelper.getDB().rawQuery(rawSql, params);
    }
    
    /**
     * The typed getters look the column up by name on each call; exists can check first whether
     * the cursor has the column.
     */
    protected int getInt(Cursor result, String column){
    	return result.getInt(result.getColumnIndex(column));
    }
    
    protected String getString(Cursor result, String column){
    	return result.getString(result.getColumnIndex(column));
    }
    
    protected Integer putBoolean(boolean value){
    	// 1 is true for sqlite
    	return value ? 1 : 0;
    }
    
    /**
     * Only a stored 1 is true; 0, 2 or any other value gives false.
     */
    protected Boolean getBoolean(Cursor result, String column){
    	return (getInt(result, column) == 1);
    }
    
    /**
     * Dates are stored as text in the pattern "yyyy-MM-dd HH:mm:ss"; getDate must parse with the
     * same pattern, and a null date is stored as null.
     */
    protected String putDate(Date value){
    	String returnValue = null;

        if(value != null) {
            returnValue = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(value);
        }

        return returnValue;
    }
    
    /**
     * A null column gives null; text that does not fit the pattern prints the stack trace and also
     * gives null.
     */
    protected Date getDate(Cursor result, String column){
    	String date = getString(result, column);
        Date returnValue = null;

    	if(date != null) {
    		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            try {
            	returnValue = simpleDateFormat.parse(date);
	        } catch (ParseException e) {
		        e.printStackTrace();
	        }

    	}
    	return returnValue;
    }
    
    /**
     * The column holds whole seconds, so 90 becomes new Date(90000). A stored 0 is read as no date
     * and returns null.
     */
    protected Date getDateFromSeconds(Cursor result, String column){
    	long date = getLong(result, column);
        Date returnValue = null;

        if(date != 0){
         	returnValue = new Date(date * 1000L);
        }
        return returnValue;
    }
    
    /**
     * Same as getDateFromSeconds, but the column already holds milliseconds; 0 still gives null.
     */
    protected Date getDateFromMiliseconds(Cursor result, String column){
    	long date = getLong(result, column);
        Date returnValue = null;

        if(date != 0){
         	returnValue = new Date(date);
        }
        return returnValue;
    }
    
    protected Long getLong(Cursor result, String column) {
        return result.getLong(result.getColumnIndex(column));
    }

    protected Double getDouble(Cursor result, String column) {
        return result.getDouble(result.getColumnIndex(column));
    }

    protected Float getFloat(Cursor result, String column) {
        return result.getFloat(result.getColumnIndex(column));
    }

    protected boolean exists(Cursor result, String column) {
        return result.getColumnIndex(column) > -1;
    }

    /**
     * Null, empty or unparsable text all give null; a JSONException only prints its stack trace.
     */
    protected JSONObject getJSONObject(Cursor result, String column) {

        JSONObject jsonObject = null;

        String json = getString(result, column);

        if (json != null && !json.isEmpty()) {
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

    protected String putJSONObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        } else {
            return jsonObject.toString();
        }
    }

	/**
	 * Builds the "?" list for an SQL IN clause, one per bound argument. For len 3 the builder is
	 * sized 3*2-1 = 5 and yields "?,?,?". A len below 1 throws because "IN ()" has no value list.
	 */
	protected String makePlaceholders(int len) {
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }
    
    /**
     * Fluent holder of query arguments; each setter returns the same builder for chaining. The
     * fields are package-private so retrieve can read them. No setter here assigns groupBy or
     * having.
     */
    public static class QueryBuilder {
    	String tableName;
    	String[] cols;
    	String where;
    	String[] whereArgs;
    	String groupBy;
    	String having;
    	String orderBy;
    	String limit;
    	
    	public QueryBuilder table(String value){
    		this.tableName = value;
    		return this;
    	}
    	
    	public QueryBuilder columns(String[] value){
    		this.cols = value;
    		return this;
    	}
    	
    	public QueryBuilder where(String clause){
    		this.where = clause;
    		return this;
    	}
    	
    	public QueryBuilder whereArgs(String... args){
    		this.whereArgs = args;
    		return this;
    	}
    	
    	public QueryBuilder orderBy(String order){
    		this.orderBy = order;
    		return this;
    	}

    	public QueryBuilder limit(String lim){
    		this.limit = lim;
    		return this;
    	}

    }
}
