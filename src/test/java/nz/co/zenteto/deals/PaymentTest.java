/*
 * Takes a reservation through the payment screen's JavaScript bridge. setUp starts the app synced
 * at Auckland; each test opens a deal, reserves vouchers through DealsDriver and calls
 * paymentSuccessful or paymentCanceled on the bridge, as the payment page's script would. The
 * checks read the local DAOs for the claim, the order and the vouchers, and the server's order
 * record through DealsApi. They also read the deal screen after returnResult hands it the payment
 * screen's result. The last test drives the voucher dialog's receipt email and link, including a
 * send still running while the screen is recreated.
 */
package nz.co.zenteto.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.deals.details.DealActivity;
import nz.co.zenteto.deals.model.DealDAO;
import nz.co.zenteto.deals.payment.PaymentActivity;
import nz.co.zenteto.deals.payment.ProductOrder;
import nz.co.zenteto.deals.payment.ProductOrderDAO;
import nz.co.zenteto.deals.payment.VoucherDAO;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import stubs.server.DealsApi;

/**
 * Paying for a reservation on the payment page (the billing service's success is the test's own
 * call), the payment-origin rule, the release of an unpaid reservation, and the vouchers with
 * their receipt.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * The main screen from setUp; its context also opens the DAOs used in the checks.
     */
    private BottomNavigationActivity main;

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Before
    public void setUp() throws Exception {
        // Auckland keeps deals 806 and 809 within the deal radius, so openDeal can find them in
        // the deals tab.
        main = DealsDriver.startSynced(DealsDriver.AUCKLAND_LAT, DealsDriver.AUCKLAND_LON);
    }

    @Test
    public void paymentSuccessStoresTheClaimOrderAndVouchersAndShowsTheVouchers() throws Exception {
        DealActivity screen = DealsDriver.openDeal(main, "Coffee and muffin");
        // Reserves two vouchers, which holds an order on the server. The returned intent carries
        // the Reservation with that order's id.
        Intent intent = DealsDriver.reserve(screen, 2);
        // The controller is kept so the test can take the finishing screen through pause, stop and
        // destroy itself.
        ActivityController<PaymentActivity> controller = DealsDriver.paymentController(intent);
        PaymentActivity payment = controller.get();
        long orderId = DealsDriver.orderId(intent);

        // DealsApi.pay builds the billing success JSON for this order, and the bridge receives it
        // as the page would send it.
        DealsDriver.bridge(payment).paymentSuccessful(DealsApi.pay(orderId).toString());
        AppDriver.idle();

        assertTrue(payment.isFinishing());
        controller.pause().stop().destroy(); // as Android ends a finishing screen
        // The result code is read once the finishing screen has been taken to destroy.
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        assertTrue(new DealDAO(main).getDealById(806).isClaimed());
        List<ProductOrder> orders = new ProductOrderDAO(main).getOrdersByDealId(806);
        assertEquals(1, orders.size());
        assertEquals(orderId, orders.get(0).getOrderId());
        // The total for two vouchers is 18.00 NZD, which is 9.00 NZD each.
        assertEquals("18.00 NZD", orders.get(0).getTotalPrice());
        // There is one voucher row per voucher counted in the dialog.
        assertEquals(2, new VoucherDAO(main).getVouchersByDealId(806).size());

        // Handing the result back is what switches the deal screen to its claimed state and opens
        // VoucherInfoDialog.
        DealsDriver.returnResult(screen, intent, payment);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.btViewVouchers).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btBookNow).getVisibility());
        Dialog vouchers = DealsDriver.dialog(screen, "VoucherInfoDialog");
        // Codes take the form ZT-<order id>-<two-digit index>, one per line, each followed by a
        // newline. Order 42 with two vouchers gives ZT-42-01\nZT-42-02\n.
        assertEquals("ZT-" + orderId + "-01\nZT-" + orderId + "-02\n", DealsDriver.text(vouchers.getWindow().getDecorView(), R.id.tvVoucherCodes));
    }

    @Test
    public void theBridgeAnswersOnlyFromThePaymentOriginAndCancelReleasesTheReservation() throws Exception {
        DealActivity screen = DealsDriver.openDeal(main, "Lunch and a drink");
        Intent intent = DealsDriver.reserve(screen, 2);
        PaymentActivity payment = DealsDriver.paymentScreen(intent);
        long orderId = DealsDriver.orderId(intent);
        WebView webView = payment.findViewById(R.id.wvPayment);
        // The URL the screen loaded for this reservation is the only origin the bridge answers
        // from in this test.
        String paymentUrl = webView.getUrl();
        Uri origin = Uri.parse(paymentUrl);
        // A success message with a fake voucher and receipt, shaped like the billing answer, which
        // must be ignored from other origins.
        String forged = "{\"order\":{\"id\":" + orderId + ",\"total\":\"36.00 NZD\"},\"vouchers\":[\"FORGED\"],\"receipt\":\"https://elsewhere.example/r?o=1\"}";

        webView.loadUrl("https://elsewhere.example/pay?order_id=" + orderId);
        DealsDriver.bridge(payment).paymentSuccessful(forged);
        // The same host on the next port is a different origin, so this success and the cancel
        // after it are ignored too.
        webView.loadUrl("http://" + origin.getHost() + ":" + (origin.getPort() + 1) + "/pay");
        DealsDriver.bridge(payment).paymentSuccessful(forged);
        DealsDriver.bridge(payment).paymentCanceled();
        AppDriver.idle();

        // None of the three calls had an effect: the screen stays open, and deal 809 has neither a
        // claim nor vouchers.
        assertFalse(payment.isFinishing());
        assertFalse(new DealDAO(main).getDealById(809).isClaimed());
        assertTrue(new VoucherDAO(main).getVouchersByDealId(809).isEmpty());

        // Back on the payment URL, the bridge answers again.
        webView.loadUrl(paymentUrl);
        DealsDriver.bridge(payment).paymentCanceled();
        AppDriver.idle();
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
        // Cancelling on the page finishes the screen with RESULT_CANCELED but leaves the server
        // order held. The release comes only once the deal screen receives the result.
        assertEquals("held", DealsApi.order(orderId).getString("status"));
        DealsDriver.returnResult(screen, intent, payment);

        assertEquals("released", DealsApi.order(orderId).getString("status"));
        // After the release, the deal can be bought again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btBookNow).getVisibility());
    }

    @Test
    public void vouchersSendTheReceiptToAValidAddressOnlyAlsoWhileTheScreenTurnsAndViewIt() throws Exception {
        // claim runs the whole purchase of one voucher and returns the deal screen with
        // VoucherInfoDialog open. The dialog is dismissed so that the vouchers button can reopen
        // it.
        DealActivity screen = DealsDriver.claim(main, "Coffee and muffin", 1);
        DealsDriver.dialog(screen, "VoucherInfoDialog").dismiss();
        AppDriver.idle();
        // This is the one order the claim stored for deal 806; its id keys the server record.
        long orderId = new ProductOrderDAO(main).getOrdersByDealId(806).get(0).getOrderId();

        screen.findViewById(R.id.btViewVouchers).performClick();
        AppDriver.idle();
        View dialog = DealsDriver.dialog(screen, "VoucherInfoDialog").getWindow().getDecorView();
        EditText email = dialog.findViewById(R.id.etEmail);
        // An address without an @ is refused: the field is cleared, the hint becomes the
        // invalid-email text, and nothing reaches the server.
        email.setText("ann.example.com");
        dialog.findViewById(R.id.btSendReceipt).performClick();
        AppDriver.idle();

        assertEquals("", email.getText().toString());
        assertEquals(screen.getString(R.string.email_invalid), email.getHint().toString());
        assertFalse(DealsApi.order(orderId).has("receipt_sent_to"));

        email.setText("ann@example.com");
        dialog.findViewById(R.id.btSendReceipt).performClick();
        AppDriver.idle();

        assertEquals("ann@example.com", DealsApi.order(orderId).getString("receipt_sent_to"));
        assertEquals(screen.getString(R.string.email_send_success), ShadowToast.getTextOfLatestToast());
        // The local order also records that its receipt was sent.
        assertTrue(new ProductOrderDAO(main).getOrdersByDealId(806).get(0).isReceiptSent());

        screen.findViewById(R.id.btViewVouchers).performClick();
        AppDriver.idle();
        ((AlertDialog) DealsDriver.dialog(screen, "VoucherInfoDialog")).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppDriver.idle();
        // The neutral button starts a VIEW intent for the order's stored receipt URL.
        Intent receipt = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, receipt.getAction());
        assertEquals(new ProductOrderDAO(main).getOrdersByDealId(806).get(0).getReceiptUrl(), receipt.getDataString());

        // The screen turns while the receipt email is still being sent; its answer is still told.
        screen.findViewById(R.id.btViewVouchers).performClick();
        AppDriver.idle();
        dialog = DealsDriver.dialog(screen, "VoucherInfoDialog").getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.etEmail)).setText("bob@example.com");
        List<Runnable> sending = new ArrayList<>();
        // Routing AsyncTask work into this list holds the send back until the screen has been
        // recreated.
        ShadowPausedAsyncTask.overrideExecutor(sending::add);
        dialog.findViewById(R.id.btSendReceipt).performClick();
        // The toast count before the send, so the test can prove exactly one more toast appears
        // after it.
        int toasts = ShadowToast.shownToastCount();
        // The recreate happens while the send is still queued, so its answer arrives after the old
        // screen instance is gone.
        screen.recreate();
        AppDriver.idle();
        // Running the queued work now completes the send; its success toast must still be shown,
        // once.
        sending.forEach(Runnable::run);
        AppDriver.idle();

        assertEquals("bob@example.com", DealsApi.order(orderId).getString("receipt_sent_to"));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(screen.getString(R.string.email_send_success), ShadowToast.getTextOfLatestToast());
    }
}
