/*
 * Supplies the bottom-navigation tabs as a map from each tab's menu item id to a new fragment
 * instance.
 */
package nz.co.zenteto.navigation;

import androidx.fragment.app.Fragment;

import java.util.LinkedHashMap;

import nz.co.zenteto.R;
import nz.co.zenteto.navigation.tabs.AddContentMainFragment;
import nz.co.zenteto.navigation.tabs.DealsFragment;
import nz.co.zenteto.navigation.tabs.ExploreFragment;
import nz.co.zenteto.navigation.tabs.MainMapFragment;
import nz.co.zenteto.navigation.tabs.RecomendationListFragmet;

public class BottomNavigationActivity extends SuperBottomNavigationActivity {

    @Override
    protected LinkedHashMap<Integer, Fragment> getTabFragments() {
        // A LinkedHashMap iterates in insertion order, so the tabs come back as map, explore, add,
        // deals, recommendation.
        LinkedHashMap<Integer, Fragment> tabFragments = new LinkedHashMap<>();
        tabFragments.put(R.id.tab_map, new MainMapFragment());
        tabFragments.put(R.id.tab_explore, new ExploreFragment());
        tabFragments.put(R.id.tab_add, new AddContentMainFragment());
        tabFragments.put(R.id.tab_deals, new DealsFragment());
        tabFragments.put(R.id.tab_recomendation, new RecomendationListFragmet());
        return tabFragments;
    }
}
