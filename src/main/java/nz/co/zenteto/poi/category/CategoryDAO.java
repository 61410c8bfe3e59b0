/*
 * Reads and writes categories in the "cat" table of the CamperMate database, turning cursor rows
 * into Category objects through getResultFromRow, which DAOResultFactory calls for each row. Lists
 * are chosen by flag bits and sorted by coef in descending order, and the category tree is walked
 * through parent__id with one query per node. Three special ids (Everything, Deals and Favourites)
 * never touch the table; StaticDataProvider supplies them. Subtree id lists are cached in the
 * CategoryCache singleton, and insertOrUpdate empties that cache so later lookups rebuild it from
 * the table.
 */
package nz.co.zenteto.poi.category;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import nz.co.zenteto.R;
import nz.co.zenteto.db.CamperMateDBConnectionHelper;
import nz.co.zenteto.db.dao.DAO;
import nz.co.zenteto.db.dao.DAOResultFactory;
import nz.co.zenteto.db.dao.DAOResultIterator;
import nz.co.zenteto.util.CategoryCache;
import nz.co.zenteto.util.JSONHelper;
import nz.co.zenteto.util.SharedConstants;
import nz.co.zenteto.util.StaticDataProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data access object class to access {@link Category}s in the database
 */
public class CategoryDAO extends DAO implements DAOResultIterator<Category> {

    private final String tableName = "cat";
    /**
     * Column list for QueryBuilder queries; it leaves out major, which only the join in
     * getCategoriesByPoiId supplies.
     */
    private String[] columns = new String[] { "_id", "parent__id", "menu_icon_id", "display", "display_full",
            "display_full_de", "display_full_fr", "display_full_zh", "subtitle", "subtitle_de", "subtitle_fr",
            "subtitle_zh", "cat_ad", "cat_image", "flags", "custom", "major_color", "coef" };

    public CategoryDAO(Context context) {
        super(context, CamperMateDBConnectionHelper.getInstance(context));
    }

    @Override
    public Category getResultFromRow(Cursor row) {
        // Called once per cursor row by DAOResultFactory.
        Category category = new Category();
        category.setId(getInt(row, "_id"));
        category.setParentCategoryId(getInt(row, "parent__id"));
        category.setIconId(getInt(row, "menu_icon_id"));
        category.setShortName(getString(row, "display"));
        category.setNameEn(getString(row, "display_full"));
        category.setNameDe(getString(row, "display_full_de"));
        category.setNameFr(getString(row, "display_full_fr"));
        category.setNameZh(getString(row, "display_full_zh"));
        category.setSubtitleEn(getString(row, "subtitle"));
        category.setSubtitleDe(getString(row, "subtitle_de"));
        category.setSubtitleFr(getString(row, "subtitle_fr"));
        category.setSubtitleZh(getString(row, "subtitle_zh"));
        category.setCatAd(getString(row, "cat_ad"));
        category.setImageName(getString(row, "cat_image"));
        category.setFlags(getInt(row, "flags"));
        category.setCustom(getJSONObject(row, "custom"));
        category.setCoef(getInt(row, "coef"));
        // Only the join query in getCategoriesByPoiId has a major column; this check lets the same
        // mapper serve plain table queries, where isMajorForPoi stays false.
        if (exists(row, "major")) {
            category.setIsMajorForPoi(getBoolean(row, "major"));
        }
        category.setColorCode(getString(row, "major_color"));

        return category;
    }

    public ContentValues buildContentValues(Category category) {
        // The name and subtitle getters turn null into "", and a null custom is stored as "", so
        // those columns hold empty text instead of NULL; shortName, catAd, imageName and colorCode
        // go in unchanged.
        ContentValues values = new ContentValues();
        values.put("_id", category.getId());
        values.put("parent__id", category.getParentCategoryId());
        values.put("menu_icon_id", category.getIconId());
        values.put("display", category.getShortName());
        values.put("display_full", category.getNameEn());
        values.put("display_full_zh", category.getNameZh());
        values.put("display_full_de", category.getNameDe());
        values.put("display_full_fr", category.getNameFr());
        values.put("subtitle", category.getSubtitleEn());
        values.put("subtitle_de", category.getSubtitleDe());
        values.put("subtitle_fr", category.getSubtitleFr());
        values.put("subtitle_zh", category.getSubtitleZh());
        values.put("cat_ad", category.getCatAd());
        values.put("cat_image", category.getImageName());
        values.put("flags", category.getFlags());
        values.put("custom", (category.getCustom() == null) ? "" : category.getCustom().toString());
        values.put("major_color", category.getColorCode());
        values.put("coef", category.getCoef());

        return values;
    }

    public List<Category> getCategoriesFromJson(JSONArray jsonArray) {

        List<Category> categories = new ArrayList<Category>();
        // A JSONException stops the loop but keeps what was already parsed: for five records where
        // the third has a malformed custom string, two categories come back.
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                Category category = new Category(jsonArray.getJSONObject(i));
                categories.add(category);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return categories;
    }

    public Category getCustomCategory() {
        // The id comes from an integer resource; 0 means no custom category is configured, and
        // null is returned.
        int customCategoryId = getContext().getResources().getInteger(R.integer.customCategoryId);
        if (customCategoryId == 0) {
            return null;
        }
        return getCategoryById(customCategoryId);
    }

    public Category getCategoryById(int categoryId) {
        // StaticDataProvider builds these pseudo-categories and they are never stored, so they are
        // answered before any query runs.
        if (categoryId == StaticDataProvider.CATEGORY_ID_EVERYTHING) {
            return StaticDataProvider.getEverythingCategory();
        }
        else if (categoryId == StaticDataProvider.CATEGORY_ID_DEALS) {
            return StaticDataProvider.getDealsCategory();
        }
        else if (categoryId == StaticDataProvider.CATEGORY_ID_FAVOURITES) {
            return StaticDataProvider.getFavouritesCategory();
        }

        QueryBuilder query = new QueryBuilder();
        query.table(tableName).columns(columns).where("_id=?").whereArgs(String.valueOf(categoryId));

        Cursor cursor = retrieve(query);
        DAOResultFactory<Category> factory = new DAOResultFactory<Category>(cursor, this);

        return factory.getSingleResult();
    }

    public List<Category> getCategoriesByPoiId(long poiId) {

        // The join with poicat adds this POI's major column, which getResultFromRow maps to
        // isMajorForPoi; rows come in coef descending order.
        String query = "SELECT c.*, pc.major FROM " + tableName + " AS c INNER JOIN poicat AS pc ON c._id = pc.cat__id "
                + " WHERE pc.poi__id = ? ORDER BY coef DESC";

        Cursor cursor = rawQuery(query, String.valueOf(poiId));
        DAOResultFactory<Category> factory = new DAOResultFactory<Category>(cursor, this);
        return factory.toArray();
    }

    /**
     * Gets the categories that will be used to display menu.
     */
    public List<Category> getMenuCategories() {
        return getCategoriesByFlag(SharedConstants.cat_flag_show_on_menu);
    }

    /**
     * Gets the categories that will be displayed in the menu.
     * 
     * @return List of the menu categories plus the Deals category with ID "-1", Favourites category with ID "-2",
     * Everything category with ID "0" and, if configured, the custom category
     */
    public List<Category> getMenuCategoriesForMenu() {
        List<Category> menuCategories = getMenuCategories();
        // Inserting at 0, 1 and 2 puts Deals, Favourites and Everything ahead of the table rows.
        // The custom category then goes in front, giving custom, Deals, Favourites, Everything and
        // then the menu categories by coef.
        menuCategories.add(0, StaticDataProvider.getDealsCategory());
        menuCategories.add(1, StaticDataProvider.getFavouritesCategory());
        menuCategories.add(2, StaticDataProvider.getEverythingCategory());
        if (getCustomCategory() != null) {
            menuCategories.add(0, getCustomCategory());
        }
        return menuCategories;
    }

    public List<Category> getMajorCategories() {
        return getCategoriesByFlag(SharedConstants.cat_flag_add_major);
    }

    public List<Category> getOtherCategories() {
        return getCategoriesByFlag(SharedConstants.cat_flag_add_other);
    }

    /**
     * Keeps a facility category when it has no custom data, when for_cats is missing or
     * unreadable, or when mainCategoryId is among its for_cats ids or their descendants. Example:
     * for_cats [3] with sub-categories 7 and 9 gives [3, 7, 9], so a mainCategoryId of 9 keeps the
     * facility and 12 drops it.
     */
    public List<Category> getFacilityCategoriesUnderMainCategory(int mainCategoryId) {
        List<Category> facilityCategories = getCategoriesByFlag(SharedConstants.cat_flag_add_facility);

        // Removals happen on this copy, so the loop over facilityCategories is not disturbed by
        // them.
        List<Category> filteredFacilityCategories = new ArrayList<Category>(facilityCategories);
        for (Category category : facilityCategories) {
            // Check this facility category is supported by this main category in the backend data
            JSONObject customJsonObject = category.getCustom();
            if (customJsonObject != null) {
                List<Integer> mainCategoryIds = new ArrayList<Integer>();
                try {
                    // "for_cats" may hold either an array of ids or a single id
                    if (customJsonObject.get("for_cats") instanceof JSONArray) {
                        JSONArray mainCategoryJsonArray = JSONHelper.getArraySafe(customJsonObject, "for_cats");
                        for (int i = 0; i < mainCategoryJsonArray.length(); i++) {
                            mainCategoryIds.add(mainCategoryJsonArray.getInt(i));
                        }
                    }
                    else {
                        mainCategoryIds.add(JSONHelper.getIntSafe(customJsonObject, "for_cats"));
                    }
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                // The facility is dropped unless mainCategoryId is one of its parent categories or in
                // the subtree of one of them.
                List<Integer> allSubCategoriesOfFacilityParent = new ArrayList<Integer>(mainCategoryIds);
                for (Integer integer : mainCategoryIds) {
                    // Appends each parent's descendants to the same list that already holds the
                    // parent ids.
                    getAllSubCategoriesOfParentFlatten(integer, allSubCategoriesOfFacilityParent);
                }
                if (!mainCategoryIds.isEmpty() && !(allSubCategoriesOfFacilityParent.contains(mainCategoryId))) {
                    filteredFacilityCategories.remove(category);
                }
            }
        }

        return filteredFacilityCategories;
    }

    public void insertOrUpdate(Category category) {
        insertWithOnConflict(tableName, buildContentValues(category));
        // A stored category can change any category's subtree, so the cached ids are dropped.
        CategoryCache.getInstance().getCachedMenuCategoriesIds().clear();
    }

    /**
     * Get the ids of sub-categories of the category (excluding sub-categories with flag 32) plus the category id.
     * results are from local cache if available, if not, and the result generated, it's cached for reuse.
     * 
     * @param category
     * @return result
     */
    public List<Integer> getSubCategoyIdsOfCategory(Category category) {

        // For Everything, the ids are each menu category's subtree followed by that menu id. For
        // any other category, the descendants come depth-first by coef, with the category's own id
        // last. Example: category 3 with children 7 then 8 by coef, where 7 has child 9, gives [7,
        // 9, 8, 3].
        CategoryCache categoryCache = CategoryCache.getInstance();
        List<Integer> result = new ArrayList<Integer>();
        ConcurrentHashMap<Integer, List<Integer>> subCategoryIdsCache = categoryCache.getCachedMenuCategoriesIds();

        // A cache hit returns the stored list itself, so a caller that changes it also changes the
        // cached value.
        if (subCategoryIdsCache.containsKey(category.getId())) {
            return subCategoryIdsCache.get(category.getId());
        }

        if (category.getId() == StaticDataProvider.CATEGORY_ID_EVERYTHING) {
            List<Category> menuCategories = getMenuCategories();

            for (Category menuCategory : menuCategories) {
                result.addAll(getAllSubCategoriesOfParentFlatten(menuCategory.getId(), new ArrayList<Integer>()));
                result.add(menuCategory.getId());
            }
        }
        else {
            result = getAllSubCategoriesOfParentFlatten(category.getId(), new ArrayList<Integer>());
            result.add(category.getId());
        }

        // Stored under the category id until insertOrUpdate clears the map.
        subCategoryIdsCache.put(category.getId(), result);
        categoryCache.setCachedMenuCategoriesIds(subCategoryIdsCache);
        return result;
    }

    /**
     * Depth-first: each child id is added before that child's own children, and the same list is
     * filled and returned. Parent links must form a tree; a category that is its own ancestor
     * would recurse without end.
     */
    private List<Integer> getAllSubCategoriesOfParentFlatten(int parentId, List<Integer> list) {

        List<Category> subCategories = getSubCategoriesOfParent(parentId);
        for (Category category : subCategories) {
            list.add(category.getId());
            getAllSubCategoriesOfParentFlatten(category.getId(), list);
        }

        return list;
    }

    /**
     * Gets the sub categories of a given parent category
     * that don't have flag 32 set.
     */
    private List<Category> getSubCategoriesOfParent(int parentId) {

        // flags&? = 0 drops categories with the do-not-show bit, and with them their whole
        // subtrees, because the recursion only descends into returned children.
        QueryBuilder query = new QueryBuilder();
        query.table(tableName)
                .columns(columns)
                .where("parent__id = ? AND flags&? = 0")
                .whereArgs(String.valueOf(parentId), String.valueOf(SharedConstants.cat_flag_do_not_show))
                .orderBy("coef DESC");

        Cursor cursor = retrieve(query);
        DAOResultFactory<Category> factory = new DAOResultFactory<Category>(cursor, this);

        return factory.toArray();
    }

    private List<Category> getCategoriesByFlag(int flag) {

        QueryBuilder query = new QueryBuilder();
        // SQLite treats a non-zero flags&? as true, so a row matches when any bit of flag is set
        // in its flags.
        query.table(tableName).columns(columns).where("flags&?").whereArgs(String.valueOf(flag)).orderBy("coef DESC");

        Cursor cursor = retrieve(query);
        DAOResultFactory<Category> factory = new DAOResultFactory<Category>(cursor, this);

        return factory.toArray();
    }

}
