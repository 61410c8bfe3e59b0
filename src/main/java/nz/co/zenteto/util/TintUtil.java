/*
 * Darkens a category icon with the icon_dark colour unless its category id is listed in
 * Category.noTintCategoryIcons.
 */
package nz.co.zenteto.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import nz.co.zenteto.R;
import nz.co.zenteto.poi.category.Category;

public class TintUtil {

    public static void tintCategoryIconView(Context context, Drawable iconView, int categoryId) {
        if(!Category.noTintCategoryIcons.contains(categoryId)){
            // mutate gives this drawable its own state, so the filter does not tint other
            // drawables loaded from the same resource.
            iconView.mutate();
            iconView.setColorFilter(ContextCompat.getColor(context, R.color.icon_dark), PorterDuff.Mode.MULTIPLY);
        }
    }
}
