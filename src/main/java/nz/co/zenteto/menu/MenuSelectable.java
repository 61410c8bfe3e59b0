package nz.co.zenteto.menu;

/**
 * An entry that can be picked in a category menu, identified by its category id.
 */
public interface MenuSelectable {

    /**
     * Set and read back the category id that identifies the picked entry.
     */
    void setCategoryId(int categoryId);

    int getCategoryId();
}
