/*
 * Exercises the buy button on the screen of deal 809, opened at Auckland in setUp. Each test
 * either picks a voucher count in ClaimDealDialog or cuts connectivity first. It then reads the
 * held order through DealsApi, or the SimpleDialog that reports the error. Server conditions such
 * as the count left, an end time in the past or a removed deal are set on the server's data before
 * the reserve call. errorTitle and errorMessage read that dialog's heading and message.
 */
package nz.co.zenteto.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.deals.details.DealActivity;
import nz.co.zenteto.deals.payment.PaymentActivity;
import stubs.server.DealsApi;
import stubs.server.StubServer;

/**
 * Reserving vouchers from the deal screen: the voucher-count dialog, the reserve call and the
 * error dialogs for no connectivity and the server's errors.
 */
@RunWith(RobolectricTestRunner.class)
public class ReserveDealTest {

    private DealActivity screen;

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Before
    public void setUp() throws Exception {
        screen = DealsDriver.openDeal(DealsDriver.startSynced(DealsDriver.AUCKLAND_LAT, DealsDriver.AUCKLAND_LON), "Lunch and a drink");
    }

    @Test
    public void reserveOffersUpToThePerUserMaximumAndOpensThePaymentPage() throws Exception {
        screen.findViewById(R.id.btBookNow).performClick();
        AppDriver.idle();
        AlertDialog dialog = (AlertDialog) DealsDriver.dialog(screen, "ClaimDealDialog");
        Spinner spinner = dialog.findViewById(R.id.spinner1);
        // The spinner offers four counts, one per voucher up to this deal's per-user maximum.
        assertEquals(4, spinner.getAdapter().getCount());
        // Index 1 is two vouchers, so $36.00 is two at $18.00.
        spinner.setSelection(1);
        AppDriver.idle();
        assertEquals("$36.00", DealsDriver.text(dialog.getWindow().getDecorView(), R.id.tvCosts));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // Clicking pay has already made the reserve call; AppDriver.next() takes the payment
        // intent it led to.
        Intent intent = AppDriver.next();

        JSONObject order = DealsApi.order(DealsDriver.orderId(intent));
        assertEquals(809, order.getLong("deal_id"));
        assertEquals(2, order.getInt("count"));
        // The order is held on the server for two of deal 809 before the payment page even opens.
        assertEquals("held", order.getString("status"));
        PaymentActivity payment = DealsDriver.paymentScreen(intent);
        WebView webView = payment.findViewById(R.id.wvPayment);
        // The page loads the server's pay path with the held order's id as its query.
        assertEquals(StubServer.baseUrl() + "/api-v1/deals/pay?order_id=" + order.getLong("id"), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void noConnectivityShowsItsDialogInsteadOfTheVoucherCount() {
        ConnectivityManager connectivity = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as no connectivity, so the voucher dialog never opens.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        screen.findViewById(R.id.btBookNow).performClick();
        AppDriver.idle();

        assertNull(DealsDriver.dialog(screen, "ClaimDealDialog"));
        assertEquals(screen.getString(R.string.no_connectivity), errorTitle());
    }

    @Test
    public void moreVouchersThanRemainAreRefusedWithTheCountLeft() throws Exception {
        // Three vouchers against two left: reserve returns null because no payment screen was
        // started.
        assertNull(DealsDriver.reserve(screen, 3));

        assertEquals(screen.getString(R.string.claim_error), errorTitle());
        assertEquals("Sorry, only 2 are left.", errorMessage());
    }

    @Test
    public void aDealThatEndedSinceTheSyncIsRefusedAsExpired() throws Exception {
        // Sets ends_at, in epoch seconds, to one minute ago, so only the reserve call sees the
        // deal as ended.
        DealsApi.deal(809).put("ends_at", System.currentTimeMillis() / 1000 - 60);

        assertNull(DealsDriver.reserve(screen, 1));

        assertEquals(screen.getString(R.string.deal_expired), errorMessage());
    }

    @Test
    public void anyOtherServerErrorShowsTheServersMessage() throws Exception {
        // With the deal removed from the server, the reserve call fails with the server's own
        // message.
        StubServer.deals().removeIf(deal -> deal.optLong("id") == 809);

        assertNull(DealsDriver.reserve(screen, 1));

        assertEquals("No such deal.", errorMessage());
        // The loading indicator is hidden again after the error.
        assertFalse(screen.findViewById(R.id.pbLoading).getVisibility() == View.VISIBLE);
    }

    /**
     * Both helpers read the error dialog the screen shows under the SimpleDialog tag; it must be
     * showing, or the lookup fails.
     */
    private String errorTitle() {
        Dialog dialog = DealsDriver.dialog(screen, "SimpleDialog");
        return DealsDriver.text(dialog.getWindow().getDecorView(), R.id.tvDialogHeading);
    }

    private String errorMessage() {
        Dialog dialog = DealsDriver.dialog(screen, "SimpleDialog");
        return DealsDriver.text(dialog.getWindow().getDecorView(), R.id.tvMessage);
    }
}
