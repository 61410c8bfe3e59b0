/*
 * Stores in the user database which categories act as filters for a given category, as pairs of
 * category ids in category_filter. insert replaces a category's whole filter set, countFilters
 * counts its pairs, and getFiltersForCategroy turns each stored filter id back into a Category
 * through CategoryDAO on the CamperMate database.
 */
package nz.co.zenteto.poi.category;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import nz.co.zenteto.db.UserDBConnectionHelper;
import nz.co.zenteto.db.dao.DAO;
import nz.co.zenteto.db.dao.DAOResultFactory;
import nz.co.zenteto.db.dao.DAOResultIterator;

public class CategoryFilterDAO extends DAO {

    private final String tableName = "category_filter";
    private String[] columns = { "category_id", "filter_category_id" };

    public CategoryFilterDAO(Context context) {
        super(context, UserDBConnectionHelper.getInstance(context));
    }

    private ContentValues buildContentValues(Category category, Category filterCategory) {
        ContentValues values = new ContentValues();
        values.put("category_id", category.getId());
        values.put("filter_category_id", filterCategory.getId());

        return values;
    }

    private void deleteForCategory(Category category) {
        delete(tableName, "category_id = ?", String.valueOf(category.getId()));
    }

    public void insert(Category category, List<Category> filterCategories) {
        // The delete and the inserts share one transaction, so the old set is replaced rather than
        // merged; an empty list leaves the category with no filters.
        beginTransaction();

        deleteForCategory(category);
        for (Category filterCategory : filterCategories) {
            insert(tableName, buildContentValues(category, filterCategory));
        }

        commitTransaction();
        endTransaction();
    }

    public int countFilters(Category category) {

        String sql = "SELECT COUNT(category_id) as count FROM category_filter WHERE category_id = ?";

        Cursor cursor = rawQuery(sql, String.valueOf(category.getId()));
        int filterCount = 0;
        try {
            // COUNT always yields one row, so moveToFirst lands on it even when there are no
            // filters, and the count is then 0.
            cursor.moveToFirst();
            filterCount = getInt(cursor, "count");
        }
        finally {
            cursor.close();
        }
        return filterCount;
    }

    public List<Category> getFiltersForCategroy(Category category) {

        QueryBuilder queryBuilder = new QueryBuilder();

        queryBuilder.table(tableName).columns(columns).where("category_id = ?")
                .whereArgs(String.valueOf(category.getId()));

        Cursor cursor = retrieve(queryBuilder);

        DAOResultFactory<Category> factory = new DAOResultFactory<Category>(cursor, new DAOResultIterator<Category>() {

            @Override
            public Category getResultFromRow(Cursor cursor) {

                // Each row creates a new CategoryDAO and runs its own lookup; special ids such as
                // Everything resolve through StaticDataProvider without a query.
                CategoryDAO categoryDAO = new CategoryDAO(CategoryFilterDAO.this.getContext());
                return categoryDAO.getCategoryById(CategoryFilterDAO.this.getInt(cursor, "filter_category_id"));
            }
        });

        return factory.toArray();
    }
}
