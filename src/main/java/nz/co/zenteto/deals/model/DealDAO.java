package nz.co.zenteto.deals.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import nz.co.zenteto.db.UserDBConnectionHelper;
import nz.co.zenteto.db.dao.DAO;
import nz.co.zenteto.db.dao.DAOResultFactory;
import nz.co.zenteto.db.dao.DAOResultIterator;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.util.LocationHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps deal rows of the user database to Deal objects and back, and reconciles the local table
 * with deal lists fetched as JSON.
 */
public class DealDAO extends DAO implements DAOResultIterator<Deal> {

    private final String tableName = "deal";

    /**
     * Every query reads these columns, so getResultFromRow may only read names listed here.
     * poi_icon is listed but never written by buildContentValues or read back.
     */
    private String[] columns = new String[]{
            "id", "poi_id", "title", "description",
            "terms_and_conditions", "price", "discount", "starts_at", "ends_at",
            "redemptions", "maximum_redemptions", "maximum_redemptions_per_user",
            "latitude", "longitude", "poi_icon", "claimed_date", "has_notified_user",
            "is_claimed", "is_seen", "original_price", "discount_price", "is_inrange",
            "promo_lines"
    };

    public DealDAO(Context context) {
        super(context, UserDBConnectionHelper.getInstance(context));
    }

    /**
     * poi_icon is not put, so an insert leaves it unset and an update leaves its stored value
     * alone. Dates and booleans go through putDate and putBoolean so the query arguments built
     * with the same helpers compare against matching stored values.
     */
    public ContentValues buildContentValues(Deal deal) {
        ContentValues cv = new ContentValues();
        cv.put("id", deal.getId());
        cv.put("poi_id", deal.getPoiId());
        cv.put("title", deal.getTitle());
        cv.put("description", deal.getDescription());
        cv.put("terms_and_conditions", deal.getTermsAndConditions());
        cv.put("price", deal.getPriceCents());
        cv.put("discount", deal.getDiscount());
        cv.put("starts_at", putDate(deal.getStartsAt()));
        cv.put("ends_at", putDate(deal.getEndsAt()));
        cv.put("redemptions", deal.getRedemptions());
        cv.put("maximum_redemptions", deal.getMaximumRedemptions());
        cv.put("maximum_redemptions_per_user", deal.getMaximumRedemptionsPerUser());
        cv.put("latitude", deal.getLat());
        cv.put("longitude", deal.getLon());
        cv.put("has_notified_user", putBoolean(deal.isHasNotifiedUser()));
        cv.put("claimed_date", putDate(deal.getClaimedDate()));
        cv.put("is_claimed", putBoolean(deal.isClaimed()));
        cv.put("is_seen", putBoolean(deal.isSeen()));
        cv.put("original_price", deal.getOriginalPrice());
        cv.put("discount_price", deal.getDiscountedPrice());
        cv.put("is_inrange", putBoolean(deal.isInRange()));
        cv.put("promo_lines", deal.getPromoLines());

        return cv;
    }

    public Deal getResultFromRow(Cursor cursor) {
        Deal deal = new Deal();
        deal.setId(getLong(cursor, "id"));
        deal.setPoiId(getLong(cursor, "poi_id"));
        deal.setTitle(getString(cursor, "title"));
        deal.setDescription(getString(cursor, "description"));
        deal.setTermsAndConditions(getString(cursor, "terms_and_conditions"));
        deal.setPriceCents(getLong(cursor, "price"));
        deal.setDiscount(getFloat(cursor, "discount"));
        deal.setStartsAt(getDate(cursor, "starts_at"));
        deal.setEndsAt(getDate(cursor, "ends_at"));
        deal.setRedemptions(getInt(cursor, "redemptions"));
        deal.setMaximumRedemptions(getInt(cursor, "maximum_redemptions"));
        deal.setMaximumRedemptionsPerUser(getInt(cursor, "maximum_redemptions_per_user"));
        // Longitude is read before latitude. The order does not matter, because each value is
        // looked up by column name.
        deal.setLon(getDouble(cursor, "longitude"));
        deal.setLat(getDouble(cursor, "latitude"));
        deal.setHasNotifiedUser(getBoolean(cursor, "has_notified_user"));
        deal.setClaimedDate(getDate(cursor, "claimed_date"));
        deal.setClaimed(getBoolean(cursor, "is_claimed"));
        deal.setSeen(getBoolean(cursor, "is_seen"));
        deal.setDiscountedPrice(getString(cursor, "discount_price"));
        deal.setOriginalPrice(getString(cursor, "original_price"));
        deal.setInRange(getBoolean(cursor, "is_inrange"));
        deal.setPromoLines(getString(cursor,"promo_lines"));
        return deal;
    }


    /**
     * @param jArray JSON array of deals
     * @return list of deals
     */
    public List<Deal> getDealsFromJson(JSONArray jArray) {
        // A JSONException stops the loop and returns only the deals parsed before the bad element.
        // An empty array gives an empty list.
        List<Deal> deals = new ArrayList<>();
        try {
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject dealJson = jArray.getJSONObject(i);
                Deal deal = new Deal(dealJson);

                deals.add(deal);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deals;
    }


    /**
     * Valid in-range deals the user has not been notified about yet.
     *
     * @return list of deals
     */
    public List<Deal> getDealsNotNotified() {
        QueryBuilder qb = new QueryBuilder();
        // A null ends_at counts as open-ended, so deals with no end date are always treated as
        // still valid.
        qb.table(tableName).columns(columns).where("(ends_at >= ? OR ends_at IS NULL)  AND has_notified_user = ? AND is_inrange =?")
                .whereArgs(String.valueOf(putDate(new Date())), String.valueOf(putBoolean(false)), String.valueOf(putBoolean(true)));
        return new DAOResultFactory<Deal>(retrieve(qb), this).toArray();
    }


    public List<Deal> getDeals() {
        QueryBuilder qb = new QueryBuilder();
        qb.table(tableName).columns(columns);
        return new DAOResultFactory<Deal>(retrieve(qb), this).toArray();
    }

    public List<Deal> getValidDeals() {
        QueryBuilder qb = new QueryBuilder();
        qb.table(tableName).columns(columns).where("(ends_at >= ? OR ends_at IS NULL) AND is_inrange =?")
                .whereArgs(String.valueOf(putDate(new Date())), String.valueOf(putBoolean(true)));
        return new DAOResultFactory<Deal>(retrieve(qb), this).toArray();
    }

    public void setAllDealsSeen() {
        ContentValues cv = new ContentValues();
        cv.put("is_seen",putBoolean(true));
        // Only in-range deals are marked seen. Out-of-range deals keep their is_seen flag.
        update(tableName, cv, "is_inrange =?",String.valueOf(putBoolean(true)));
    }

    public int getUnseenDealsCount() {
        Cursor cur = rawQuery("SELECT COUNT(id) as count from deal where is_claimed = ? AND is_seen =? AND is_inrange=? AND (ends_at >= ? OR ends_at IS NULL)", String.valueOf(putBoolean(false)), String.valueOf(putBoolean(false)), String.valueOf(putBoolean(true)), String.valueOf(putDate(new Date())));
        try {
            // COUNT always returns exactly one row, so moveToFirst never lands on an empty cursor.
            // The count is 0 when nothing matches.
            cur.moveToFirst();
            return getInt(cur, "count");
        } finally {
            cur.close();
        }
    }

    public int getUnclaimedDealsCount() {
        Cursor cur = rawQuery("SELECT COUNT(id) as count from deal where is_claimed=? AND is_inrange=? AND (ends_at >= ? OR ends_at IS NULL)", String.valueOf(putBoolean(false)), String.valueOf(putBoolean(true)), String.valueOf(putDate(new Date())));
        try {
            cur.moveToFirst();
            return getInt(cur, "count");
        } finally {
            cur.close();
        }
    }

    public Deal getDealById(long id) {
        QueryBuilder qb = new QueryBuilder();
        qb.table(tableName).columns(columns).where("id=?").whereArgs(String.valueOf(id));
        return new DAOResultFactory<Deal>(retrieve(qb), this).getSingleResult();
    }

    public LinkedHashMap<PointOfInterest, List<Deal>> getDealsPerPoi(boolean claimed) {

        QueryBuilder qb = new QueryBuilder();

        if (claimed)
        {
            // Claimed deals are listed whatever their range or expiry, newest claim first. The
            // distance sort below then reorders them.
            qb.table(tableName).columns(columns).where("is_claimed=?").whereArgs(String.valueOf(putBoolean(true))).orderBy("claimed_date DESC");
        } else {
            qb.table(tableName).columns(columns).where("is_claimed=? AND is_inrange =? AND (ends_at >= ? OR ends_at IS NULL)").whereArgs(String.valueOf(putBoolean(false)), String.valueOf(putBoolean(true)),String.valueOf(putDate(new Date())));
        }

        List<Deal> deals = new DAOResultFactory<Deal>(retrieve(qb), this).toArray();
        // The map is insertion-ordered, so POI keys appear in order of their nearest deal, and the
        // null key of deals without a POI comes last. Deals inside each list stay in distance order.
        deals = sortByDistance(deals);

        LinkedHashMap<PointOfInterest, List<Deal>> dealsMap = new LinkedHashMap<>();
        for (Deal d : deals) {

            // check if the currently looped deal's POI already exists in our final hashmap. If not,
            // add it as a key to our hashmap to store the deal into the right poi
            PointOfInterest poi = d.getPointOfInterest(getContext());

            // The grouping relies on PointOfInterest equality. If two separate lookups of the same
            // POI compare unequal, that POI ends up as several keys. A null POI is used as a key
            // of its own.
            if(dealsMap.get(poi) == null) {
                dealsMap.put(poi, new ArrayList<Deal>());
            }

            dealsMap.get(poi).add(d);
        }

        return dealsMap;
    }

    public List<Deal> getDealsByPoiId(long poiId){
        QueryBuilder qb = new QueryBuilder();
        qb.table(tableName).columns(columns).where("poi_id=?").whereArgs(String.valueOf(poiId)).orderBy("discount_price DESC");
        return new DAOResultFactory<Deal>(retrieve(qb), this).toArray();
    }


    public void insertOrUpdate(Deal deal) {
        // Writes the deal whether or not its id already exists. The conflict rule is whatever
        // insertWithOnConflict in DAO applies.
        insertWithOnConflict(tableName, buildContentValues(deal));
    }

    public void insert(Deal deal) {
        insert(tableName, buildContentValues(deal));
    }

    public void update(Deal deal) {
        update(tableName, buildContentValues(deal), "id=?", String.valueOf(deal.getId()));
    }

    public void delete(Deal deal) {
        delete(tableName, "id=?", String.valueOf(deal.getId()));
    }

    /**
     * Import deals. Query all existing deals. Check what deals are new and what have been altered.
     * Insert new deals. Update changed deals. Mark old deals that are not claimed as out of range.
     *
     * @param deals deals to import
     * @return whether changes were made
     */
    public boolean importDeals(List<Deal> deals) {
        // Get existing deals in db
        List<Deal> existing = getDeals();

        // Create a new list of deals that are both in json returned deals and in db deals.
        // current deals in json retained in db
        List<Deal> dealsNotModified = new ArrayList<>(deals);
        // Matching relies on Deal.equals, so deals present both in the JSON and in the database
        // are kept here, as the JSON instances.
        dealsNotModified.retainAll(existing);

        // keep track of any changes made to deals
        boolean dataChanged = false;

        beginTransaction();

        for (Deal json : dealsNotModified) {
            for (Deal inDb : existing) {
                // Update changed metadata but only if the deal is not claimed
                if (json.equals(inDb) && !inDb.isClaimed()) {
                    dataChanged |= !inDb.isInRange();
                    // The JSON copy is merged with the stored row before writing, so whatever
                    // merge carries over from the database survives the update. Claimed deals are
                    // skipped and keep their stored data.
                    json.merge(inDb);
                    update(json);
                    break;
                }
            }
        }

        // current deals in json not in db
        deals.removeAll(dealsNotModified);

        // insert new deals in db
        for (Deal d : deals) {
            insert(d);
            dataChanged = true;
        }

        // current deals in db not in json list. Possibly modified or expired
        existing.removeAll(dealsNotModified);

        // mark these unclaimed deals as outside of range
        for (Deal d : existing) {
            // Claimed deals are never hidden, so the user keeps access to what they have already
            // claimed.
            if (!d.isClaimed()) {
                d.setInRange(false);
                update(d);
                dataChanged = true;
            }
        }

        // If any write throws, commitTransaction is skipped. Whether the transaction is then
        // released depends on DAO, because endTransaction is not in a finally block.
        commitTransaction();
        endTransaction();

        return dataChanged;
    }

    /**
     * Deals with no end date never expire here, and claimed deals are never deleted.
     */
    public void deleteExpired() {
        // delete expired deals that have not been claimed
        delete(tableName,"is_claimed=? AND (ends_at IS NOT NULL AND ends_at < ? )",
                String.valueOf(putBoolean(false)),
                String.valueOf(putDate(new Date())));
    }

    public void updateDealsToOutOfRange(){
        ContentValues cv = new ContentValues();
        cv.put("is_inrange",putBoolean(false));
        update(tableName,cv,"is_claimed = ?",String.valueOf(putBoolean(false)));
    }


    private List<Deal> sortByDistance(List<Deal> deals) {
        Collections.sort(deals, new Comparator<Deal>() {
            @Override
            public int compare(Deal o1, Deal o2) {
                // Deals without a POI go after those with one, and stay in their order among
                // themselves.
                if((o1.getPointOfInterest(getContext()) == null) || (o2.getPointOfInterest(getContext()) == null)){
                    return Boolean.compare(o1.getPointOfInterest(getContext()) == null, o2.getPointOfInterest(getContext()) == null);
                } else {
                // The POI and the distance are looked up again on every comparison. With n deals
                // that is O(n log n) lookups.
                return (LocationHelper.getDistanceBetweenLastLocation( getContext(), o1.getPointOfInterest(getContext()).getLocation()))
                        .compareTo((LocationHelper.getDistanceBetweenLastLocation( getContext(), o2.getPointOfInterest(getContext()).getLocation())));
                }
            }
        });
        // The list is sorted in place, and the same list is returned.
        return deals;
    }

    public void deleteAll() {
        delete(tableName, null);
    }

}
