/*
 * Base for the tab fragments: it retains each instance across activity recreation and passes
 * hidden-state changes on unchanged.
 */
package nz.co.zenteto.navigation.tabs;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class BottomNavigationTabBaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }
}
