/*
 * Explore tab: a web view loads the explore URL from AppSettings. A progress bar is driven by the
 * web view's callbacks, and a button reloads the page. The page is loaded again on every resume
 * and whenever the tab becomes visible. A JavaScript bridge named "GeoZone" lets the page open
 * external links, a point of interest's profile, its deals list, or switch to the deals tab.
 */
package nz.co.zenteto.navigation.tabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import nz.co.zenteto.R;
import nz.co.zenteto.deals.PoiDealListActivity;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.profile.ProfileActivity;
import nz.co.zenteto.ui.FullWebView;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.EventTracker;

public class ExploreFragment extends BottomNavigationTabBaseFragment {

    private WebAppInterface jsInterface;
    private View view;
    private FullWebView webView;
    private ProgressBar progressBar;

    @SuppressLint("JavascriptInterface")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_explore, container, false);
        progressBar = view.findViewById(R.id.progress);
        webView = view.findViewById(R.id.webView);

        jsInterface = new WebAppInterface(getActivity());
        // Page scripts reach the bridge's @JavascriptInterface methods under the name "GeoZone".
        webView.addJavascriptInterface(jsInterface, "GeoZone");

        // The spinner is visible while a page loads and hidden when it finishes, with or without
        // an error.
        webView.setCallback(new FullWebView.FullWebViewCallback() {
            @Override
            public void webViewDidFinishLoading() {

                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void webViewDidFinishLoadingWithError() {

                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void webViewDidStartLoading() {

                progressBar.setVisibility(View.VISIBLE);
            }
        });

        view.findViewById(R.id.btReload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                progressBar.setVisibility(View.VISIBLE);
                webView.reload();
            }
        });

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();
        // The URL is loaded again on each resume, so the page starts over whenever the fragment
        // resumes.
        webView.loadUrl(AppSettings.getExploreUrl(getContext()));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);
        if (!hidden) {
            EventTracker.trackSimpeleEvent(getContext(), "explore_shown");
            webView.loadUrl(AppSettings.getExploreUrl(getContext()));
        }
    }


    /**
     * Methods called by page script on the web view's bridge thread; each one starts an activity
     * or switches tabs in the host.
     */
    protected class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void openLink(String url) {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
        }

        @JavascriptInterface
        public void openPOI(long id) {

            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            intent.putExtra("poiId", id);
            intent.putExtra("origin", "explore");
            startActivity(intent);

        }

        @JavascriptInterface
        public void openDealsForPoi(long id) {

            Intent intent = new Intent(getActivity(), PoiDealListActivity.class);
            intent.putExtra("poiId", id);
            startActivity(intent);
        }

        @JavascriptInterface
        public void openAllDeals() {

            // The page calls in on the WebView's bridge thread; the tab switch touches views.
            final BottomNavigationActivity activity = (BottomNavigationActivity) getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.selectTab(R.id.tab_deals);
                }
            });
        }
    }
}
