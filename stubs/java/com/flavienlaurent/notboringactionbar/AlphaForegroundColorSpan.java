// Stand-in for the unserved library NotBoringActionBar (com.flavienlaurent.notboringactionbar), written
// from the app's calls: a ForegroundColorSpan whose alpha can be changed after it is made.
package com.flavienlaurent.notboringactionbar;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

public class AlphaForegroundColorSpan extends ForegroundColorSpan {

    private float alpha = 1f;

    public AlphaForegroundColorSpan(int color) {
        super(color);
    }

    /**
     * 0 is fully transparent, 1 fully opaque; it scales the colour's own alpha.
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        int color = getForegroundColor();
        ds.setColor(Color.argb((int) (Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color)));
    }
}
