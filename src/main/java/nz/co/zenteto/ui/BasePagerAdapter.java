/*
 * Pager adapter that serves ScrollTabFragment pages from a list subclasses fill, using each
 * fragment's getTabTitle for the tab label. Every entry must also be a Fragment, since getItem
 * casts it.
 */
package nz.co.zenteto.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class BasePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * List order is page order; subclasses must fill it before the adapter is given to a pager, as
     * getCount reads its size.
     */
    protected List<ScrollTabFragment> tabFragments;
    protected Context context;

    public BasePagerAdapter(FragmentManager fm, Context context){
        super(fm);
        tabFragments = new ArrayList<>();
        this.context = context;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabFragments.get(position).getTabTitle(context);
    }

    @Override
    public int getCount() {
        return tabFragments.size();
    }

    @Override
    public Fragment getItem(final int position) {
        return (Fragment) tabFragments.get(position);
    }
}
