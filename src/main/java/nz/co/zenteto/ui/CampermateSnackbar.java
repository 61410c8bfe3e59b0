/*
 * Builds multi-line snackbars for an Activity with the nispok Snackbar library. The labelled
 * variants start from the plain builder and add an action label and click listener, and optionally
 * a color resource. Nothing here displays the snackbar; callers receive the configured builder.
 */
package nz.co.zenteto.ui;

import android.app.Activity;

import androidx.annotation.ColorRes;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;

import nz.co.zenteto.util.TimeUtil;

public class CampermateSnackbar {

    public static Snackbar snackbar(final Activity activity, String text) {
        // The display duration is whatever TimeUtil.milliseconds returns for 1.0 minutes.
        return Snackbar.with(activity)
                .text(text)
                .type(SnackbarType.MULTI_LINE)
                .duration(TimeUtil.milliseconds(1.0f, TimeUtil.TimeUnit.MINUTES));
    }

    public static Snackbar snackbarWithLabel(final Activity activity, String title, String label, ActionClickListener listener) {
        return snackbar(activity, title)
                .actionLabel(label)
                .actionListener(listener);
    }

    public static Snackbar snackbarWithLabelAndColor(final Activity activity, String title, String label, @ColorRes int color, ActionClickListener listener) {
        return snackbar(activity, title)
                .actionLabel(label)
                .actionListener(listener)
                .colorResource(color);
    }
}
