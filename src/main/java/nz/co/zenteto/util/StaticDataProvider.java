/*
 * Builds three pseudo-categories, everything, nearby deals and favourites, as Category objects
 * with fixed ids 0, -1 and -2 and parent id 0. Each one copies a localised display name into every
 * name language and leaves its subtitles empty. Each getter creates a new object on every call, so
 * a caller can change the one it gets without affecting later calls.
 */
package nz.co.zenteto.util;

import android.content.res.Resources;

import nz.co.zenteto.GeoZoneApplication;
import nz.co.zenteto.R;
import nz.co.zenteto.poi.category.Category;

public class StaticDataProvider {

    public static final int CATEGORY_ID_EVERYTHING = 0;
    public static final int CATEGORY_ID_FAVOURITES = -2;
    public static final int CATEGORY_ID_DEALS = -1;

    /**
     * Resolved once when the class is first loaded, so the application context must already exist
     * before any getter here is called.
     */
    private static Resources resources = GeoZoneApplication.getAppContext().getResources();
    
    public static Category getEverythingCategory() {
        Category everything = new Category();
        everything.setId(CATEGORY_ID_EVERYTHING);

        // The name comes from the app's string resources and is used for all four name fields, so
        // the same text shows whichever language field is read.
        String everythingName = resources.getString(R.string.everything);
        everything.setNameEn(everythingName);
        everything.setNameDe(everythingName);
        everything.setNameFr(everythingName);
        everything.setNameZh(everythingName);

        everything.setSubtitleDe("");
        everything.setSubtitleFr("");
        everything.setSubtitleEn("");

        everything.setParentCategoryId(0);

        int iconId = 9999;

        everything.setIconId(iconId);

        return everything;
    }

    public static Category getDealsCategory() {
        Category deals = new Category();
        deals.setId(CATEGORY_ID_DEALS);

        String dealsName = resources.getString(R.string.nearby_deals);
        deals.setNameEn(dealsName);
        deals.setNameDe(dealsName);
        deals.setNameFr(dealsName);
        deals.setNameZh(dealsName);

        deals.setSubtitleDe("");
        deals.setSubtitleFr("");
        deals.setSubtitleEn("");

        deals.setParentCategoryId(0);

        int iconId = 30001;

        deals.setIconId(iconId);

        return deals;
    }

    public static Category getFavouritesCategory() {
        Category favourites = new Category();
        favourites.setId(CATEGORY_ID_FAVOURITES);

        String favouritesName = resources.getString(R.string.my_favourites);
        favourites.setNameEn(favouritesName);
        favourites.setNameDe(favouritesName);
        favourites.setNameFr(favouritesName);
        favourites.setNameZh(favouritesName);

        favourites.setSubtitleDe("");
        favourites.setSubtitleFr("");
        favourites.setSubtitleEn("");

        favourites.setParentCategoryId(0);

        int iconId = 21001;

        favourites.setIconId(iconId);

        return favourites;
    }
}
