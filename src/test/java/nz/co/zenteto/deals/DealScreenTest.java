/*
 * Drives the deal screen under Robolectric. DealsDriver starts the app, gives it a location fix
 * and syncs from the drawer, then opens a deal from the deals tab. The tests read the screen's
 * header, its info, terms and payment-info pages, and the intents its buttons start. Deal fields
 * are changed through DealsApi before the sync that reads them: a discount of 100 in the first
 * test, and a null original price in the second.
 */
package nz.co.zenteto.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.deals.details.DealActivity;
import nz.co.zenteto.deals.details.DealInfoFragment;
import nz.co.zenteto.deals.details.DealTermsFragment;
import nz.co.zenteto.deals.payment.DealPaymentInfoFragment;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.profile.ProfileActivity;
import stubs.server.DealsApi;

/**
 * The deal screen opened from the deals tab: header, prices, distance, its three tabs and the buy
 * button.
 */
@RunWith(RobolectricTestRunner.class)
public class DealScreenTest {

    /**
     * JUnit wraps each test method in this AppDriver rule, and the syncs and deal calls below go
     * through it.
     */
    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Test
    public void dealScreenShowsTheDealItsPlaceAndItsTabs() throws Exception {
        // The start, the location fix and the drawer sync must all happen before the deals tab
        // opens, so that the list holds the synced deals.
        BottomNavigationActivity main = DealsDriver.startSynced(-41.05, 173.01);
        // openDeal scans each row's pages for this title, taps the match and launches the intent
        // it started. It throws an AssertionError if no page carries the title.
        DealActivity screen = DealsDriver.openDeal(main, "Two nights on the driveway");

        assertEquals("Two nights on the driveway", DealsDriver.text(screen, R.id.psaTitleTv));
        // $56.00 is 80% of the $70.00 checked on the next line; only the two formatted amounts are
        // compared.
        assertEquals("$56.00", DealsDriver.text(screen, R.id.tvPrice));
        assertEquals("$70.00", DealsDriver.text(screen, R.id.tvPriceOriginal));
        assertEquals("Prices in NZD", DealsDriver.text(screen, R.id.tvPriceIn));
        // The distance text depends on the location fix, so only its presence is checked. The
        // assertion message carries the actual text.
        assertTrue(DealsDriver.text(screen, R.id.tvDistance), DealsDriver.text(screen, R.id.tvDistance).length() > 0);
        // An unclaimed deal shows the buy button and hides the vouchers button; PaymentTest checks
        // the flip after payment.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btBookNow).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btViewVouchers).getVisibility());

        View info = AppDriver.fragment(screen, DealInfoFragment.class).getView();
        assertEquals("Two nights for one vehicle with power.", DealsDriver.text(info, R.id.tvDescription));
        assertEquals("Fresh water included", DealsDriver.text(info, R.id.tvPromotion).trim());
        // Only the prefix is fixed, because the minutes and seconds keep counting between the sync
        // and this read.
        assertTrue(DealsDriver.text(info, R.id.tvExpiry), DealsDriver.text(info, R.id.tvExpiry).startsWith("Expires in 5d 23h:"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.wrapperTripAdvisor).getVisibility());
        // The review line is the format resource filled with 2.
        assertEquals(String.format(screen.getString(R.string.tripadvisor_review_overall), 2), DealsDriver.text(info, R.id.tvReviewBased));
        // Tapping view-place starts ProfileActivity with poiId 611, and AppDriver.next() takes
        // that started intent.
        info.findViewById(R.id.btViewPoi).performClick();
        Intent place = AppDriver.next();
        assertEquals(ProfileActivity.class.getName(), place.getComponent().getClassName());
        assertEquals(611L, place.getLongExtra("poiId", 0));
        // The directions intent targets the Maps package, and its daddr query ends with the place
        // name in parentheses.
        info.findViewById(R.id.btDirections).performClick();
        Intent directions = AppDriver.next();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
        assertTrue(directions.getData().toString(), directions.getData().getQueryParameter("daddr").endsWith("(Kaiteriteri Driveway Stay)"));
        // Without the Maps app, directions only say so.
        shadowOf(screen.getApplication()).checkActivities(true);
        // With checkActivities on, starting an activity that nothing resolves throws, and the
        // screen reports that failure as this toast.
        info.findViewById(R.id.btDirections).performClick();
        assertEquals("Can't open directions. GoogleMaps application not found.", ShadowToast.getTextOfLatestToast());

        ViewPager pager = screen.findViewById(R.id.psaPager);
        // Item 2 is the third tab; idling lets the pager create its fragment before it is looked
        // up.
        pager.setCurrentItem(2);
        AppDriver.idle();
        assertEquals("Check-in from 2pm.", DealsDriver.text(AppDriver.fragment(screen, DealTermsFragment.class).getView(), R.id.tvDescription));
        assertEquals(screen.getString(R.string.deal_payment_info_txt),
                DealsDriver.text(AppDriver.fragment(screen, DealPaymentInfoFragment.class).getView(), R.id.tvDescription));

        // The same deal made free on the server reads $0.00 after the next sync, when the tab shows again.
        DealsApi.deal(811).put("discount", 100);
        // Visiting the map tab means openDeal's click on the deals tab shows that tab again, after
        // the sync has read the new discount.
        AppDriver.syncFromDrawer(main);
        main.findViewById(R.id.tab_map).performClick();
        assertEquals("$0.00", DealsDriver.text(DealsDriver.openDeal(main, "Two nights on the driveway"), R.id.tvPrice));
    }

    @Test
    public void aDealAnsweredWithoutItsOriginalPriceShowsItsFullPriceStruckThrough() throws Exception {
        // JSONObject.NULL keeps the field present in the answer but sets it to null, rather than
        // leaving it out.
        DealsApi.deal(811).put("original_price", JSONObject.NULL);

        DealActivity screen = DealsDriver.openDeal(DealsDriver.startSynced(-41.05, 173.01), "Two nights on the driveway");

        // With no original price in the answer, the screen still pairs $56.00 with $70.00.
        assertEquals("$56.00", DealsDriver.text(screen, R.id.tvPrice));
        assertEquals("$70.00", DealsDriver.text(screen, R.id.tvPriceOriginal));
    }
}
