package nz.co.zenteto.util;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

import nz.co.zenteto.R;

public class ViewUtil {

    /**
     * Applies rounded corners to the top of the selected view,
     * and changes the background color while leaving the bottom of the view square.
     * @param view to be modified.
     * @param backgroundColor color value to set on the background.
     */
    public static void applyRoundedConresTopWithBackroundColor(View view, int backgroundColor) {
        view.setBackgroundResource(R.drawable.rounded_corner_top);
        // The cast assumes rounded_corner_top is a shape drawable; a different type would throw
        // ClassCastException.
        GradientDrawable drawable = (GradientDrawable) view.getBackground();
        drawable.setColor(backgroundColor);
    }

    public static void removeRoundedCorners(View view, int squareBackgroundId) {
        // Replaces the whole background, discarding any colour set by the rounded variant.
        view.setBackgroundResource(squareBackgroundId);
    }
}
