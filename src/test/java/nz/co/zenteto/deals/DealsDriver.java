package nz.co.zenteto.deals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;



import java.lang.reflect.Method;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.deals.details.DealActivity;
import nz.co.zenteto.deals.payment.PaymentActivity;
import nz.co.zenteto.deals.payment.Reservation;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.navigation.tabs.DealsFragment;
import nz.co.zenteto.navigation.tabs.ExploreFragment;
import stubs.server.DealsApi;

/**
 * Test support for the deal jobs: the program's start with the terms agreed, a location fix and the
 * drawer's sync (a poll against the stand-in), then the screens the user goes through.
 */
final class DealsDriver {

    /** Auckland's waterfront: Harbour Corner Cafe (deals 806, 809) and Thermal Valley Walk (805) lie within the deal radius. */
    static final double AUCKLAND_LAT = -36.8443, AUCKLAND_LON = 174.766;

    /**
     * Only static helpers; never instantiated.
     */
    private DealsDriver() {
    }

    /** The main screen with the terms agreed, a location fix at the given place and the drawer's sync. */
    static BottomNavigationActivity startSynced(double lat, double lon) throws Exception {
        BottomNavigationActivity main = AppDriver.startAgreed();
        AppDriver.locationFix(lat, lon, 10);
        AppDriver.syncFromDrawer(main);
        return main;
    }

    static DealsFragment openDealsTab(BottomNavigationActivity main) {
        main.findViewById(R.id.tab_deals).performClick();
        AppDriver.idle();
        DealsFragment tab = AppDriver.fragment(main, DealsFragment.class);
        // A RecyclerView has view holders only after it is laid out. Without this, pages() would
        // get null for every row.
        layout(tab.getView().findViewById(R.id.lvDealList));
        return tab;
    }

    /** Lays a deal list out on a 1080 by 4000 screen, so that its rows are bound. */
    static RecyclerView layout(RecyclerView list) {
        // A height of 4000 lets every row fit and be bound. A row below that height would have no
        // view holder, and pages() would fail on it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /**
     * The deal pages (row_deal views) of one row of a deal list, in page order: the row's pager
     * on its first page instantiates that page first, then the next ones within its offscreen limit.
     */
    static View[] pages(RecyclerView list, int row) {
        // This throws NullPointerException for a row that was not bound.
        ViewPager pager = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.dealsPager);
        // Only pages the pager has created are children. A deal beyond the offscreen limit of the
        // first page is not returned.
        View[] pages = new View[pager.getChildCount()];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = pager.getChildAt(i);
        }
        return pages;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Opens the deal of that title from the deals tab, as a tap on its page does. */
    static DealActivity openDeal(BottomNavigationActivity main, String title) throws Exception {
        RecyclerView list = openDealsTab(main).getView().findViewById(R.id.lvDealList);
        for (int row = 0; row < list.getAdapter().getItemCount(); row++) {
            for (View page : pages(list, row)) {
                if (page != null && text(page, R.id.tvDealName).equals(title)) {
                    page.performClick();
                    return (DealActivity) AppDriver.launch(AppDriver.next());
                }
            }
        }
        // Fails the test, and never returns null, when no bound page has that title.
        throw new AssertionError("no deal " + title);
    }

    /** The deals of one place, as the explore feed's page opens them through its GeoZone bridge, with the list laid out. */
    static PoiDealListActivity placeDeals(BottomNavigationActivity main, long poiId) throws Exception {
        main.findViewById(R.id.tab_explore).performClick();
        AppDriver.idle();
        WebView webView = AppDriver.fragment(main, ExploreFragment.class).getView().findViewById(R.id.webView);
        Object bridge = shadowOf(webView).getJavascriptInterface("GeoZone");
        // getMethod finds only public methods.
        Method openDealsForPoi = bridge.getClass().getMethod("openDealsForPoi", long.class);
        // setAccessible is still needed when the bridge's class is not public, or invoke from this
        // package throws IllegalAccessException.
        openDealsForPoi.setAccessible(true);
        openDealsForPoi.invoke(bridge, poiId);
        PoiDealListActivity place = (PoiDealListActivity) AppDriver.launch(AppDriver.next());
        layout(place.findViewById(R.id.lvDealList));
        return place;
    }

    /** The buy button, the voucher-count dialog with that count, and its pay button; returns the next screen's intent or null. */
    static Intent reserve(DealActivity screen, int count) {
        screen.findViewById(R.id.btBookNow).performClick();
        AppDriver.idle();
        AlertDialog dialog = (AlertDialog) dialog(screen, "ClaimDealDialog");
        Spinner spinner = dialog.findViewById(R.id.spinner1);
        // Spinner positions start at 0 for a count of 1, so a count of 2 selects position 1.
        spinner.setSelection(count - 1);
        AppDriver.idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // This is null when the deal screen started nothing, as on each of the error dialogs.
        return AppDriver.next();
    }

    static Dialog dialog(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // This is null when no dialog fragment with that tag is attached.
        return fragment == null ? null : fragment.getDialog();
    }

    /** The payment screen for the intent the deal screen started. */
    static PaymentActivity paymentScreen(Intent intent) {
        return paymentController(intent).get();
    }

    /** The payment screen's controller, for a test that takes the screen through its end. */
    static ActivityController<PaymentActivity> paymentController(Intent intent) {
        assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume before it is returned.
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup();
    }

    static PaymentActivity.WebAppInterface bridge(PaymentActivity payment) {
        WebView webView = payment.findViewById(R.id.wvPayment);
        return (PaymentActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("GeoZone");
    }

    static long orderId(Intent paymentIntent) {
        // The class loader must be set first, or the Reservation parcelable cannot be read from
        // the extras.
        paymentIntent.setExtrasClassLoader(Reservation.class.getClassLoader());
        return ((Reservation) paymentIntent.getParcelableExtra("reservation")).getOrderId();
    }

    /** Hands the payment screen's result back to the deal screen, as Android does when it finishes. */
    static void returnResult(DealActivity screen, Intent paymentIntent, PaymentActivity payment) {
        // The original intent is passed so that the result is matched to the request the deal
        // screen made.
        shadowOf(screen).receiveResult(paymentIntent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        AppDriver.idle();
    }

    /** The whole claim: deal screen, reserve, the billing service's success on the payment page, back to the deal screen. */
    static DealActivity claim(BottomNavigationActivity main, String title, int count) throws Exception {
        DealActivity screen = openDeal(main, title);
        Intent paymentIntent = reserve(screen, count);
        PaymentActivity payment = paymentScreen(paymentIntent);
        JSONObject success = DealsApi.pay(orderId(paymentIntent));
        // The same JSON the server's pay call returns is handed to the page's bridge, as the
        // billing service's success would be.
        bridge(payment).paymentSuccessful(success.toString());
        AppDriver.idle();
        returnResult(screen, paymentIntent, payment);
        return screen;
    }
}
