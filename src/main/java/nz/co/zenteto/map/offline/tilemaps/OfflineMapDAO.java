/*
 * Records which offline map regions have been saved, as rows of the offline_map table in the user
 * database keyed by the country_id and region_id pair. Rows are written from a TilePackage through
 * buildContentValues and read back through getResultFromRow, which the DAO result factory calls
 * for each cursor row. getTileSource uses that lookup to copy the stored save time onto a package
 * built from the catalogue.
 */
package nz.co.zenteto.map.offline.tilemaps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

import nz.co.zenteto.db.UserDBConnectionHelper;
import nz.co.zenteto.db.dao.DAO;
import nz.co.zenteto.db.dao.DAOResultFactory;
import nz.co.zenteto.db.dao.DAOResultIterator;

public class OfflineMapDAO extends DAO implements DAOResultIterator<TilePackage> {

    private final String tableName = "offline_map";

    /**
     * Columns read back by getTileSource; they must match the names getResultFromRow reads from
     * the cursor.
     */
    private String[] columns = new String[] {
            "country_id", "country_name", "region_name", "region_id", "last_updated"
    };

    public OfflineMapDAO(Context context) {
        super(context, UserDBConnectionHelper.getInstance(context));
    }

    @Override
    public TilePackage getResultFromRow(Cursor cursor) {
        TilePackage tilePackage = new TilePackage();
        tilePackage.setRegion(this.getString(cursor, "region_name"));
        tilePackage.setLastUpdated(this.getDate(cursor, "last_updated"));
        tilePackage.setCountryId(this.getInt(cursor, "country_id"));
        tilePackage.setCountryName(this.getString(cursor, "country_name"));
        tilePackage.setRegionId(this.getInt(cursor, "region_id"));
        return tilePackage;
    }

    /**
     * last_updated is set to the current time rather than taken from the source, so every insert
     * or update records when it was written.
     */
    private ContentValues buildContentValues(TilePackage source) {
        ContentValues values = new ContentValues();
        values.put("region_name", source.getRegion());
        values.put("last_updated", this.putDate(new Date()));
        values.put("country_name", source.getCountryName());
        values.put("country_id", source.getCountryId());
        values.put("region_id", source.getRegionId());
        return values;
    }

    public TilePackage getTileSource(TilePackage source) {

        DAO.QueryBuilder builder = new DAO.QueryBuilder()
                .table(tableName)
                .columns(columns)
                .where("country_id = ? AND region_id = ?")
                .whereArgs(String.valueOf(source.getCountryId()), String.valueOf(source.getRegionId()));

        TilePackage result = new DAOResultFactory<>(this.retrieve(builder), this).getSingleResult();
        // Only the stored timestamp is copied onto the passed object, which is then returned; with
        // no matching row the object comes back unchanged.
        if (result != null) {
            source.setLastUpdated(result.getLastUpdated());
        }

        return source;
    }

    public void update (TilePackage source) {
        super.update(this.tableName, this.buildContentValues(source), "country_id = ? AND region_id = ?", String.valueOf(source.getCountryId()), String.valueOf(source.getRegionId()));
    }

    public static boolean hasDownloadedMaps(Context c) {
        UserDBConnectionHelper dbHelper = UserDBConnectionHelper.getInstance(c);
        SQLiteDatabase db = dbHelper.getDB();
        // Counts rows straight from the shared user database, so no DAO instance is needed; any
        // row at all makes this true.
        return DatabaseUtils.queryNumEntries(db, "offline_map") > 0;
    }

    public void insertOrUpdate(TilePackage source) {

        // How a clash on the country and region keys is handled is left to the DAO base class; the
        // returned row id is only logged.
        long id =  this.insertWithOnConflict(this.tableName, this.buildContentValues(source));
        Log.d("mapsforge", "insert :" + id);
    }

    public void deleteAll() {
        // Passes no where clause, so the delete targets the whole table.
        delete(this.tableName, null);
    }
}
