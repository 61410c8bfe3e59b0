/*
 * Floating action button that implements the materialsheetfab AnimatedFab contract so the sheet
 * library can reveal it at an offset and hide it with scale animations. show moves the button to
 * the requested translation and grows it from zero only when it was not already visible; hide
 * shrinks it around its current pivot and leaves it INVISIBLE, so it keeps its layout space. Both
 * movements use the same duration and the library's interpolator resource.
 */
package nz.co.zenteto.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gordonwong.materialsheetfab.AnimatedFab;

import nz.co.zenteto.R;

public class AnimatedFloatingActionButton extends FloatingActionButton implements AnimatedFab {

    /**
     * Duration in milliseconds shared by the scale animations and the translation.
     */
    private static final int FAB_ANIM_DURATION = 200;

    public AnimatedFloatingActionButton(Context context) {
        super(context);
    }

    public AnimatedFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void show() {
        // Showing without arguments also moves the button back to zero translation.
        show(0, 0);
    }

    @Override
    public void show(float translationX, float translationY) {
        setTranslation(translationX, translationY);

        // Animating only from a non-visible state stops repeated show calls from restarting the
        // grow effect; visibility is set afterwards in every case.
        if (getVisibility() != View.VISIBLE) {
            // Pivot in pixels is shifted by the target translation, e.g. pivot 28,28 with
            // translation 10,-5 gives 38,23.
            float px = getPivotX() + translationX;
            float py = getPivotY() + translationY;

            ScaleAnimation anim;
            // If either coordinate comes out as zero, as with a zero-size unlaid view and no
            // translation, scaling falls back to the view's own centre.
            if(px != 0 && py != 0) {
                anim = new ScaleAnimation(0f, 1f, 0f, 1f, px, py);
            } else {
                anim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            }

            anim.setDuration(FAB_ANIM_DURATION);
            anim.setInterpolator(getInterpolator());
            this.startAnimation(anim);
        }
        setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        if (getVisibility() == View.VISIBLE) {
            float px = getPivotX() + getTranslationX();
            float py = getPivotY() + getTranslationY();

            ScaleAnimation anim = new ScaleAnimation(1f, 0f, 1f, 0f, px, py);

            anim.setDuration(FAB_ANIM_DURATION);
            anim.setInterpolator(getInterpolator());
            this.startAnimation(anim);
        }
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        setVisibility(View.INVISIBLE);
    }

    /**
     * The ViewPropertyAnimator starts on its own on the next frame and runs alongside the scale
     * animation started by show.
     */
    private void setTranslation(float translationX, float translationY) {
        animate().setInterpolator(getInterpolator())
                .setDuration(FAB_ANIM_DURATION)
                .translationX(translationX)
                .translationY(translationY);
    }

    /**
     * Loads the interpolator from resources again on every call.
     */
    private Interpolator getInterpolator() {
        return AnimationUtils.loadInterpolator(getContext(), R.interpolator.msf_interpolator);
    }
}
