package nz.co.zenteto.menu;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

import nz.co.zenteto.db.CamperMateDBConnectionHelper;
import nz.co.zenteto.db.dao.DAO;
import nz.co.zenteto.db.dao.DAOResultFactory;
import nz.co.zenteto.db.dao.DAOResultIterator;

/**
 * Reads the custom drawer entries from the menu_category table of the POI database. Entries with
 * an icon are shown as a row of icons, entries without one (menu_icon_id 0) as text rows; both
 * lists are ordered by coef, highest first.
 */
public class MenuCategroyDAO extends DAO implements DAOResultIterator<MenuCategory> {

    private final String tableName = "menu_category";
    private String[] columns = { "title", "title_de", "title_fr", "title_zh", "menu_icon_id", "url" };

    public MenuCategroyDAO(Context context) {
        super(context, CamperMateDBConnectionHelper.getInstance(context));
    }

    @Override
    public MenuCategory getResultFromRow(Cursor row) {
        // Each entry gets the DAO's context, which later decides its title language.
        MenuCategory menuCategory = new MenuCategory(getContext());
        menuCategory.setTitleEn(getString(row, "title"));
        menuCategory.setTitleDe(getString(row, "title_de"));
        menuCategory.setTitleFr(getString(row, "title_fr"));
        menuCategory.setTitleZh(getString(row, "title_zh"));
        menuCategory.setIconId(getInt(row, "menu_icon_id"));
        menuCategory.setUrl(getString(row, "url"));
        return menuCategory;
    }

    public List<MenuCategory> getTextMenuCategories() {
        QueryBuilder query = new QueryBuilder();
        // coef is not a selected column but can still order the rows; icon id 0 marks a text
        // entry.
        query.table(tableName).columns(columns).where("menu_icon_id = ?").whereArgs(String.valueOf(0)).orderBy("coef DESC");
        return new DAOResultFactory<MenuCategory>(retrieve(query), this).toArray();
    }

    public List<MenuCategory> getIconMenuCategories() {
        QueryBuilder query = new QueryBuilder();
        // Any positive icon id makes an icon entry; a negative id falls in neither list.
        query.table(tableName).columns(columns).where("menu_icon_id > ?").whereArgs(String.valueOf(0)).orderBy("coef DESC");
        return new DAOResultFactory<MenuCategory>(retrieve(query), this).toArray();
    }
}
