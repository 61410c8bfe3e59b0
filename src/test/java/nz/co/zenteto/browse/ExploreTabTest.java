/*
 * Tests the Explore tab's WebView through Robolectric's ShadowWebView. The first test checks that
 * the tab loads the explore URL from AppSettings, with the user id in it. It fetches the same URL
 * over HTTP to check that the feed names the Tekapo place and its running deal together with the
 * matching GeoZone calls, and leaves the ended deal out. It then drives the progress view through
 * page-finished and reload. The second test takes the object registered as "GeoZone" and calls its
 * methods by reflection, as the page's script would. It checks that each call starts the right
 * screen, and that a call made off the UI thread can still switch the bottom navigation to the
 * deals tab.
 */
package nz.co.zenteto.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.deals.PoiDealListActivity;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.navigation.tabs.DealsFragment;
import nz.co.zenteto.navigation.tabs.ExploreFragment;
import nz.co.zenteto.profile.ProfileActivity;
import nz.co.zenteto.util.AppSettings;

/** The Explore tab: the feed page from the backend and the page's "GeoZone" bridge. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTabTest {

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Test
    public void exploreTabLoadsTheFeedOfPlacesAndDealsAndReloads() throws Exception {
        BottomNavigationActivity main = BrowseApp.start(BrowseApp.TEKAPO);
        main.selectTab(R.id.tab_explore);
        // Idling lets the tab switch and the fragment's page load run before the view is read.
        AppDriver.idle();
        View view = AppDriver.fragment(main, ExploreFragment.class).getView();
        ShadowWebView webView = shadowOf((WebView) view.findViewById(R.id.webView));

        String url = webView.getLastLoadedUrl();
        assertEquals(AppSettings.getExploreUrl(main), url);
        assertTrue(url, url.endsWith("/api-v1/explore-feed/index?user_id=" + AppSettings.getUserId(main)));
        // Fetches the feed the way the WebView would, since the shadow only records the URL and
        // renders nothing.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        assertTrue(connection.getContentType().startsWith("text/html"));
        String page;
        try (InputStream in = connection.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Each entry is checked together with the bridge call the page makes for it; place and
        // deal are both id 101.
        assertTrue(page.contains("GeoZone.openPOI(101)") && page.contains("Tekapo Lakeside Holiday Park"));
        assertTrue(page.contains("GeoZone.openDealsForPoi(101)") && page.contains("Second night free"));
        assertTrue(page.contains("GeoZone.openAllDeals()"));
        assertTrue(page.contains("GeoZone.openLink(") && page.contains("tekapo-park.example"));
        assertFalse("ended deal listed", page.contains("Winter special"));

        // The WebView reports the page loaded.
        webView.getWebViewClient().onPageFinished((WebView) view.findViewById(R.id.webView), url);
        // Signalling that the page finished must hide the progress view, and a reload must show it
        // again.
        assertEquals(View.GONE, view.findViewById(R.id.progress).getVisibility());
        view.findViewById(R.id.btReload).performClick();
        assertEquals(1, webView.getReloadInvocations());
        assertEquals(View.VISIBLE, view.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void bridgeOpensPlaceDealsLinkAndTheDealsTab() throws Throwable {
        final BottomNavigationActivity main = BrowseApp.start(BrowseApp.TEKAPO);
        main.selectTab(R.id.tab_explore);
        AppDriver.idle();
        View view = AppDriver.fragment(main, ExploreFragment.class).getView();
        // The same object the page reaches as "GeoZone" in JavaScript.
        final Object bridge = shadowOf((WebView) view.findViewById(R.id.webView)).getJavascriptInterface("GeoZone");

        call(bridge, "openPOI", 101L);
        Intent profile = AppDriver.nextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(101L, profile.getLongExtra("poiId", 0));
        // The profile screen is tagged with the "explore" origin, unlike the suggestion origin a
        // push uses.
        assertEquals("explore", profile.getStringExtra("origin"));

        call(bridge, "openDealsForPoi", 101L);
        Intent deals = AppDriver.nextStartedActivity();
        assertEquals(PoiDealListActivity.class.getName(), deals.getComponent().getClassName());
        assertEquals(101L, deals.getLongExtra("poiId", 0));

        call(bridge, "openLink", "https://tekapo-park.example");
        Intent link = AppDriver.nextStartedActivity();
        // Links open through a browsable ACTION_VIEW intent, not in the app's own WebView.
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://tekapo-park.example"), link.getData());
        assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE));

        // The page calls the bridge on the WebView's own thread, not on the UI thread.
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread javaBridge = new Thread(() -> {
            try {
                call(bridge, "openAllDeals");
            } catch (Throwable e) {
                failure.set(e);
            }
        });
        javaBridge.start();
        javaBridge.join();
        // Runs the UI work the bridge posted from its thread before the tab is checked.
        AppDriver.idle();
        assertEquals(null, failure.get());
        assertEquals(R.id.tab_deals, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertFalse(AppDriver.fragment(main, DealsFragment.class).isHidden());
        assertTrue(AppDriver.fragment(main, ExploreFragment.class).isHidden());
    }

    /** Calls a bridge method as the page's JavaScript does. */
    private static void call(Object bridge, String name, Object... args) throws Throwable {
        // getMethods sees public methods only and picks the first one with a matching name,
        // whatever its parameters. Overloads are therefore not told apart.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                try {
                    method.invoke(bridge, args);
                } catch (InvocationTargetException e) {
                    // Rethrows the bridge method's own exception instead of the reflection
                    // wrapper, so failures show their real cause.
                    throw e.getCause();
                }
                return;
            }
        }
        // Reached only when no public method has that name.
        throw new AssertionError("no bridge method " + name);
    }
}
