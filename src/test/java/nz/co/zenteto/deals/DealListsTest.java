/*
 * Robolectric tests of the deal lists: the deals tab, the claimed deals screen opened from the
 * drawer, and one place's deal screen. Each test edits the stub server as needed and starts the
 * app synced at a location through DealsDriver. It then reads rows through DealsDriver helpers.
 * The tests use pages(list, i) as the deal views under adapter item i, one item per place, and
 * text to read a TextView. Where the order of claims is asserted, the claims are spaced by sleeps
 * of more than a second.
 */
package nz.co.zenteto.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.deals.details.DealActivity;
import nz.co.zenteto.deals.model.DealDAO;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import stubs.server.DealsApi;
import stubs.server.StubServer;

/**
 * The deal lists: the deals tab (deals near you, one row per place), the claimed deals from the
 * drawer and the deals of one place.
 */
@RunWith(RobolectricTestRunner.class)
public class DealListsTest {

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Test
    public void dealsTabListsPlacesNearestFirstWithTheirDealsPagedAndMarksThemSeen() throws Exception {
        BottomNavigationActivity main = DealsDriver.startSynced(DealsDriver.AUCKLAND_LAT, DealsDriver.AUCKLAND_LON);
        // Three deals are unseen after the synced start near Auckland; opening the tab must bring
        // that to zero.
        assertEquals(3, new DealDAO(main).getUnseenDealsCount());

        View tab = DealsDriver.openDealsTab(main).getView();

        RecyclerView list = tab.findViewById(R.id.lvDealList);
        // Two adapter items, one per place: the nearest place holds two deals and the next holds
        // one.
        assertEquals(2, list.getAdapter().getItemCount());
        View[] nearest = DealsDriver.pages(list, 0);
        assertEquals(2, nearest.length);
        assertEquals("Harbour Corner Cafe", DealsDriver.text(nearest[0], R.id.tvPoiDescription));
        assertEquals("Coffee and muffin", DealsDriver.text(nearest[0], R.id.tvDealName));
        assertEquals("$9.00", DealsDriver.text(nearest[0], R.id.tvPrice));
        // The deal price and the original price are both shown with a dollar sign and two
        // decimals.
        assertEquals("$12.00", DealsDriver.text(nearest[0], R.id.tvPriceOriginal));
        assertEquals("Lunch and a drink", DealsDriver.text(nearest[1], R.id.tvDealName));
        View[] next = DealsDriver.pages(list, 1);
        assertEquals(1, next.length);
        assertEquals("Thermal Valley Walk", DealsDriver.text(next[0], R.id.tvPoiDescription));
        assertEquals(View.GONE, tab.findViewById(R.id.tvDealInfo).getVisibility());
        assertEquals(0, new DealDAO(main).getUnseenDealsCount());
    }

    @Test
    public void dealsTabSaysSoWhenNoDealIsNear() throws Exception {
        // Started at coordinates where no seeded deal is near, so the tab has no items.
        BottomNavigationActivity main = DealsDriver.startSynced(-43.95, -176.56);

        View tab = DealsDriver.openDealsTab(main).getView();

        assertEquals(0, ((RecyclerView) tab.findViewById(R.id.lvDealList)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tvDealInfo).getVisibility());
        // The info text is visible and reads no_current_deals.
        assertEquals(main.getString(R.string.no_current_deals), DealsDriver.text(tab, R.id.tvDealInfo));
    }

    @Test
    public void claimedDealsFromTheDrawerGroupPerPlaceNewestClaimFirst() throws Exception {
        BottomNavigationActivity main = DealsDriver.startSynced(DealsDriver.AUCKLAND_LAT, DealsDriver.AUCKLAND_LON);
        main.findViewById(R.id.menuDeals).performClick();
        DealClaimedListActivity empty = (DealClaimedListActivity) AppDriver.launch(AppDriver.next());
        // Before any claim the claimed screen shows the no_claimed_deals text.
        assertEquals(main.getString(R.string.no_claimed_deals), DealsDriver.text(empty, R.id.tvDealInfo));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tvDealInfo).getVisibility());
        DealsDriver.claim(main, "Coffee and muffin", 1);
        Thread.sleep(1100); // claim dates are kept to the second
        // Lunch and a drink is claimed more than a second after Coffee and muffin, so its claim
        // date is the newer.
        DealsDriver.claim(main, "Lunch and a drink", 1);
        DealsDriver.claim(main, "Family pass", 1);

        main.findViewById(R.id.menuDeals).performClick();
        DealClaimedListActivity claimed = (DealClaimedListActivity) AppDriver.launch(AppDriver.next());

        assertEquals(main.getString(R.string.claimed_deals), DealsDriver.text(claimed, R.id.tvDealListHeading));
        assertEquals(View.GONE, claimed.findViewById(R.id.tvDealInfo).getVisibility());
        RecyclerView list = DealsDriver.layout(claimed.findViewById(R.id.lvDealList));
        // Two items: the cafe with its two claims, and the place of Family pass.
        assertEquals(2, list.getAdapter().getItemCount());
        View[] cafe = DealsDriver.pages(list, 0);
        // Within the cafe the newer claim, Lunch and a drink, comes first.
        assertEquals("Lunch and a drink", DealsDriver.text(cafe[0], R.id.tvDealName));
        assertEquals("Coffee and muffin", DealsDriver.text(cafe[1], R.id.tvDealName));
        // claimedV is visible on a claimed row.
        assertEquals(View.VISIBLE, cafe[0].findViewById(R.id.claimedV).getVisibility());
        assertEquals("Family pass", DealsDriver.text(DealsDriver.pages(list, 1)[0], R.id.tvDealName));
    }

    @Test
    public void dealsOfOnePlaceFromTheExploreFeed() throws Exception {
        BottomNavigationActivity main = DealsDriver.startSynced(DealsDriver.AUCKLAND_LAT, DealsDriver.AUCKLAND_LON);

        // placeDeals opens the deals of place 103, and the heading names it Harbour Corner Cafe.
        PoiDealListActivity place = DealsDriver.placeDeals(main, 103);

        assertEquals("Harbour Corner Cafe deals", DealsDriver.text(place, R.id.tvDealListHeading));
        RecyclerView list = place.findViewById(R.id.lvDealList);
        assertEquals(2, list.getAdapter().getItemCount());
        String titles = DealsDriver.text(list.getChildAt(0), R.id.tvDealName) + "|" + DealsDriver.text(list.getChildAt(1), R.id.tvDealName);
        // The row order is not fixed here, so the check only needs both titles in the joined text.
        assertTrue(titles, titles.contains("Coffee and muffin") && titles.contains("Lunch and a drink"));
        list.getChildAt(0).performClick();
        // A row tap starts DealActivity, checked by class name.
        assertEquals("nz.co.zenteto.deals.details.DealActivity", AppDriver.next().getComponent().getClassName());
    }

    @Test
    public void aPlaceWithNoImageAndNoKnownMainCategoryListsAndShowsItsDeals() throws Exception {
        // category_major is removed from the stub record of place 103 before the start, so the
        // place syncs without a main category.
        StubServer.record("poi", 103).remove("category_major");
        BottomNavigationActivity main = DealsDriver.startSynced(DealsDriver.AUCKLAND_LAT, DealsDriver.AUCKLAND_LON);

        RecyclerView list = DealsDriver.placeDeals(main, 103).findViewById(R.id.lvDealList);
        // Two rows must still show, and a tap must open the deal screen with the same title and
        // the book button visible.
        assertEquals(2, list.getChildCount());
        String title = DealsDriver.text(list.getChildAt(0), R.id.tvDealName);
        list.getChildAt(0).performClick();
        DealActivity screen = (DealActivity) AppDriver.launch(AppDriver.next());

        assertEquals(title, DealsDriver.text(screen, R.id.psaTitleTv));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btBookNow).getVisibility());
    }

    @Test
    public void aClaimedDealWhosePlaceWasRemovedIsListedAfterThePlacesNearestFirst() throws Exception {
        // Deal 812 copies deal 806 through its JSON text and is moved to place 107 with its own
        // title, so it can be claimed before its place is removed.
        StubServer.deals().add(new JSONObject(DealsApi.deal(806).toString()).put("id", 812).put("poi_id", 107).put("title", "Beach breakfast"));
        BottomNavigationActivity main = DealsDriver.startSynced(DealsDriver.AUCKLAND_LAT, DealsDriver.AUCKLAND_LON);
        DealsDriver.claim(main, "Coffee and muffin", 1);
        Thread.sleep(1100); // claim dates are kept to the second
        // Claims are more than a second apart: Coffee and muffin, then Beach breakfast, then
        // Family pass.
        DealsDriver.claim(main, "Beach breakfast", 1);
        Thread.sleep(1100);
        DealsDriver.claim(main, "Family pass", 1);
        // Place 107 is deleted and synced from the drawer after the claims, which leaves Beach
        // breakfast without a place.
        StubServer.delete("poi", 107);
        AppDriver.syncFromDrawer(main);

        main.findViewById(R.id.menuDeals).performClick();
        DealClaimedListActivity claimed = (DealClaimedListActivity) AppDriver.launch(AppDriver.next());

        RecyclerView list = DealsDriver.layout(claimed.findViewById(R.id.lvDealList));
        // Three items: the two places nearest first, then the claim whose place was removed,
        // listed last.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Coffee and muffin", DealsDriver.text(DealsDriver.pages(list, 0)[0], R.id.tvDealName));
        assertEquals("Family pass", DealsDriver.text(DealsDriver.pages(list, 1)[0], R.id.tvDealName));
        assertEquals("Beach breakfast", DealsDriver.text(DealsDriver.pages(list, 2)[0], R.id.tvDealName));
    }
}
