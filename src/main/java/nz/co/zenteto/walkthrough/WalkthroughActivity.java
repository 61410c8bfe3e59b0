/*
 * Shows a swipeable walkthrough of six fixed pages plus an optional seventh. When the Done button
 * is pressed, it records the current walkthrough version as seen and opens the bottom navigation
 * screen. Three parallel lists hold each page's image, title and details resource ids. They must
 * stay aligned by index, because the pager count comes from the image list while each
 * WalkthroughPageFragment asks this activity for all three values by page index. The Done button
 * starts transparent and fades in once the last page is selected.
 */
package nz.co.zenteto.walkthrough;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import nz.co.zenteto.R;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.util.AppSettings;

public class WalkthroughActivity extends AppCompatActivity
        implements WalkthroughPageFragment.WalkthroughFragmentInteraction {

    private Button btnDone;

    /**
     * Index i in all three lists describes page i, so every page must be added to each list in the
     * same order. A 0 in both the title and details lists marks an image-only page.
     */
    private ArrayList<Integer> pagesImg = new ArrayList<>();
    private ArrayList<Integer> pagesTitle = new ArrayList<>();
    private ArrayList<Integer> pagesDetails = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.walkthrough);

        //ADD NEW PAGES HERE
        pagesImg.add(R.drawable.walkthrough_find);
        pagesImg.add(R.drawable.walkthrough_explore);
        pagesImg.add(R.drawable.walkthrough_add);
        pagesImg.add(R.drawable.walkthrough_deals);
        pagesImg.add(R.drawable.walkthrough_suggestions);
        pagesImg.add(R.drawable.walkthrough_msc);

        pagesDetails.add(R.string.wt_find_info);
        pagesDetails.add(R.string.wt_explore_info);
        pagesDetails.add(R.string.wt_add_stuff_info);
        pagesDetails.add(R.string.wt_deals_info);
        pagesDetails.add(R.string.wt_suggestions_info);
        pagesDetails.add(R.string.wt_msc_info);

        pagesTitle.add(R.string.wt_find);
        pagesTitle.add(R.string.wt_explore);
        pagesTitle.add(R.string.wt_add_stuff);
        pagesTitle.add(R.string.wt_deals);
        pagesTitle.add(R.string.wt_suggestions);
        pagesTitle.add(R.string.wt_msc);

        // The optional page gets 0 for its details and title, which the fragment treats as a
        // request to show the image full screen.
        if (AppSettings.hasTiakiPromise(this)) {
            pagesImg.add(R.drawable.walkthrough_tiaki); //Optional page in Walkthrough
            pagesDetails.add(0);
            pagesTitle.add(0);
        }


        //Setup and create button to close walkthrough
        ViewPager mPager = (ViewPager) findViewById(R.id.walkthroughPager);
        // The lists are filled first, since the adapter's getCount and the fragments read them by
        // index.
        mPager.setAdapter(new ScreenSlidePagerAdapter(getSupportFragmentManager()));


        btnDone = (Button) findViewById(R.id.btnWalkthroughDone);
        // Kept transparent until the last page is selected, where onPageSelected fades it in.
        btnDone.setAlpha(0);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the current version as seen before leaving the walkthrough.
                AppSettings.setWalkthroughVersionSeen(WalkthroughActivity.this, AppSettings.getCurrentWalkthoughVersion(WalkthroughActivity.this));
                try {
                    WalkthroughActivity.this.startActivity(new Intent(WalkthroughActivity.this, BottomNavigationActivity.class));
                } catch (Exception ex) {
                    // If starting BottomNavigationActivity throws, the app's own launch intent is
                    // started instead, with FLAG_ACTIVITY_CLEAR_TOP.
                    Intent i = getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(getBaseContext().getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                } finally {
                    // Runs on both the normal and the fallback path, so the walkthrough closes
                    // either way.
                    finish();
                }
            }
        });

        //Setup the walkthrough indicator and listener to fade in the button
        CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.walkthroughIndicator);
        mIndicator.setViewPager(mPager);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The last index is size minus one. For example, with the optional page the size
                // is 7, so the fade starts on position 6, after a 500 ms delay, and lasts 1000 ms.
                if (position == pagesImg.size() - 1) {
                    btnDone.animate().setStartDelay(500).setDuration(1000).alpha(1);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public int getImageResource(int pageNumber) {
        // pageNumber must lie in 0 to size minus one, or ArrayList.get throws
        // IndexOutOfBoundsException.
        return pagesImg.get(pageNumber);
    }

    @Override
    public int getTitleStringResource(int pageNumber) {
        return pagesTitle.get(pageNumber);
    }

    @Override
    public int getDetailsStringRessource(int pageNumber) {
        return pagesDetails.get(pageNumber);
    }

    /**
     * Each page fragment receives only its position; its content is looked up through the
     * activity's interface methods.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return WalkthroughPageFragment.create(position);
        }

        @Override
        public int getCount() {
            return pagesImg.size();
        }
    }
}
