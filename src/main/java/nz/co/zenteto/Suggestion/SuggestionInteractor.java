/*
 * Opens whatever a tapped suggestion points to: its link, with the user id added by
 * getLinkWithUserId, in a browser-style ACTION_VIEW intent, or otherwise the profile screen of its
 * POI. Nothing happens when it has neither.
 */
package nz.co.zenteto.Suggestion;

import android.content.Context;
import android.content.Intent;

import nz.co.zenteto.profile.ProfileActivity;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.UriUtil;

public class SuggestionInteractor {


    public static void startActivityClickEvent(Context context, Suggestion suggestion) {
        // A non-empty link takes precedence, even when the suggestion also has a POI id.
        if (suggestion.getLinkURL() != null && !suggestion.getLinkURL().isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(UriUtil.webSiteURI(suggestion.getLinkWithUserId(AppSettings.getUserId(context))));
            context.startActivity(intent);
        } else if (suggestion.getPoiId() != 0) {
            Intent profile = new Intent(context, ProfileActivity.class);
            // ProfileActivity receives the POI id as a long extra, and the origin extra marks
            // where the visit came from.
            profile.putExtra("poiId", suggestion.getPoiId());
            profile.putExtra("origin", "suggestion");
            context.startActivity(profile);
        }

    }
}
