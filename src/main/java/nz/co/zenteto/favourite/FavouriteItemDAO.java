/*
 * Stores favourited points of interest in the user database table favourite_item, each row holding
 * a POI id and the date it was added. Lookups, updates and deletes all match on poi_id rather than
 * the row id. Each row read back becomes a FavouriteItem by fetching its full PointOfInterest
 * through a separate PointOfInterestDAO. The class serves as its own row mapper, handed with each
 * query cursor to DAOResultFactory.
 */
package nz.co.zenteto.favourite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import nz.co.zenteto.db.UserDBConnectionHelper;
import nz.co.zenteto.db.dao.DAO;
import nz.co.zenteto.db.dao.DAOResultFactory;
import nz.co.zenteto.db.dao.DAOResultIterator;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.PointOfInterestDAO;

public class FavouriteItemDAO extends DAO implements DAOResultIterator<FavouriteItem> {

    private final String tableName = "favourite_item";
    /**
     * Of these, getResultFromRow reads only poi_id and date_created.
     */
    private String[] columns  = new String[]{"id", "poi_id", "date_created"};

    private final PointOfInterestDAO poiDao;

    public FavouriteItemDAO(Context context) {
        super(context, UserDBConnectionHelper.getInstance(context));
        poiDao = new PointOfInterestDAO(context);
    }

    @Override
    public FavouriteItem getResultFromRow(Cursor row) {
        // Each row triggers one more lookup of its POI by id, so reading n favourites runs n extra
        // queries.
        return new FavouriteItem(poiDao.getPointOfInterestById(getLong(row, "poi_id")), getDate(row, "date_created"));
    }

    /**
     * The row id is left out, so it is never written by insert or update.
     */
    private ContentValues buildContentValues(FavouriteItem favouriteItem) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("poi_id", favouriteItem.getPoi().getId());
        contentValues.put("date_created", putDate(favouriteItem.getDateCreated()));
        return contentValues;
    }

    public void deleteFavouriteItem(FavouriteItem favouriteItem) {
        // Matches on poi_id, so every row for that POI is removed, not just one.
        delete(tableName, "poi_id=?", String.valueOf(favouriteItem.getPoi().getId()));
    }

    public void updateFavouriteItem(FavouriteItem favouriteItem) {
        ContentValues contentValues = buildContentValues(favouriteItem);
        update(tableName, contentValues, "poi_id=?", String.valueOf(favouriteItem.getPoi().getId()));
    }

    public void insertFavouriteItem( FavouriteItem favouriteItem) {
        ContentValues contentValues = buildContentValues(favouriteItem);
        insert(tableName, contentValues);
    }

    public FavouriteItem getFavouriteItem(long poiId){
        QueryBuilder query = new QueryBuilder().table(tableName).columns(columns).where("poi_id=?").whereArgs(String.valueOf(poiId));
        DAOResultFactory<FavouriteItem> results = new DAOResultFactory<>(retrieve(query), this);
        return results.getSingleResult();
    }

    public boolean isFavourited(PointOfInterest poi){
        // A null POI counts as not favourited, without a query.
        if (poi == null) return false;
        FavouriteItem dbRecord = getFavouriteItem(poi.getId());
        return dbRecord != null;
    }

    public DAOResultFactory<FavouriteItem> getFavouriteItems() {
        QueryBuilder query = new QueryBuilder().table(tableName).columns(columns);
        return new DAOResultFactory<>(retrieve(query), this);
    }

    public void deleteAllFavourites() {
        // A null where clause puts no condition on the delete, so it covers every row in the
        // table.
        delete(tableName, null);
    }
}
