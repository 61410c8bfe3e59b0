/*
 * Drives the first-run path under Robolectric, with a new AppDriver.Backend rule for each test. A
 * test either starts the app and clicks through terms and walkthrough, or starts on the main
 * screen or from a launch intent. Each screen change is followed by taking the intent the app
 * asked for from AppDriver.next and building its activity with AppDriver.launch. visibleTabs
 * filters the main screen's fragments down to the one tab on show, which is how the tab tests read
 * the screen.
 */
package nz.co.zenteto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.zenteto.deals.details.DealActivity;
import nz.co.zenteto.disclaimer.DisclaimerActivity;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.navigation.SuperBottomNavigationActivity;
import nz.co.zenteto.navigation.tabs.ExploreFragment;
import nz.co.zenteto.navigation.tabs.MainMapFragment;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.walkthrough.WalkthroughActivity;

/** The screens a new user passes through: terms, walkthrough, the main screen and its tabs. */
@RunWith(RobolectricTestRunner.class)
public class FirstScreensTest {

    /**
     * JUnit needs rule fields public, and a new test instance per method gives each test its own
     * Backend.
     */
    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Test
    public void agreeingTheTermsThenTheWalkthroughLeadsToTheMainScreen() throws Exception {
        Activity terms = AppDriver.start();
        ViewPager termsPager = terms.findViewById(R.id.pager);
        // The terms pager must hold 4 pages; a change to the disclaimer's page count fails here.
        assertEquals(4, termsPager.getAdapter().getCount());
        // Checked before the click, so the next assertion proves the click itself stored the
        // agreement.
        assertFalse(AppSettings.isTermsAgreedTo(terms));

        terms.findViewById(R.id.btAgree).performClick();
        assertTrue(AppSettings.isTermsAgreedTo(terms));
        // AppDriver.next gives the intent the terms screen started, and launch builds the activity
        // it names.
        Activity walkthrough = AppDriver.launch(AppDriver.next());
        assertEquals(WalkthroughActivity.class, walkthrough.getClass());
        ViewPager pages = walkthrough.findViewById(R.id.walkthroughPager);
        assertEquals(7, pages.getAdapter().getCount());

        ((Button) walkthrough.findViewById(R.id.btnWalkthroughDone)).performClick();
        // Done stores the current walkthrough version as the seen one.
        assertEquals(AppSettings.getCurrentWalkthoughVersion(walkthrough), AppSettings.getWalkthoughVersionSeen(walkthrough));
        // The intent after the walkthrough leads to the main screen.
        assertEquals(BottomNavigationActivity.class, AppDriver.launch(AppDriver.next()).getClass());
    }

    @Test
    public void mainScreenShowsOneOfItsFiveTabsAtATime() throws Exception {
        // startAgreed returns the main screen directly, with the terms already agreed to.
        BottomNavigationActivity main = AppDriver.startAgreed();
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        assertEquals(5, nav.getMenu().size());
        // Before any tab is picked, the map tab is the one in the container.
        assertEquals(MainMapFragment.class, visibleTabs(main).get(0).getClass());

        nav.setSelectedItemId(R.id.tab_explore);
        // Fragments are read only after AppDriver.idle, as the selection's fragment change may
        // still be pending until then.
        AppDriver.idle();
        List<Fragment> shown = visibleTabs(main);
        // Exactly one visible fragment, so the map tab is not left showing beside Explore.
        assertEquals(1, shown.size());
        assertEquals(ExploreFragment.class, shown.get(0).getClass());
    }

    @Test
    public void launchIntentOpensTheScreenAndTabANotificationNames() throws Exception {
        AppDriver.agreeTermsAndWalkthrough();
        Intent intent = AppDriver.launchIntent();
        // The start class travels as a fully qualified class name string, the tab as a menu item
        // id under KEY_TAB_ID.
        intent.putExtra("from_notification_start_class", BottomNavigationActivity.class.getName());
        intent.putExtra(SuperBottomNavigationActivity.KEY_TAB_ID, R.id.tab_explore);
        BottomNavigationActivity main = (BottomNavigationActivity) AppDriver.launch(intent);
        assertEquals(ExploreFragment.class, visibleTabs(main).get(0).getClass());

        // A new intent for each launch, so the tab extra of the first one does not carry into the
        // deal launch.
        intent = AppDriver.launchIntent();
        intent.putExtra("from_notification_start_class", DealActivity.class.getName());
        intent.putExtra("dealId", 42L);
        Activity deal = AppDriver.launch(intent);
        assertEquals(DealActivity.class, deal.getClass());
        // With 0 as the default, a missing dealId extra fails the check instead of passing.
        assertEquals(42L, deal.getIntent().getLongExtra("dealId", 0));
    }

    private static List<Fragment> visibleTabs(BottomNavigationActivity main) {
        List<Fragment> shown = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // A hidden fragment stays added, so isHidden is checked as well as isAdded; the id
            // check drops fragments in other containers.
            if (f.isAdded() && !f.isHidden() && f.getId() == R.id.fragment_container) {
                shown.add(f);
            }
        }
        return shown;
    }
}
