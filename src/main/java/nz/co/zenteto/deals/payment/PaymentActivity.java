/*
 * Runs a web payment page for a deal reservation and turns the page's outcome into an activity
 * result. The reservation and deal arrive as Intent extras, and the reservation's payment URL is
 * loaded into a JavaScript-enabled WebView that exposes a WebAppInterface object to the page. When
 * the page reports success or cancellation, the callback is moved to the UI thread and acted on
 * only if the WebView still shows the payment URL's origin. Success marks the deal as claimed and
 * stores the order and its vouchers, then finishes with RESULT_OK; cancellation finishes with
 * RESULT_CANCELED. Finishing hands the deal and reservation back and then tears the WebView down.
 */
package nz.co.zenteto.deals.payment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nz.co.zenteto.BaseActivity;
import nz.co.zenteto.R;
import nz.co.zenteto.deals.model.Deal;
import nz.co.zenteto.deals.model.DealDAO;
import nz.co.zenteto.util.EventTracker;
import nz.co.zenteto.util.JSONHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends BaseActivity {
    private WebView webView;
    Reservation reservation;
    WebAppInterface jsInterface;
    Deal deal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_payment_web);
        Intent intent = getIntent();
        reservation = intent.getParcelableExtra("reservation");
        deal = intent.getParcelableExtra("deal");

        webView = findViewById(R.id.wvPayment);

        setupWebview(webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        jsInterface = new WebAppInterface(this);
        // The page reaches paymentCanceled and paymentSuccessful through this name, and only
        // methods annotated with JavascriptInterface are visible to it.
        webView.addJavascriptInterface(jsInterface, "GeoZone");
        webView.loadUrl(reservation.getPaymentUrl());

    }

    @Override
    public void onPause() {
        super.onPause();
        // A payment outcome has already torn the WebView down when the finishing screen pauses.
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
    }

    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void paymentCanceled() {
            // WebView calls JavascriptInterface methods on a background thread, so the work is
            // posted to the UI thread, where the WebView's URL can be read.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isPaymentOrigin()) {
                        finishWithResult(RESULT_CANCELED);
                    }
                }
            });
        }

        @JavascriptInterface
        public void paymentSuccessful(final String jsonObject) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isPaymentOrigin()) {
                        onPaymentSuccessful(jsonObject);
                    }
                }
            });
        }

        private void onPaymentSuccessful(String jsonObject) {

            // The claim event is tracked before the JSON is parsed, so it is recorded even when
            // parsing then fails.
            EventTracker.trackDealEvent(PaymentActivity.this, "deal_claimed", null, deal, null);

            JSONObject json;
            try {
                json = new JSONObject(jsonObject);

                JSONObject jsonOrder = JSONHelper.getJsonObjectSafe(json, "order");

                List<Voucher> vouchers = new ArrayList<>();
                // Each entry of the vouchers array is a voucher code string. For example, two
                // codes with an order id of 42 produce two Voucher objects, both carrying the
                // reservation's deal id and order 42.
                JSONArray array = JSONHelper.getArraySafe(json, "vouchers");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        Voucher voucher = new Voucher();
                        voucher.setVoucherCode(array.getString(i));
                        voucher.setDealId(reservation.getDealId());
                        voucher.setOrderId(JSONHelper.getIntSafe(jsonOrder, "id"));
                        vouchers.add(voucher);
                    }
                }

                ProductOrder productOrder = new ProductOrder();

                productOrder.setVouchers(vouchers);
                productOrder.setDealID(reservation.getDealId());
                productOrder.setOrderId(JSONHelper.getIntSafe(jsonOrder, "id"));
                productOrder.setReceiptUrl(JSONHelper.getStringSafe(json, "receipt"));
                productOrder.setTotalPrice(JSONHelper.getStringSafe(jsonOrder, "total"));

                // mark deal as claimed
                deal.setClaimedDate(new Date());
                deal.setClaimed(true);

                // update rewrites the whole deal row matched by id, so the claimed flag and the
                // date set above are persisted together.
                new DealDAO(PaymentActivity.this).update(deal);
                new ProductOrderDAO(PaymentActivity.this).insertOrUpdate(productOrder, true);

                finishWithResult(RESULT_OK);

            } catch (JSONException e) {
                // On a parse failure nothing is stored, and the activity stays open on the payment
                // page.
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares the page now shown with the reservation's payment URL: scheme and host are compared
     * case-insensitively and the port exactly. A different path on the same host passes, while
     * another host or a switch of scheme fails. Uri.getPort gives -1 when no port is written, so
     * an explicit default port does not match an omitted one.
     */
    private boolean isPaymentOrigin() {
        if (webView == null || reservation == null) {
            return false;
        }
        String currentUrl = webView.getUrl();
        String paymentUrl = reservation.getPaymentUrl();
        if (currentUrl == null || paymentUrl == null) {
            return false;
        }
        Uri current = Uri.parse(currentUrl);
        Uri payment = Uri.parse(paymentUrl);
        return current.getScheme() != null && current.getScheme().equalsIgnoreCase(payment.getScheme())
                && current.getHost() != null && current.getHost().equalsIgnoreCase(payment.getHost())
                && current.getPort() == payment.getPort();
    }

    private void setupWebview(WebView webView) {
        // JavaScript must be on for the page to call the registered interface.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
    }


    private void finishWithResult(int resultCode) {
        Intent i = new Intent();
        // On success, the returned deal already carries the claimed flag and date set in
        // onPaymentSuccessful.
        i.putExtra("deal", deal);
        i.putExtra("reservation", reservation);
        setResult(resultCode, i);
        finish();
        // Teardown is posted to the UI thread and runs after finish has been requested, so onPause
        // may then find webView null.
        destroyWebView();
    }

    public void destroyWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.clearHistory();
                    webView.clearCache(true);
                    webView.loadUrl("about:blank");
                    webView.destroy();
                    webView = null;
                }
            }
        });
    }
}
