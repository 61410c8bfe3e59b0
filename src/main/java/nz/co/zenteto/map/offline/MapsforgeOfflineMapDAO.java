/*
 * Reads and writes the mapsforge_map table in the user database, which links a map file name to
 * its catalogue id and display name. Queries select the three stored columns and turn each cursor
 * row into a MapsforgeMapSource through getResultFromRow. Returned objects therefore carry only
 * the id, name and file name, with every other field left at its default.
 */
package nz.co.zenteto.map.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import nz.co.zenteto.db.UserDBConnectionHelper;
import nz.co.zenteto.db.dao.DAO;
import nz.co.zenteto.db.dao.DAOResultFactory;
import nz.co.zenteto.db.dao.DAOResultIterator;

public class MapsforgeOfflineMapDAO extends DAO implements DAOResultIterator<MapsforgeMapSource> {

    private final String tableName = "mapsforge_map";

    /**
     * These are the same three columns that buildContentValues writes; a new persisted field must
     * be added here, there, and in getResultFromRow.
     */
    private String[] columns = {
            "name",
            "file_name",
            "map_id"
    };

    public MapsforgeOfflineMapDAO(Context context) {
        super(context, UserDBConnectionHelper.getInstance(context));
    }

    @Override
    public MapsforgeMapSource getResultFromRow(Cursor cursor) {
        MapsforgeMapSource map = new MapsforgeMapSource();
        map.setMapId(getInt(cursor, "map_id"));
        map.setMapName(getString(cursor, "name"));
        map.setFileName(getString(cursor, "file_name"));
        return map;
    }

    private ContentValues buildContentValues(MapsforgeMapSource map) {
        ContentValues values = new ContentValues();
        values.put("map_id", map.getMapId());
        values.put("name", map.getMapName());
        values.put("file_name", map.getFileName());
        return values;
    }

    public List<MapsforgeMapSource> getMaps() {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.table(tableName).columns(columns);
        DAOResultFactory<MapsforgeMapSource> resultFactory = new DAOResultFactory<>(retrieve(queryBuilder), this);
        return resultFactory.toArray();
    }

    public void insertOrUpdate(MapsforgeMapSource map) {
        // Row content comes from buildContentValues; how a clash with an existing row is settled
        // is left to insertWithOnConflict in DAO.
        insertWithOnConflict(tableName, buildContentValues(map));
    }

    public MapsforgeMapSource getMapByFileName(String fileName) {
        QueryBuilder queryBuilder = new QueryBuilder();
        // String.valueOf turns a null name into the text null, so a null argument matches a file
        // literally named null instead of failing.
        queryBuilder.table(tableName).columns(columns).where("file_name=?").whereArgs(String.valueOf(fileName));
        DAOResultFactory<MapsforgeMapSource> resultFactory = new DAOResultFactory<>(retrieve(queryBuilder), this);
        return resultFactory.getSingleResult();
    }

    public MapsforgeMapSource getMapById(int id) {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.table(tableName).columns(columns).where("map_id=?").whereArgs(String.valueOf(id));
        DAOResultFactory<MapsforgeMapSource> resultFactory = new DAOResultFactory<>(retrieve(queryBuilder), this);
        return resultFactory.getSingleResult();
    }

    public void deleteByFileName(String fileName) {
        delete(tableName, "file_name = ?", String.valueOf(fileName));
    }

}
