package nz.co.zenteto.util;

import android.content.Intent;
import android.net.Uri;

/**
 * Builds the URIs and intents used to open websites, the dialer, messaging, email and directions.
 */
public class UriUtil {

    /**
     * Adds "http://" to an address without a scheme, e.g. "www.example.com" becomes
     * "http://www.example.com"; addresses that start with http:// or https:// are kept.
     */
    public static Uri webSiteURI(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        return Uri.parse(url);
    }

    public static Uri phoneUri(String phoneNumber) {
        return Uri.fromParts("tel", phoneNumber, null);
    }

    public static Uri smsUri(String phoneNumber) {
        return Uri.fromParts("sms", phoneNumber, null);
    }

    public static Uri emailUri(String emailAddress) {
        return Uri.fromParts("mailto", emailAddress, null);
    }

    /**
     * Google Maps directions to the coordinates, with the label shown for the destination.
     */
    public static Uri directionsURI(double latitude, double longitude, String label) {
        return new Uri.Builder()
                .scheme("https")
                .authority("maps.google.com")
                .path("maps")
                .appendQueryParameter("daddr", latitude + "," + longitude + " (" + label + ")")
                .build();
    }

    /**
     * An email to send with an email app, filled from the parts of a mailto link. The cc is left
     * out when there is none.
     */
    public static Intent newEmailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        return intent;
    }
}
