/*
 * Checks the reviews tab that TripAdvisorReviewFragment fills in a place's profile; each test
 * starts from ProfileDriver.startAndPoll. The first test opens place 611, whose profile has four
 * tabs. It checks the summary, the order and dates of the reviews and the three links, each of
 * which must start an activity for its web address. The second test opens place 612, whose tab
 * must show the error view instead of the reviews, and place 101, which must have only three tabs.
 */
package nz.co.zenteto.profile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.profile.tripadvisor.TripAdvisorReviewFragment;

/**
 * The reviews tab of places that show reviews: the summary from the reviews service, the reviews
 * and their links, which open in the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileReviewsTest {

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Before
    public void setUp() throws Exception {
        ProfileDriver.startAndPoll();
    }

    @Test
    public void reviewsTabShowsTheSummaryAndTheNewestReviewFirst() throws Exception {
        ProfileActivity profile = ProfileDriver.open(611);
        assertEquals(4, ((ViewPager) profile.findViewById(R.id.psaPager)).getAdapter().getCount());
        TripAdvisorReviewFragment reviews = AppDriver.fragment(profile, TripAdvisorReviewFragment.class);

        assertEquals(View.VISIBLE, ProfileDriver.view(reviews, R.id.wrapperReviews).getVisibility());
        assertEquals(View.GONE, ProfileDriver.view(reviews, R.id.bpProgress).getVisibility());
        assertEquals("Based on 2 reviews", text(reviews.getView(), R.id.tvReviewBased));
        ViewGroup list = ProfileDriver.view(reviews, R.id.listView);
        assertEquals(2, list.getChildCount());
        assertEquals("Like staying with friends", text(list.getChildAt(0), R.id.tvTitle));
        // The expected text is built at run time: today in the default time zone, moved back nine
        // days and formatted as dd MMM yyyy in the default locale. The check therefore needs the
        // first review to be dated nine days before the run, and the app to format the date with
        // the same pattern and locale.
        Calendar nineDaysAgo = Calendar.getInstance();
        nineDaysAgo.add(Calendar.DAY_OF_MONTH, -9);
        assertEquals("Reviewed " + new SimpleDateFormat("dd MMM yyyy").format(nineDaysAgo.getTime()), text(list.getChildAt(0), R.id.tvReviewDate));

        list.getChildAt(1).findViewById(R.id.btFullReview).performClick();
        assertEquals("https://reviews.example/place/70611/review/2", AppDriver.nextStartedActivity().getDataString());
        ProfileDriver.view(reviews, R.id.btAllReviews).performClick();
        assertEquals("https://reviews.example/place/70611", AppDriver.nextStartedActivity().getDataString());
        View write = ProfileDriver.view(reviews, R.id.btComment);
        assertEquals(View.VISIBLE, write.getVisibility());
        write.performClick();
        Intent intent = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://reviews.example/place/70611/write", intent.getDataString());
    }

    @Test
    public void placeTheServiceHasNoReviewsForShowsTheError() throws Exception {
        TripAdvisorReviewFragment reviews = AppDriver.fragment(ProfileDriver.open(612), TripAdvisorReviewFragment.class);

        assertEquals(View.VISIBLE, ProfileDriver.view(reviews, R.id.tvError).getVisibility());
        assertEquals(View.GONE, ProfileDriver.view(reviews, R.id.wrapperReviews).getVisibility());
        // A place that does not show reviews has no reviews tab.
        assertEquals(3, ((ViewPager) ProfileDriver.open(101).findViewById(R.id.psaPager)).getAdapter().getCount());
    }

    /**
     * Reads the text of the view with this id under view. It throws ClassCastException if the id
     * names a view that is not a TextView, and NullPointerException if no view has the id.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
