/*
 * Host contract for tab pages: it supplies the header view and receives each page's ScrollView or
 * list scroll events with that page's position.
 */
package nz.co.zenteto.ui;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ScrollView;

public interface ScrollTabFragmentInteraction {
    View getHeaderView();

    void onScroll(ScrollView scrollView, int x, int y, int oldX, int oldY, int pagePosition);

    void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition);
}
