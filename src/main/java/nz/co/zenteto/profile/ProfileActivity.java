package nz.co.zenteto.profile;

import androidx.fragment.app.FragmentManager;

import nz.co.zenteto.profile.comment.CommentListFragment;
import nz.co.zenteto.profile.contact.PoiContactFragment;
import nz.co.zenteto.profile.details.PoiDetailsFragment;
import nz.co.zenteto.profile.tripadvisor.TripAdvisorReviewFragment;
import nz.co.zenteto.ui.BasePagerAdapter;
import nz.co.zenteto.ui.ScrollTabFragment;

/**
 * The profile of a place with its details, contact, comments and, when the place shows them,
 * reviews tabs.
 */
public class ProfileActivity extends SuperProfileActivity {

    /**
     * Tabs are added in POSITION_DETAILS, POSITION_CONTACT, POSITION_COMMENTS, POSITION_REVIEWS
     * order, so each tab's position is its pager index, which the header uses to follow only the
     * visible tab.
     */
    public class PageAdapter extends BasePagerAdapter {

        public PageAdapter(FragmentManager fm) {
            // poi must already be set when the adapter is built, since every tab is created from
            // it here.
            super(fm, ProfileActivity.this);
            //Setup tabs
            tabFragments.add((ScrollTabFragment) PoiDetailsFragment.newInstance(POSITION_DETAILS, poi));
            tabFragments.add((ScrollTabFragment) PoiContactFragment.newInstance(POSITION_CONTACT, poi));
            tabFragments.add((ScrollTabFragment) CommentListFragment.newInstance(POSITION_COMMENTS, poi));
            // The reviews tab is added last and only when the flag is set. Without it there are
            // three tabs, and index 3 never occurs.
            if (poi.isShowTripAdvisorReviews()) {
                tabFragments.add((ScrollTabFragment) TripAdvisorReviewFragment.newInstance(POSITION_REVIEWS, poi));
            }
        }
    }

    protected static final int POSITION_DETAILS = 0;
    protected static final int POSITION_CONTACT = 1;
    protected static final int POSITION_COMMENTS = 2;
    protected static final int POSITION_REVIEWS = 3;

    @Override
    protected BasePagerAdapter getProfilePagerAdapter() {
        // Each call builds a new adapter with new tab fragments.
        return new PageAdapter(getSupportFragmentManager());
    }
}
