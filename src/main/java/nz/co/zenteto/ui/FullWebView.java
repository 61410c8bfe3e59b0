/*
 * WebView subclass that applies fixed settings on creation and routes page events to two optional
 * listeners. Every constructor calls setup, which sets the user agent from AppSettings and enables
 * JavaScript and storage. It also installs a WebViewClient that shows the view when a page starts,
 * hides it on a load error, and reports start, error and finish to the FullWebViewCallback. URLs
 * beginning with "mailto" go to a weakly held MailToCallback instead of loading, and pausing or
 * resuming the view also pauses or resumes JavaScript timers.
 */
package nz.co.zenteto.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import nz.co.zenteto.util.AppSettings;

public class FullWebView extends WebView {

    /**
     * Weak so the view does not keep the listener alive; once it is collected, mailto links fall
     * back to default loading.
     */
    private WeakReference<MailToCallback> mMailToCallbackWR = null;

    /**
     * May be null; every client event checks it before calling it.
     */
    private FullWebViewCallback callback;

    public FullWebView(Context context) {
        super(context);
        setup();
    }

    public FullWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public FullWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    /**
     * setCallback
     * Set to receive calls about when the webview starts loading and finishes
     *
     * @param callback The callback to receive method calls.
     */
    public void setCallback(FullWebViewCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On each press, moves the scroll position down one pixel and back to where it was, then
        // lets the base class handle the touch as usual.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = getScrollX();
            int y = getScrollY();

            scrollTo(x, y + 1);
            scrollTo(x, y);
        }
        return super.onTouchEvent(event);
    }

    private void setup() {
        String userAgent = AppSettings.getUserAgent(getContext());
        getSettings().setUserAgentString(userAgent);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setLoadsImagesAutomatically(true);
        getSettings().setDatabaseEnabled(true);
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
            getSettings().setDatabasePath(getContext().getFilesDir().getPath() + "/databases/");
        }


        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Made visible here because onReceivedError sets it GONE, so a new load after an
                // error shows the page again.
                view.setVisibility(View.VISIBLE);
                if (callback != null) {
                    callback.webViewDidStartLoading();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Hides the view so the failed page is not shown, then reports the error.
                view.setVisibility(View.GONE);
                if (callback != null) {
                    callback.webViewDidFinishLoadingWithError();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (callback != null) {
                    callback.webViewDidFinishLoading();
                }
            }

            // Both overloads go through handleMailToUrl; returning true stops the WebView from
            // loading the URL, and false keeps default handling.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (handleMailToUrl(request.getUrl().toString())) return true;
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (handleMailToUrl(url)) return true;
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Returns true only when the URL starts with "mailto" and a listener was set and has
            // not been collected; it then parses the URL with MailTo and passes it on. Empty URLs
            // and every other case return false.
            private boolean handleMailToUrl(String url) {
                boolean result = false;
                if (TextUtils.isEmpty(url)) {
                    result = false;
                } else if (url.startsWith("mailto") && mMailToCallbackWR != null) {
                    MailToCallback callback = mMailToCallbackWR.get();
                    if (callback != null) {
                        MailTo mailTo = MailTo.parse(url);
                        callback.onClickWebViewMailTo(mailTo);
                        result = true;
                    }
                }
                return result;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // pauseTimers and resumeTimers act on every WebView in the process, not just this one.
        pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeTimers();
    }

    public void setMailToCallback(@Nullable MailToCallback listener) {
        // Passing null clears the listener, so mailto links load normally.
        mMailToCallbackWR = listener == null ? null : new WeakReference<>(listener);
    }

    /**
     * FullWebViewCallback
     * Callbacks for the process a webview as it loads
     */
    public interface FullWebViewCallback {
        void webViewDidFinishLoadingWithError();

        void webViewDidStartLoading();

        void webViewDidFinishLoading();
    }

    public interface MailToCallback {
        void onClickWebViewMailTo(MailTo mailTo);
    }
}
