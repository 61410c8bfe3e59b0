/*
 * Lets a tab page supply its title and adjust its scroll.
 */
package nz.co.zenteto.ui;

import android.content.Context;

public interface ScrollTabFragment {
    String getTabTitle(Context context);

    void adjustScroll(int scrollHeight, int headerViewHeight);
}
