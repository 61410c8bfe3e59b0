/*
 * Reads and writes points of interest in the local SQLite tables "poi" and "poicat", where
 * "poicat" links each point to one major category and any number of other categories. Text and
 * coordinate columns are stored in ciphered form, so every row mapper sets the cypher's id to the
 * row's _id before it deciphers that row. Queries come in two shapes. Lookups by id and
 * map-region, search, nearby and featured queries build SQL strings, run them through rawQuery or
 * retrieve, and map each row with a small anonymous DAOResultIterator. Several result lists are
 * then reordered by sortLocations, which ranks by distance from the last known location divided by
 * priority.
 */
package nz.co.zenteto.poi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import nz.co.zenteto.db.CamperMateDBConnectionHelper;
import nz.co.zenteto.db.dao.DAO;
import nz.co.zenteto.db.dao.DAOResultFactory;
import nz.co.zenteto.db.dao.DAOResultIterator;
import nz.co.zenteto.deals.model.Deal;
import nz.co.zenteto.deals.model.DealDAO;
import nz.co.zenteto.favourite.FavouriteItem;
import nz.co.zenteto.favourite.FavouriteItemDAO;
import nz.co.zenteto.poi.category.Category;
import nz.co.zenteto.poi.category.CategoryDAO;
import nz.co.zenteto.poi.category.CategoryFilterDAO;
import nz.co.zenteto.search.Search;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.CountryUtil;
import nz.co.zenteto.util.CypherException;
import nz.co.zenteto.util.LanguageUtil;
import nz.co.zenteto.util.LocationHelper;
import nz.co.zenteto.util.StaticDataProvider;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements DAOResultIterator so that the instance itself maps a full poi row, the mapping used
 * by getPointOfInterestById.
 */
public class PointOfInterestDAO extends DAO implements DAOResultIterator<PointOfInterest> {

    /**
     * Kept so later calls can build other DAOs, read app settings and language, and look up the
     * last known location.
     */
    private Context context;
    private final String tableName = "poi";
    private final String bridgingTableName = "poicat";
    /**
     * Column list passed to the query builder only in getPointOfInterestById, and it has to cover
     * every column getResultFromRow reads.
     */
    private String columns[] = {
            "_id", "longitude",
            "latitude",
            "priority",
            "name",
            "contact",
            "address",
            "hours",
            "fees",
            "details_en",
            "directions",
            "comment",
            "website",
            "image",
            "rating",
            "begins",
            "ends",
            "expires",
            "disabled",
            "show_booking_link",
            "details_de",
            "details_fr",
            "details_zh",
            "contact_phone_number",
            "contact_email_address",
            "contact_mobile_number",
            "show_contact_details",
            "country_id",
            "poi_icon_id",
            "country_id",
            "show_social_media_links",
            "instagram_url",
            "twitter_url",
            "facebook_url",
            "nzmca_directory_id",
            "profile_video_url",
            "show_profile_video",
            "show_trip_advisor",
            "featured",
            "recommended",
            "maximum_stay",
            "promotional_text"

    };
    /**
     * Shared CategoryDAO used by INCategoryQueryPart to expand each category into its sub-category
     * ids.
     */
    private CategoryDAO categoryDAO;

    /**
     * Opens through the shared connection helper instance, so all DAOs built from the same context
     * work on one database.
     */
    public PointOfInterestDAO(Context context) {
        super(context,CamperMateDBConnectionHelper.getInstance(context));
        this.context = context;
        this.categoryDAO = new CategoryDAO(context);
    }

    /**
     * Maps a row holding every column read here, which getPointOfInterestById supplies through the
     * columns array. Setting the cypher id comes first, because each decipher and geo_decipher
     * call below works on that row's values. Name, priority, numbers, flags and maximum_stay are
     * read as plain values.
     */
    @Override
    public PointOfInterest getResultFromRow(Cursor cursor) {

        PointOfInterest item = new PointOfInterest();
        // Must stay ahead of every decipher call in this method; a field added above it would be
        // read before the row id is set.
        cypher.setId(getLong(cursor, "_id"));
        item.setId(getLong(cursor, "_id"));
        item.setIconId(getInt(cursor, "poi_icon_id"));
        item.setLongitude(geo_decipher(getString(cursor, "longitude")));
        item.setLatitude(geo_decipher(getString(cursor, "latitude")));
        item.setPriority(getFloat(cursor, "priority"));
        item.setName(getString(cursor, "name"));
        item.setPhoneNumber(decipher(getString(cursor, "contact_phone_number")));
        item.setEmailAddress(decipher(getString(cursor, "contact_email_address")));
        item.setMobileNumber(decipher(getString(cursor, "contact_mobile_number")));
        item.setAddress(decipher(getString(cursor, "address")));
        item.setHours(decipher(getString(cursor, "hours")));
        item.setFees(decipher(getString(cursor, "fees")));
        item.setDirections(decipher(getString(cursor, "directions")));
        item.setComment(decipher(getString(cursor, "comment")));
        item.setWebsite(decipher(getString(cursor, "website")));
        item.setImage(decipher(getString(cursor, "image")));
        item.setRating(getInt(cursor, "rating"));
        item.setBegins(getInt(cursor, "begins"));
        item.setEnds(getInt(cursor, "ends"));
        item.setExpires(getInt(cursor, "expires"));
        item.setDisabled(getBoolean(cursor, "disabled"));
        item.setShowBooking(getBoolean(cursor, "show_booking_link"));
        item.setDetailsEn(decipher(getString(cursor, "details_en")));
        item.setDetailsDe(decipher(getString(cursor, "details_de")));
        item.setDetailsFr(decipher(getString(cursor, "details_fr")));
        item.setDetailsZh(decipher(getString(cursor, "details_zh")));
        item.setShowContactDetails(getBoolean(cursor, "show_contact_details"));
        item.setCountryId(getInt(cursor, "country_id"));
        item.setShowSocialMediaLinks(getBoolean(cursor,"show_social_media_links"));
        item.setTwitterUrl(decipher(getString(cursor,"twitter_url")));
        item.setInstagramUrl(decipher(getString(cursor,"instagram_url")));
        item.setFacebookUrl(decipher(getString(cursor,"facebook_url")));
        item.setNzmcaDirectoryId(getInt(cursor,"nzmca_directory_id"));
        item.setShowTripAdvisorReviews(getBoolean(cursor,"show_trip_advisor"));
        item.setShowProfileVideo(getBoolean(cursor,"show_profile_video"));
        item.setProfileVideoUrl(decipher(getString(cursor,"profile_video_url")));
        item.setFeatured(getBoolean(cursor, "featured"));
        item.setRecommended(getBoolean(cursor, "recommended"));
        item.setMaximumStay(getString(cursor, "maximum_stay"));
        return item;
    }

    /**
     * Builds the row for insertWithOnConflict, mirroring getResultFromRow: the same fields go
     * through cipher or geo_cipher here and through decipher or geo_decipher there, so a column
     * changed in one method has to change in the other. Throws CypherException when ciphering
     * fails.
     */
    private ContentValues buildContentValues(PointOfInterest item) throws CypherException {
        // The id is set before any cipher call so every ciphered value in this row is produced for
        // this point's id.
        cypher.setId(item.getId());
        ContentValues values = new ContentValues();
        values.put("_id", item.getId());
        values.put("address", cipher(item.getAddress()));
        values.put("poi_icon_id", item.getIconId());
        values.put("latitude", geo_cipher(item.getLatitude()));
        values.put("longitude", geo_cipher(item.getLongitude()));
        values.put("priority", item.getPriority());
        // Name, the numeric columns, the flags and maximum_stay are written in plain form; the
        // LIKE searches on p.name depend on name staying uncoded.
        values.put("name", item.getName());
        values.put("contact_phone_number", cipher(item.getPhoneNumber()));
        values.put("contact_email_address", cipher(item.getEmailAddress()));
        values.put("contact_mobile_number", cipher(item.getMobileNumber()));
        values.put("hours", cipher(item.getHours()));
        values.put("fees", cipher(item.getFees()));
        values.put("details_en", cipher(item.getDetailsEn()));
        values.put("details_de", cipher(item.getDetailsDe()));
        values.put("details_fr", cipher(item.getDetailsFr()));
        values.put("details_zh", cipher(item.getDetailsZh()));
        values.put("directions", cipher(item.getDirections()));
        values.put("comment", cipher(item.getComment()));
        values.put("website", cipher(item.getWebsite()));
        values.put("image", cipher(item.getImage()));
        values.put("rating", item.getRating());
        values.put("begins", item.getBegins());
        values.put("ends", item.getEnds());
        values.put("expires", item.getExpires());
        values.put("disabled", item.isDisabled());
        values.put("show_booking_link", item.isShowBooking());
        values.put("show_contact_details", item.isShowContactDetails());
        values.put("country_id", item.getCountryId());
        values.put("show_social_media_links", item.isShowSocialMediaLinks());
        values.put("twitter_url", cipher(item.getTwitterUrl()));
        values.put("facebook_url", cipher(item.getFacebookUrl()));
        values.put("instagram_url", cipher(item.getInstagramUrl()));
        values.put("show_trip_advisor", item.isShowTripAdvisorReviews());
        values.put("nzmca_directory_id", item.getNzmcaDirectoryId());
        values.put("show_profile_video", item.isShowProfileVideo());
        values.put("profile_video_url", cipher(item.getProfileVideoUrl()));
        values.put("featured", item.isFeatured());
        values.put("recommended", item.isRecommended());
        values.put("maximum_stay", item.getMaximumStay());
        return values;
    }

    /**
     * One "poicat" link row; major is true only for the point's single major category.
     */
    private ContentValues buildBridgingContentValues(int cat, long poId, boolean major) {
        ContentValues values = new ContentValues();
        values.put("cat__id", cat);
        values.put("major", major);
        values.put("poi__id", poId);
        return values;
    }

    /**
     * Returns the fully mapped point with this _id, using the class's own getResultFromRow for the
     * row.
     */
    public PointOfInterest getPointOfInterestById(long id) {
        QueryBuilder query = new QueryBuilder();
        query.table(tableName).columns(columns).where("_id=?").whereArgs(String.valueOf(id));
        DAOResultFactory<PointOfInterest> factory = new DAOResultFactory<>(retrieve(query), this);
        return factory.getSingleResult();
    }

    /**
     * Loads only id, name, image, coordinates, contact flag and icon id, for callers that don't
     * need the full record; every other field stays at its PointOfInterest default.
     */
    public PointOfInterest getPointOfInterestLightById(long id) {

        Cursor c = rawQuery("SELECT  p._id, p.name, p.image, p.longitude, p.latitude, p.show_contact_details, p.poi_icon_id "
                + "FROM poi AS p WHERE p._id =?", new String[]{String.valueOf(id)});
        // Row mapper for just the columns selected above; reading any other column here would fail
        // because the cursor doesn't hold it.
        DAOResultFactory<PointOfInterest> poiList = new DAOResultFactory<>(c, new DAOResultIterator<PointOfInterest>() {
            @Override
            public PointOfInterest getResultFromRow(Cursor cursor) {
                PointOfInterest item = new PointOfInterest();
                cypher.setId(getLong(cursor, "_id"));
                item.setName(getString(cursor, "name"));
                item.setId(getLong(cursor, "_id"));
                item.setImage(decipher(getString(cursor, "image")));
                item.setLongitude(geo_decipher(getString(cursor, "longitude")));
                item.setLatitude(geo_decipher(getString(cursor, "latitude")));
                item.setShowContactDetails(getBoolean(cursor, "show_contact_details"));
                item.setIconId(getInt(cursor, "poi_icon_id"));
                return item;
            }
        });
        return poiList.getSingleResult();
    }

    /**
     * Removes the point's row and then its category links, matched on the point's id.
     */
    public void delete(PointOfInterest poi) {
        long result = delete(
                tableName,
                BaseColumns._ID + " = ?",
                String.valueOf(poi.getId())
        );

        // Link rows are removed only when the poi delete reported at least one row, so for an id
        // not in "poi" the "poicat" table is left alone.
        if (result != 0) {
            delete(
                    bridgingTableName,
                    "poi__id" + " = ?",
                    String.valueOf(poi.getId())
            );
        }
    }

    /**
     * Writes the poi row, then replaces all of its category links so the links always match the
     * imported major and other category ids. Re-importing a point drops its old links first, so
     * none are duplicated and none are left over.
     */
    public void insertOrUpdate(ImportableInputPoi poi) throws CypherException {
        // buildContentValues runs before the write, so a CypherException stops the import before
        // anything reaches the database.
        long rowsUpdated = insertWithOnConflict(tableName, buildContentValues(poi));

        if (rowsUpdated > 0) {
            // The link delete and the inserts sit in one transaction, so the point's old links and
            // its new links are replaced as one step.
            beginTransaction();
            delete(
                    bridgingTableName,
                    "poi__id" + " = ?",
                    String.valueOf(poi.getId())
            );

            // The major link is written first and flagged true; the simple search and the featured
            // queries select on major = 1.
            insert(bridgingTableName, buildBridgingContentValues(poi.getMajorCategoryId(), poi.getId(), true));

            // Each other category id gets a non-major link; an empty list leaves the point with
            // its major link only.
            for (Integer otherCategoryId : poi.getCategroyOthersIds()) {
                insert(bridgingTableName, buildBridgingContentValues(otherCategoryId, poi.getId(), false));
            }
            commitTransaction();
            endTransaction();
        }

    }

    /**
     * Runs the full search and reorders its rows by distance weighted by priority, so the SQL
     * priority order is replaced.
     */
    public List<PointOfInterest> searchPointOfInterestSortedByLocation(Search search) throws CypherException {
        List<PointOfInterest> poiList = searchComplexPointOfInterests(search);
        return sortLocations(poiList);
    }

    /**
     * Name-only search against the major category link, returning id, address, name and country.
     * The limit is one more than the result limit, so a limit of 20 asks for 21 rows, and the
     * caller can tell more matches exist. Rows linked to category 132 are left out and names come
     * back in descending order.
     */
    public List<PointOfInterest> searchSimplePointOfInterests(Search search) throws CypherException {
        // GROUP BY p._id keeps one row per point, since the join yields one row per link.
        Cursor c = rawQuery("SELECT  p._id, p.address, p.name, p.country_id  "
                        + " FROM poi AS p "
                        + " INNER JOIN poicat AS pc ON p._id = pc.poi__id "
                        + " WHERE p.name like ? AND pc.cat__id != ? AND pc.major = 1 GROUP BY p._id ORDER BY name DESC LIMIT ?",
                new String[]{
                        "%" + search.getSearchTerm() + "%",
                        String.valueOf(132),
                        String.valueOf(search.getResultLimit() + 1)}
        );
        // Only the four selected columns are mapped; the address is ciphered and needs the row id
        // set first.
        DAOResultFactory<PointOfInterest> factory = new DAOResultFactory<>(c, new DAOResultIterator<PointOfInterest>() {
            @Override
            public PointOfInterest getResultFromRow(Cursor cursor) {
                PointOfInterest item = new PointOfInterest();
                cypher.setId(getLong(cursor, "_id"));
                item.setId(getLong(cursor, "_id"));
                item.setAddress(decipher(getString(cursor, "address")));
                item.setName(getString(cursor, "name"));
                item.setCountryId(getInt(cursor, "country_id"));
                return item;
            }
        });

        return factory.toArray();
    }

    /**
     * Builds the main search query. A point matches either when its name contains the term and it
     * passes the category, country and facility filters, or when the term equals its id (or its
     * directory id in the NZMCA app) and it has a link to a category other than 132. The first
     * entry of getCategoriesToSearch must exist, since it is read by index 0. Rows come ordered by
     * priority, one per point, capped at the result limit plus one.
     */
    private List<PointOfInterest> searchComplexPointOfInterests(final Search search) throws CypherException {
        // Picks the column that an exact id search compares with the raw search term.
        String columnName = "p._id";
        if (AppSettings.isNZMCAApp(context))
            columnName = "p.nzmca_directory_id";

        // Builds "AND p.country_id IN (...)" from the selected country names, or leaves it empty
        // when none are selected, so no country filter applies.
        String considerCountries = "";
        if (search.getCountriesSelection() != null && search.getCountriesSelection().size() > 0) {
            considerCountries = "AND p.country_id IN (";
            for (String countryName : search.getCountriesSelection()) {
                int countryId = CountryUtil.getCountryIdByName(countryName);
                considerCountries += countryId + ",";
            }
            // Drops the trailing comma left by the loop: for ids 1 and 3 the text "AND
            // p.country_id IN (1,3," becomes "AND p.country_id IN (1,3)".
            considerCountries = considerCountries.substring(0, considerCountries.length() - 1);
            considerCountries += ")";
        }


        // With no category join the icon and colour columns are selected as NULL, so the row
        // mapper can read them the same way in both cases.
        String majorCategoryColumn = ", NULL as category_icon, NULL as color ";
        String majorCategoryTable = "";

        // For any category but "everything", the cat table is joined through the link row to fetch
        // the menu icon and major colour shown for the result.
        if (search.getCategoriesToSearch().get(0).getId() != StaticDataProvider.CATEGORY_ID_EVERYTHING) {
            majorCategoryColumn = ", c.menu_icon_id as category_icon, c.major_color as color ";
            majorCategoryTable = " INNER JOIN cat AS c on pc.cat__id = c._id ";
        }

        // Only the first category's facility filters are applied. The OR branch sits outside the
        // parentheses, so an exact id match skips the name, category, country and facility
        // filters.
        Cursor c = rawQuery("SELECT  p._id, p.poi_icon_id, p.image, p.longitude, p.latitude, p.name, p.details_en, p.details_de, p.details_fr, p.details_zh, p.country_id, p.priority "
                        + majorCategoryColumn + ", promotional_text "
                        + " FROM poi AS p "
                        + " INNER JOIN poicat AS pc ON p._id = pc.poi__id "
                        + majorCategoryTable
                        + " WHERE (p.name like ? " + INCategoryQueryPart(search.getCategoriesToSearch()) + " " + considerCountries + " " + getFacilitiesFilterQuery(search.getCategoriesToSearch().get(0)) + ") "
                        + "OR ("+columnName+" == ? "
                        + "AND pc.cat__id != ?) GROUP BY p._id ORDER BY priority DESC LIMIT ?",
                new String[]{"%" + search.getSearchTerm() + "%",
                        search.getSearchTerm(),
                        String.valueOf(132),
                        String.valueOf(search.getResultLimit() + 1)});

        // Maps the selected columns; image and coordinates are deciphered after the id is set,
        // while icon, colour and promo text are read as stored.
        DAOResultFactory<PointOfInterest> factory = new DAOResultFactory<>(c, new DAOResultIterator<PointOfInterest>() {
            @Override
            public PointOfInterest getResultFromRow(Cursor cursor) {
                PointOfInterest item = new PointOfInterest();
                cypher.setId(getLong(cursor, "_id"));
                item.setId(getLong(cursor, "_id"));
                item.setImage(decipher(getString(cursor, "image")));
                item.setLongitude(geo_decipher(getString(cursor, "longitude")));
                item.setLatitude(geo_decipher(getString(cursor, "latitude")));
                item.setName(getString(cursor, "name"));
                item.setCountryId(getInt(cursor, "country_id"));
                item.setPriority(getDouble(cursor, "priority"));
                item.setIconId(getInt(cursor, "poi_icon_id"));
                item.setCategoryIcon(getInt(cursor, "category_icon"));
                item.setCategoryColorCode(getString(cursor, "color"));
                item.setPromoText(getString(cursor, "promotional_text"));
                return item;
            }
        });

        return factory.toArray();
    }

    /**
     * Looks for premium points within 20 km of the device location and, when none are found,
     * repeats the lookup around the given point's own coordinates.
     */
    public List<PointOfInterest> getNearestPremiumPois(Location location, PointOfInterest poi) throws CypherException {
        LatLng centerPoint = new LatLng(location.getLatitude(), location.getLongitude());
        List<PointOfInterest> list = getNearestPremiumPois(centerPoint);

        if (list.size() == 0) {
            list = getNearestPremiumPois(poi.getLatLang());
        }
        return list;
    }

    /**
     * Returns the points inside a box of about 20 km around the centre that link to category 4,
     * 114 or 107 and have priority 2 or more. Only id, image and name are mapped.
     */
    private List<PointOfInterest> getNearestPremiumPois(LatLng centerPoint) throws CypherException {

        // The helper takes metres, hence 20 km times 1000 = 20000.
        float rad = 20f; // Radius around your center point IN KM
        HashMap<LocationHelper.LocationBounds, LatLng> latLngHashMap = LocationHelper.getLocationBounds(new LatLng(centerPoint.latitude, centerPoint.longitude), rad * 1000);

        // The corner values from the bounds map give the latitude and longitude limits that are
        // ciphered and passed as BETWEEN bounds below.
        LatLng latLngBottomLeft = latLngHashMap.get(LocationHelper.LocationBounds.BottomRight);
        LatLng latLngTopRight = latLngHashMap.get(LocationHelper.LocationBounds.TopLeft);


        // Bounds are run through geo_cipher so they are compared in the same stored form as the
        // latitude and longitude columns.
        Cursor c = rawQuery("Select p.*  " +
                        "FROM poi as p " +
                        "INNER JOIN poicat AS pc ON p._id = pc.poi__id " +
                        "WHERE (p.latitude BETWEEN ? AND ?) AND (p.longitude BETWEEN ? AND ?)  AND (pc.cat__id = ? OR pc.cat__id = ? OR pc.cat__id = ?)  AND p.priority >= ?",
                new String[]{cypher.geo_cipher(latLngBottomLeft.latitude), cypher.geo_cipher(latLngTopRight.latitude), cypher.geo_cipher(latLngTopRight.longitude), cypher.geo_cipher(latLngBottomLeft.longitude), String.valueOf(4), String.valueOf(114), String.valueOf(107), String.valueOf(2)});

        DAOResultFactory<PointOfInterest> factory = new DAOResultFactory<>(c, new DAOResultIterator<PointOfInterest>() {
            @Override
            public PointOfInterest getResultFromRow(Cursor cursor) {
                PointOfInterest item = new PointOfInterest();
                cypher.setId(getLong(cursor, "_id"));
                item.setId(getLong(cursor, "_id"));
                item.setImage(decipher(getString(cursor, "image")));
                item.setName(getString(cursor, "name"));
                return item;
            }
        });

        List<PointOfInterest> poiList = factory.toArray();

        // Lists of one or two points are returned in query order; only longer lists are ranked by
        // sortLocations.
        if (poiList.size() > 2) {
            poiList = sortLocations(poiList);
        }

        return poiList;


    }

    /**
     * Builds one ImportableInputPoi per array entry, in order. If any entry raises a
     * JSONException, the stack trace is printed and null is returned instead of a partial list, so
     * callers must handle null.
     */
    public List<ImportableInputPoi> getPointOfInterestsFromJson(JSONArray posts) {
        try {
            List<ImportableInputPoi> poiList = new ArrayList<>();
            for (int i = 0; i < posts.length(); i++) {
                ImportableInputPoi poi = new ImportableInputPoi(posts.getJSONObject(i));
                poiList.add(poi);
            }
            return poiList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Collects the point of each valid deal, skipping deals whose point lookup returns null.
     */
    private List<PointOfInterest> getPointOfInterestForDeals() {
        List<PointOfInterest> pois = new ArrayList<>();
        for (Deal deal : new DealDAO(context).getValidDeals()) {
            PointOfInterest poi = deal.getPointOfInterest(context);
            if (poi != null) {
                pois.add(poi);
            }
        }
        return pois;
    }

    /**
     * Collects the stored point of each favourite item, skipping items with no point attached.
     */
    public List<PointOfInterest> getPointOfInterestForFavourites() {
        List<PointOfInterest> pois = new ArrayList<>();
        for (FavouriteItem item : new FavouriteItemDAO(context).getFavouriteItems()) {
            if (item.getPoi()!= null) {
                pois.add(item.getPoi());
            }
        }
        return pois;
    }

    /**
     * The favourites and deals pseudo-categories return their own lists without regard to the
     * visible region; every other category is looked up inside the region.
     */
    public List<PointOfInterest> getPointOfInterestByCategory(Category category, VisibleRegion visibleRegion) throws CypherException {

        if (category.getId() == StaticDataProvider.CATEGORY_ID_FAVOURITES) {
            return getPointOfInterestForFavourites();
        } else if (category.getId() == StaticDataProvider.CATEGORY_ID_DEALS) {
            return getPointOfInterestForDeals();
        } else {
            return getPointOfInterestByCategoryInRegion(category, visibleRegion);
        }
    }

    /**
     * Returns up to 40 points, highest priority first, linked to the category or any of its
     * sub-categories, inside the visible map box and passing the category's facility filters.
     */
    private List<PointOfInterest> getPointOfInterestByCategoryInRegion(Category category, VisibleRegion visibleRegion) throws CypherException {
        CategoryDAO categoryDAO = new CategoryDAO(context);
        double farRightLongItude = visibleRegion.farRight.longitude;
        // When the view crosses the 180° meridian the far-right longitude is smaller than the
        // near-left one; adding 360 keeps the range ordered, so -179 becomes 181 when the
        // near-left edge is 179.
        if (farRightLongItude < visibleRegion.nearLeft.longitude) {
            farRightLongItude += 360;
        }
        String majorCategoryColumn = ", NULL as category_icon, NULL as color ";
        String majorCategoryTable = "";

        // As in the search, the cat table is joined only for a specific category so its icon and
        // colour can be returned; otherwise both come back NULL.
        if (category.getId() != StaticDataProvider.CATEGORY_ID_EVERYTHING) {
            majorCategoryColumn = ", c.menu_icon_id as category_icon, c.major_color as color ";
            majorCategoryTable = " INNER JOIN cat AS c on pc.cat__id = c._id ";
        }

        // The sub-category id list is joined into the IN clause. The four coordinate bounds are
        // ciphered so they match the stored column form.
        Cursor c = rawQuery("SELECT p._id, p.poi_icon_id, p.address, p.longitude, p.latitude, p.name, p.image, " +
                        "p.country_id, p.show_contact_details " + majorCategoryColumn + ", promotional_text " +
                        "FROM poi AS p  INNER JOIN poicat AS pc ON p._id = pc.poi__id " + majorCategoryTable +
                        " WHERE pc.cat__id IN (" + TextUtils.join(",", categoryDAO.getSubCategoyIdsOfCategory(category)) + ") " +
                        " AND p.longitude >= ? " +
                        " AND p.longitude <= ? " +
                        " AND p.latitude >= ? " +
                        " AND p.latitude <= ? " +
                        getFacilitiesFilterQuery(category) +
                        " GROUP BY p._id " +
                        " ORDER BY priority DESC LIMIT 40",
                new String[]{
                        String.valueOf(cypher.geo_cipher(visibleRegion.nearLeft.longitude)),
                        String.valueOf(cypher.geo_cipher(farRightLongItude)),
                        String.valueOf(cypher.geo_cipher(visibleRegion.nearLeft.latitude)),
                        String.valueOf(cypher.geo_cipher(visibleRegion.farRight.latitude))
                });

        // Maps the columns selected above; address, image and coordinates are deciphered after the
        // row id is set.
        DAOResultFactory<PointOfInterest> factory = new DAOResultFactory<>(c, new DAOResultIterator<PointOfInterest>() {
            @Override
            public PointOfInterest getResultFromRow(Cursor cursor) {
                PointOfInterest item = new PointOfInterest();
                cypher.setId(getLong(cursor, "_id"));
                item.setId(getLong(cursor, "_id"));
                item.setIconId(getInt(cursor, "poi_icon_id"));
                item.setCategoryIcon(getInt(cursor, "category_icon"));
                item.setAddress(decipher(getString(cursor, "address")));
                item.setLongitude(geo_decipher(getString(cursor, "longitude")));
                item.setLatitude(geo_decipher(getString(cursor, "latitude")));
                item.setName(getString(cursor, "name"));
                item.setImage(decipher(getString(cursor, "image")));
                item.setShowContactDetails(getBoolean(cursor, "show_contact_details"));
                item.setCountryId(getInt(cursor, "country_id"));
                item.setCategoryColorCode(getString(cursor, "color"));
                item.setPromoText(getString(cursor, "promotional_text"));
                return item;
            }
        });
        return factory.toArray();
    }

    /**
     * Builds the featured list for a location: up to 2 featured points and up to 6 recommended
     * points, each group ranked by sortLocations, featured first. Both queries use the same box of
     * about 100 km around the location, require a major link to a category other than 132, and
     * fetch at most 100 rows each.
     */
    public List<PointOfInterest> getFeaturedPointOfInterests(Location location) throws CypherException {

        double lat = location.getLatitude();
        double lng = location.getLongitude();
        double radius = 100;
        double radiusEarth = 6371;

        // 100 km over an earth radius of 6371 km is about 0.0157 radians, so latitude spans about
        // ±0.899°.
        double maxLatitude = lat + Math.toDegrees(radius / radiusEarth);
        double minLatitude = lat - Math.toDegrees(radius / radiusEarth);
        // Longitude degrees shrink with latitude, so the span is divided by cos(lat): at latitude
        // -41 the cosine is about 0.755 and the span is about ±1.19°.
        double maxLongitude = lng + Math.toDegrees(radius / radiusEarth / Math.cos(Math.toRadians(lat)));
        double minLongitude = lng - Math.toDegrees(radius / radiusEarth / Math.cos(Math.toRadians(lat)));


        // Moves the upper longitude past 180 when it ends up below the lower one, the same wrap
        // used for the map region.
        if (maxLongitude < minLongitude) {
            maxLongitude += 360;
        }

        // The IN subquery restricts the rows to featured points; the join makes each point appear
        // once per major link to a category other than 132.
        String query = "SELECT p._id, p.image, p.longitude, p.latitude, p.name, p.details_en, p.details_de, p.details_fr, p.details_zh," +
                "p.country_id, p.priority,p.featured  FROM poi p " +
                "INNER JOIN poicat pc on pc.poi__id = p._id  " +
                "WHERE p._id IN (SELECT _id from poi where featured = ?) " +
                " AND  ? <= p.longitude AND p.longitude <= ? " +
                "AND ? <= p.latitude AND p.latitude <= ? " +
                " AND pc.cat__id != ? AND pc.major = ? LIMIT 100";

        Cursor c = rawQuery(query,
                new String[]{
                        String.valueOf(1),
                        String.valueOf(cypher.geo_cipher(minLongitude)),
                        String.valueOf(cypher.geo_cipher(maxLongitude)),
                        String.valueOf(cypher.geo_cipher(minLatitude)),
                        String.valueOf(cypher.geo_cipher(maxLatitude)),
                        String.valueOf(132),
                        String.valueOf(1)
                });

        // Only the details column for the current language, plus English and any columns reached
        // by the fall-through, are deciphered; other languages keep their defaults.
        List<PointOfInterest> poiList = new DAOResultFactory<>(c, new DAOResultIterator<PointOfInterest>() {
            @Override
            public PointOfInterest getResultFromRow(Cursor cursor) {
                PointOfInterest item = new PointOfInterest();
                cypher.setId(getLong(cursor, "_id"));
                item.setId(getLong(cursor, "_id"));
                item.setImage(decipher(getString(cursor, "image")));
                item.setLongitude(geo_decipher(getString(cursor, "longitude")));
                item.setLatitude(geo_decipher(getString(cursor, "latitude")));

                // Cases fall through: "de" also loads zh and fr, "zh" also loads fr
                switch (LanguageUtil.getLanguage(context)) {
                    case "de":
                        item.setDetailsDe(decipher(getString(cursor, "details_de")));
                    case "zh":
                        item.setDetailsZh(decipher(getString(cursor, "details_zh")));
                    case "fr":
                        item.setDetailsFr(decipher(getString(cursor, "details_fr")));
                    default:

                }

                // English details are always loaded, whatever the language branch did.
                item.setDetailsEn(decipher(getString(cursor, "details_en")));
                item.setName(getString(cursor, "name"));
                item.setPriority(getDouble(cursor, "priority"));
                item.setCountryId(getInt(cursor, "country_id"));
                item.setFeatured(getBoolean(cursor, "featured"));

                return item;
            }
        }).toArray();

        // Same box, category and major-link filters as the featured query, but selecting
        // recommended points and no featured column.
        Cursor recommendedCursor = rawQuery("SELECT p._id, p.image, p.longitude, p.latitude, p.name, p.details_en, p.details_de, p.details_fr, p.details_zh," +
                        "p.country_id, p.priority " +
                        "FROM poi AS p  " +
                        "INNER JOIN poicat pc on pc.poi__id = p._id  " +
                        "WHERE p._id IN (SELECT _id from poi where recommended = ?) " +
                        "AND ? <= p.longitude AND p.longitude <= ? " +
                        "AND ? <= p.latitude AND p.latitude <= ? " +
                        " AND pc.cat__id != ? AND pc.major = ? LIMIT 100",
                new String[]{
                        String.valueOf(1),
                        String.valueOf(cypher.geo_cipher(minLongitude)),
                        String.valueOf(cypher.geo_cipher(maxLongitude)),
                        String.valueOf(cypher.geo_cipher(minLatitude)),
                        String.valueOf(cypher.geo_cipher(maxLatitude)),
                        String.valueOf(132),
                        String.valueOf(1)
                });

        // Same mapping as the featured rows without the featured flag.
        List<PointOfInterest> recommendedPoiList = new DAOResultFactory<>(recommendedCursor, new DAOResultIterator<PointOfInterest>() {
            @Override
            public PointOfInterest getResultFromRow(Cursor cursor) {
                PointOfInterest item = new PointOfInterest();
                cypher.setId(getLong(cursor, "_id"));
                item.setId(getLong(cursor, "_id"));
                item.setImage(decipher(getString(cursor, "image")));
                item.setLongitude(geo_decipher(getString(cursor, "longitude")));
                item.setLatitude(geo_decipher(getString(cursor, "latitude")));
                item.setName(getString(cursor, "name"));

                item.setDetailsEn(decipher(getString(cursor, "details_en")));

                switch (LanguageUtil.getLanguage(context)) {
                    case "de":
                        item.setDetailsDe(decipher(getString(cursor, "details_de")));
                    case "zh":
                        item.setDetailsZh(decipher(getString(cursor, "details_zh")));
                    case "fr":
                        item.setDetailsFr(decipher(getString(cursor, "details_fr")));
                    default:

                }

                item.setPriority(getDouble(cursor, "priority"));
                item.setCountryId(getInt(cursor, "country_id"));

                return item;
            }
        }).toArray();

        // sortLocations sorts the list in place, so poiList and sortedPoiList are the same list
        // here.
        List<PointOfInterest> sortedPoiList = sortLocations(poiList);

        // Only the two best-ranked featured points are kept.
        if (sortedPoiList.size() > 2) {
            sortedPoiList = sortedPoiList.subList(0, 2);
        }


        // Up to six recommended points are appended after the featured ones, so the result holds
        // at most 8 points.
        if (recommendedPoiList.size() > 6) {
            sortedPoiList.addAll(sortLocations(recommendedPoiList).subList(0, 6));
        } else {
            sortedPoiList.addAll(sortLocations(recommendedPoiList));
        }

        return sortedPoiList;
    }

    /**
     * Builds one "AND p._id IN (...)" clause per filter category set for the category, so a point
     * must link to every filter category to pass. With no filters it returns an empty string and
     * adds nothing to the query.
     */
    private String getFacilitiesFilterQuery(Category category) {
        StringBuilder query = new StringBuilder();
        CategoryFilterDAO categoryFilterDAO = new CategoryFilterDAO(context);
        List<Category> filterlist = categoryFilterDAO.getFiltersForCategroy(category);
        if (filterlist.size() > 0) {
            for (Category filter : filterlist) {
                query.append(" AND p._id IN (SELECT p._id from poi AS p  " +
                        "INNER JOIN poicat AS pc ON p._id = pc.poi__id  where cat__id = ").append(
                        filter.getId()).append(") ");
            }

        }
        return query.toString();
    }

    /**
     * Sorts the given list in place and returns it. Points are ranked by distance from the last
     * known location divided by priority plus one: a point 10000 m away with priority 4 scores
     * 2000 and comes before one 3000 m away with priority 0, which scores 3000.
     */
    private List<PointOfInterest> sortLocations(List<PointOfInterest> poiList) {
        Collections.sort(poiList, new Comparator<PointOfInterest>() {
            @Override
            public int compare(final PointOfInterest a, final PointOfInterest b) {

                final Float distanceBetween1 = LocationHelper.getDistanceBetweenLastLocation(context, a.getLocation());
                final Float distanceBetween2 = LocationHelper.getDistanceBetweenLastLocation(context, b.getLocation());
                // Adding 1.0 keeps priority 0 from dividing by zero and lets higher priority pull
                // a point forward.
                Double d1 = (distanceBetween1.doubleValue()) / (a.getPriority() + 1.0d);
                Double d2 = (distanceBetween2.doubleValue()) / (b.getPriority() + 1.0d);
                return d1.compareTo(d2);
            }
        });
        return poiList;
    }

    /**
     * Returns "AND (" followed by one "pc.cat__id IN (...)" per category, joined by OR, then ")",
     * so a point passes if it links to any sub-category of any listed category. An empty list
     * returns an empty string.
     */
    private String INCategoryQueryPart(List<Category> categories) {
        String queryString = "";
        if (categories.size() > 0) {
            queryString += "AND (";
            for (Category category : categories) {
                // indexOf finds the first equal entry, so only the first category gets no " OR "
                // before it; a category repeated later in the list also gets none.
                if (categories.indexOf(category) != 0) {
                    queryString += " OR ";
                }
                queryString += " pc.cat__id IN (" + TextUtils.join(",", categoryDAO.getSubCategoyIdsOfCategory(category)) + ")";
            }
            queryString += ")";
        }
        return queryString;
    }

}
