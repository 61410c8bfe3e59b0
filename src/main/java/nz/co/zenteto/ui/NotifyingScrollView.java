/*
 * ScrollView with both scroll bars hidden in every constructor. It forwards each scroll change to
 * one optional listener, passing itself and the new and old offsets. setScrollYx scrolls in code
 * and reports the result even when the offset is unchanged.
 */
package nz.co.zenteto.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class NotifyingScrollView extends ScrollView {

    private OnScrollChangedListener mOnScrollChangedListener;

    public NotifyingScrollView(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    public NotifyingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    public NotifyingScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The listener is called after the base handling; with no listener set, scrolls are not
        // reported.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        mOnScrollChangedListener = listener;
    }

    /**
     * The argument is the y position; x is always 0. Calling onScrollChanged
     * with old values 0,0 notifies the listener even when the position did not change.
     */
    public void setScrollYx(int y) {
        this.scrollTo(0, y);
        // ScrollView.scrollTo clamps to the child's bounds, so the reported y can differ from the
        // argument: asking for 5000 when the content can scroll only 1200 reports 1200.
        this.onScrollChanged(getScrollX(), getScrollY(), 0, 0);
    }

    public interface OnScrollChangedListener {

        void onScrollChanged(ScrollView view, int x, int y, int oldx, int oldy);
    }

}
