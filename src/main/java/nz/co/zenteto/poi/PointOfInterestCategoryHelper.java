/*
 * Holds a context and a point of interest for category handling; the constructor stores only these
 * two and leaves the category fields unset.
 */
package nz.co.zenteto.poi;

import android.content.Context;

import java.util.List;

import nz.co.zenteto.poi.category.Category;

public class PointOfInterestCategoryHelper {

    private Context context;
    private PointOfInterest poi;

    private Category mainCategory;
    private List<Category> subCategories;
    private List<Category> facilities;


    public PointOfInterestCategoryHelper(Context ctx, PointOfInterest poi) {
        this.context = ctx;
        this.poi = poi;

    }

}
