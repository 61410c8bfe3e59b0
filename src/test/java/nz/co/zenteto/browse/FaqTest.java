/*
 * Tests the FAQ screen under different default locales. It checks that FaqActivity loads the
 * bundled asset page for the language, with English used for languages without a page. The page's
 * first mailto link is handed to the WebView's client, and an ACTION_SEND e-mail with the address
 * and a German subject is expected. A Robolectric shadow records calls to
 * setWebContentsDebuggingEnabled, to show that a build without the debuggable flag never turns web
 * debugging on. The default locale is process-wide, so it is saved before each test and restored
 * after it.
 */
package nz.co.zenteto.browse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.faq.FaqActivity;
import nz.co.zenteto.navigation.BottomNavigationActivity;

/** The FAQ screen: the bundled page of the device language, its mailto links as an e-mail. */
@RunWith(RobolectricTestRunner.class)
public class FaqTest {

    private Locale deviceLocale;

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Before
    public void setUp() throws Exception {
        // Saved so that tearDown can undo each test's Locale.setDefault, which would otherwise
        // carry over into later tests.
        deviceLocale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        Locale.setDefault(deviceLocale);
    }

    @Test
    public void drawerFaqShowsTheGermanPageAndMailtoOpensAnEmail() throws Exception {
        // Set before the app starts, so that the FAQ screen opened from the drawer picks the
        // German page.
        Locale.setDefault(Locale.GERMANY);
        BottomNavigationActivity main = BrowseApp.start(BrowseApp.TEKAPO);
        main.findViewById(R.id.menuFaq).performClick();
        Intent intent = AppDriver.nextStartedActivity();
        assertEquals(FaqActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built from the intent the drawer started, just as the system would start
        // it.
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class, intent).setup().get();
        WebView webView = faq.findViewById(R.id.faq_webview);

        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("file:///android_asset/faq/FAQ_de.html", url);
        String page = asset(url);
        assertTrue(page.contains("lang=\"de\"") && page.contains("Häufige Fragen"));

        // A tap on the page's mailto link, as the WebView hands it to its client.
        Matcher mailto = Pattern.compile("href=\"(mailto:[^\"]+)\"").matcher(page);
        assertTrue(mailto.find());
        // true means the client took the link itself, and it starts an e-mail intent instead of
        // loading the page.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, mailto.group(1)));
        Intent email = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"help@geozone.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Frage zu GeoZone", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void eachLanguageGetsItsOwnPageAndOthersTheEnglishOne() throws Exception {
        // Each case gives the language, country, expected file and a heading from that file. Only
        // the language counts, so zh_TW gets FAQ_zh, while Japanese has no page and gets the
        // English one.
        String[][] cases = {
                {"zh", "TW", "FAQ_zh.html", "常见问题"},
                {"fr", "CA", "FAQ_fr.html", "Questions fréquentes"},
                {"en", "NZ", "FAQ_en.html", "Frequently asked questions"},
                {"ja", "JP", "FAQ_en.html", "Frequently asked questions"},
        };
        for (String[] c : cases) {
            Locale.setDefault(new Locale(c[0], c[1]));
            // A fresh activity for each case, so that each one reads the locale just set.
            FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
            String url = shadowOf((WebView) faq.findViewById(R.id.faq_webview)).getLastLoadedUrl();
            assertEquals("file:///android_asset/faq/" + c[2], url);
            assertTrue(c[0], asset(url).contains(c[3]));
        }
    }

    @Test
    @Config(shadows = DebuggingWebView.class)
    public void aReleaseBuildKeepsItsWebViewsClosedToDebuggers() throws Exception {
        // Reset first because the static field outlives a single test run.
        DebuggingWebView.enabled = null;
        BottomNavigationActivity main = BrowseApp.start(BrowseApp.TEKAPO);
        main.findViewById(R.id.menuFaq).performClick();
        Robolectric.buildActivity(FaqActivity.class, AppDriver.nextStartedActivity()).setup();

        // The app is not debuggable, and null shows the switch was never called during start-up or
        // the FAQ screen.
        assertEquals(0, AppDriver.app().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
        assertNull(DebuggingWebView.enabled);
    }

    /** Notes the process-wide web contents debugging switch, which Robolectric's WebView drops. */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * Stays null until some code calls the switch, and then holds the last value passed.
         */
        static Boolean enabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) {
            enabled = on;
        }
    }

    private static String asset(String url) throws Exception {
        // Strips the file-URL prefix to get the path relative to the assets folder, for example
        // faq/FAQ_de.html.
        try (InputStream in = AppDriver.app().getAssets().open(url.substring("file:///android_asset/".length()))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
