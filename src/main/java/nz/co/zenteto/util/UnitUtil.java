package nz.co.zenteto.util;

import android.content.Context;
import android.util.TypedValue;

public class UnitUtil {

    /**
     * Converts density-independent pixels to pixels for the screen of the given context.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
