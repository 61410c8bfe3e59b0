/*
 * Shows the bundled FAQ page in a FullWebView, choosing the asset file from the device language.
 * It registers itself as the view's MailToCallback, so a tapped mailto link arrives in
 * onClickWebViewMailTo already parsed. That link is turned into an email intent instead of being
 * followed by the web view.
 */
package nz.co.zenteto.faq;

import android.content.pm.ApplicationInfo;
import android.net.MailTo;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

import nz.co.zenteto.BaseActivity;
import nz.co.zenteto.R;
import nz.co.zenteto.ui.FullWebView;
import nz.co.zenteto.util.UriUtil;

public class FaqActivity extends BaseActivity implements FullWebView.MailToCallback {

    private FullWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        setSupportActionBar((Toolbar) findViewById(R.id.tbToolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.faq_webview);

        StringBuilder uriSb = new StringBuilder("file:///android_asset/faq/FAQ_");
        Locale locale = Locale.getDefault();
        // Only the language code is compared, so regional variants such as zh-TW and fr-CA map to
        // the same file as their base language.
        String language = locale.getLanguage();
        if (language.equals(Locale.CHINESE.getLanguage())) {
            uriSb.append("zh");
        } else if (language.equals(Locale.GERMAN.getLanguage())) {
            uriSb.append("de");
        } else if (language.equals(Locale.FRENCH.getLanguage())) {
            uriSb.append("fr");
        } else {
            uriSb.append("en");
        }
        uriSb.append(".html");

        webView.loadUrl(uriSb.toString());
        webView.setMailToCallback(this);
        //enables webview content inspection in chrome, in debuggable builds only
        if (Build.VERSION.SDK_INT >= 19 && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) { WebView.setWebContentsDebuggingEnabled(true); }
    }

    //give the WebView a callback so we can manage mailto:... links instead of having chrome open them
    @Override
    public void onClickWebViewMailTo(MailTo mailTo) {
        // The recipient, subject, body and cc parsed from the link are passed unchanged into the
        // email intent.
        startActivity(UriUtil.newEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc()));
    }
}
