/*
 * Checks the contact tab (PoiContactFragment). It covers which contact buttons show and with what
 * text, what each one starts when clicked, and the toasts shown when no app handles a call or a
 * text. Setup runs start-and-poll before every test. The last test edits a place record on
 * StubServer and syncs before opening it, to show that hidden contact details stay hidden even
 * when the record has a mobile number.
 */
package nz.co.zenteto.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.profile.contact.PoiContactFragment;
import stubs.server.StubServer;

/**
 * The contact tab: a button for each way to reach the place it has, or the notice where the
 * place's contact details are not shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileContactTest {

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Before
    public void setUp() throws Exception {
        // Every place opened in this class comes from this start and poll.
        ProfileDriver.startAndPoll();
    }

    @Test
    public void contactTabShowsTheWaysToReachThePlaceAndOpensThem() throws Exception {
        PoiContactFragment contact = AppDriver.fragment(ProfileDriver.open(611), PoiContactFragment.class);

        // No phone number and an empty Instagram link: hidden.
        assertEquals(View.GONE, ProfileDriver.view(contact, R.id.btPhone).getVisibility());
        assertEquals(View.GONE, ProfileDriver.view(contact, R.id.btInstagram).getVisibility());
        assertEquals("+64 21 555 0611", text(contact, R.id.btTxt));
        assertEquals("hosts@kaiteriteri-driveway.example", text(contact, R.id.btEmail));
        assertEquals("kaiteriteri-driveway.example", text(contact, R.id.btWebsite));
        assertEquals("https://twitter.example/kaiteriteridriveway", text(contact, R.id.btTwitter));
        // The no-details notice stays hidden whenever the place's contact buttons are shown.
        assertEquals(View.GONE, ProfileDriver.view(contact, R.id.tvNoContactDetails).getVisibility());

        // Each click is followed by its own read of the next started activity, so assertions never
        // see an earlier click's intent.
        ProfileDriver.view(contact, R.id.btWebsite).performClick();
        Intent website = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("http://kaiteriteri-driveway.example", website.getDataString());
        ProfileDriver.view(contact, R.id.btFacebook).performClick();
        assertEquals("https://facebook.example/kaiteriteridriveway", AppDriver.nextStartedActivity().getDataString());
        ProfileDriver.view(contact, R.id.btEmail).performClick();
        // The email click starts an intent that wraps the real SENDTO intent in EXTRA_INTENT, as a
        // chooser does; the address is the mailto URI's scheme-specific part.
        Intent email = AppDriver.nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("hosts@kaiteriteri-driveway.example", email.getData().getSchemeSpecificPart());
        // Without a messaging app the text button says so; with one, it opens it.
        ProfileDriver.view(contact, R.id.btTxt).performClick();
        // No handler is registered yet for the sms intent, so the click only shows the
        // sms_not_supported toast.
        assertEquals(AppDriver.app().getString(R.string.sms_not_supported), ShadowToast.getTextOfLatestToast());
        Intent sms = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "+64 21 555 0611", null));
        ResolveInfo messages = new ResolveInfo();
        messages.activityInfo = new ActivityInfo();
        messages.activityInfo.packageName = "com.example.messages";
        messages.activityInfo.name = "com.example.messages.Compose";
        // Registering a ResolveInfo for an equal sms VIEW intent makes the package manager report
        // a handler. The number must match what the app builds, or the lookup misses and the toast
        // shows again.
        shadowOf(AppDriver.app().getPackageManager()).addResolveInfoForIntent(sms, messages);
        ProfileDriver.view(contact, R.id.btTxt).performClick();
        Intent text = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, text.getAction());
        assertEquals("+64 21 555 0611", text.getData().getSchemeSpecificPart());
    }

    @Test
    public void callWithoutAPhoneAppSaysCallingIsNotSupported() throws Exception {
        // Place 101 has a phone number, and no handler is registered for calling, so the click is
        // expected to end in the call_not_supported toast.
        PoiContactFragment contact = AppDriver.fragment(ProfileDriver.open(101), PoiContactFragment.class);

        ProfileDriver.view(contact, R.id.btPhone).performClick();
        assertEquals(AppDriver.app().getString(R.string.call_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void placeWithHiddenContactDetailsPointsToTheCountrysSite() throws Exception {
        // The place has a mobile number, hidden with the other details.
        StubServer.change("poi", new JSONObject(StubServer.record("poi", 203).toString()).put("contact_mobile_number", "+61 4 5555 0203"));
        // The sync brings the changed record in before the profile is opened.
        AppDriver.runManualSync();
        PoiContactFragment contact = AppDriver.fragment(ProfileDriver.open(203), PoiContactFragment.class);

        assertEquals(View.GONE, ProfileDriver.view(contact, R.id.btPhone).getVisibility());
        assertEquals(View.GONE, ProfileDriver.view(contact, R.id.btWebsite).getVisibility());
        assertEquals(View.GONE, ProfileDriver.view(contact, R.id.btEmail).getVisibility());
        assertEquals(View.GONE, ProfileDriver.view(contact, R.id.btTxt).getVisibility());
        TextView notice = ProfileDriver.view(contact, R.id.tvNoContactDetails);
        assertEquals(View.VISIBLE, notice.getVisibility());
        // The notice text names the site that holds the place's contact details, in place of the
        // hidden buttons.
        assertEquals("The contact details of this place are on www.portal-west.example", notice.getText().toString());
    }

    private static String text(PoiContactFragment tab, int id) {
        // Assumes the id names a TextView inside the tab's view.
        return ((TextView) ProfileDriver.view(tab, id)).getText().toString();
    }
}
