/*
 * ImageView that scales its drawable uniformly to cover the padded area, keeping the top-left
 * corner fixed and cropping the overflow on the right or bottom. It switches to matrix scaling at
 * construction and rebuilds the image matrix whenever the frame is set and after each layout.
 */
package nz.co.zenteto.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TopCropImageView extends ImageView {

    public TopCropImageView(final Context context) {
        super(context);
        init();
    }

    public TopCropImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopCropImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        recomputeImgMatrix();
    }

    @Override
    protected boolean setFrame(final int l, final int t, final int r, final int b) {
        recomputeImgMatrix();
        return super.setFrame(l, t, r, b);
    }

    private void init() {
        setScaleType(ScaleType.MATRIX);
    }

    private void recomputeImgMatrix() {
        final Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        final Matrix matrix = getImageMatrix();
        final float scaleFactor;
        final int viewWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        final int viewHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        final int drawableWidth = d.getIntrinsicWidth();
        final int drawableHeight = d.getIntrinsicHeight();
        // Compares aspect ratios by cross-multiplying. A 200x100 image in a 100x100 view gives
        // 20000 > 10000, so it scales by height (1.0) and the right 100px is cropped. A 100x200
        // image gives 10000 > 20000, which is false, so it scales by width and loses the bottom.
        if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
            scaleFactor = (float) viewHeight / (float) drawableHeight;
        } else {
            scaleFactor = (float) viewWidth / (float) drawableWidth;
        }
        matrix.setScale(scaleFactor, scaleFactor);
        // Zero translation keeps the scaled image anchored at the top-left.
        matrix.postTranslate(0f, 0f);
        setImageMatrix(matrix);
    }

}
