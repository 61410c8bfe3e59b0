/*
 * Exercises the details tab and the profile screen around it. It covers text fields, the
 * categories panel and custom-category header, deals, video and booking buttons, nearby premium
 * places for a free-plan business, and the empty state for a missing place. Most tests start and
 * poll first; the deal and nearby tests set the last location, and add deals to StubServer, before
 * that poll. Clicks are checked through the next started activity or the latest toast, and
 * analytics through the user_event records the next manual sync sends.
 */
package nz.co.zenteto.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import br.tiagohm.markdownview.MarkdownView;
import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.deals.PoiDealListActivity;
import nz.co.zenteto.deals.details.DealActivity;
import nz.co.zenteto.profile.details.PoiDetailsFragment;
import stubs.server.StubServer;

/**
 * The details tab of a place's profile, opened from a notification or from the screens that list
 * places, with the stand-in's places polled in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileDetailsTest {

    /**
     * A JUnit rule, so AppDriver.Backend wraps each test method.
     */
    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Test
    public void notificationOpensThePlaceWithItsDetailsAndDirections() throws Exception {
        ProfileDriver.startAndPoll();

        // The one-argument open is the notification path; the profile_shown event later reports it
        // as "suggestion_notification".
        ProfileActivity profile = ProfileDriver.open(611);

        assertEquals("Kaiteriteri Driveway Stay", ((TextView) profile.findViewById(R.id.psaTitleTv)).getText().toString());
        PoiDetailsFragment details = AppDriver.fragment(profile, PoiDetailsFragment.class);
        MarkdownView description = ProfileDriver.view(details, R.id.tvDescription);
        // MarkdownView renders into a web view, and the shadow records the last HTML it loaded, so
        // the check is that the markdown's bold became a strong element.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("<strong>flat sites</strong>"));
        assertEquals("The gate code comes with the booking.", text(details, R.id.tvNotes));
        assertEquals("$35 per vehicle", text(details, R.id.tvFees));
        // No fee note is expected here, unlike place 615 in the donate test, where it shows.
        assertEquals(View.GONE, ProfileDriver.view(details, R.id.tvFeeNote).getVisibility());
        assertEquals("Check-in 2pm - 7pm", text(details, R.id.tvHours));
        assertEquals("12 Rowling Road, Kaiteriteri", text(details, R.id.tvDirectionsAddress));
        assertEquals("Second driveway on the left after the bridge.", text(details, R.id.tvDirectionsInfo));
        // Only the main category: no panel.
        assertEquals(View.GONE, ProfileDriver.view(details, R.id.categoryExpansionPanel).getVisibility());

        ProfileDriver.view(details, R.id.btDirections).performClick();
        Intent directions = AppDriver.nextStartedActivity();
        assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
        // The destination is matched by pattern: decimal latitude and longitude, then the place
        // name in parentheses, so extra coordinate digits still pass.
        assertTrue(directions.getData().getQueryParameter("daddr").matches("-41\\.03\\d*,173\\.0\\d* \\(Kaiteriteri Driveway Stay\\)"));
        // Without the Maps app, directions only say so.
        shadowOf(profile.getApplication()).checkActivities(true);
        ProfileDriver.view(details, R.id.btDirections).performClick();
        assertEquals("Can't open directions. GoogleMaps application not found.", ShadowToast.getTextOfLatestToast());

        // The next poll sends that the profile was shown, with where it was opened from.
        AppDriver.runManualSync();
        // event returns the last matching record, so repeated profile_shown events still pass as
        // long as the latest one fits.
        JSONObject shown = event("profile_shown");
        assertEquals(611, shown.getLong("poi_id"));
        assertEquals("suggestion_notification", shown.getString("from_where"));
        assertEquals("profile_directions", event("profile_directions").getString("what"));
    }

    @Test
    public void categoryPanelShowsMaximumStayAndHeaderShowsCustomCategoryOnce() throws Exception {
        ProfileDriver.startAndPoll();

        // Opened with "list" as the origin argument, as the screens that list places do.
        ProfileActivity profile = ProfileDriver.open(101, "list");

        PoiDetailsFragment details = AppDriver.fragment(profile, PoiDetailsFragment.class);
        assertEquals(View.VISIBLE, ProfileDriver.view(details, R.id.categoryExpansionPanel).getVisibility());
        ViewGroup rows = ProfileDriver.view(details, R.id.lvCategories);
        assertEquals(1, rows.getChildCount());
        // A single row: only the place's maximum-stay category shows in the panel.
        assertEquals("3 nights maximum stay", ((TextView) rows.getChildAt(0).findViewById(R.id.tvCategroyName)).getText().toString());
        // A tap on a facility's icon names it.
        ((ViewGroup) ProfileDriver.view(details, R.id.llFacilitiesIcons)).getChildAt(0).performClick();
        assertEquals("3 nights maximum stay", ShadowToast.getTextOfLatestToast());
        // The showers facility has a custom value: it goes to the header, once, however often the
        // details view is built.
        profile.getSupportFragmentManager().beginTransaction().detach(details).commitNow();
        // Detaching and reattaching with commitNow recreates the fragment's view synchronously.
        // The header lives in the activity, so it would gain a second entry if the view adding it
        // did so on every build.
        profile.getSupportFragmentManager().beginTransaction().attach(details).commitNow();
        ViewGroup custom = profile.findViewById(R.id.llCustomCategories);
        assertEquals(View.VISIBLE, custom.getVisibility());
        assertEquals(1, custom.getChildCount());
        // The single header entry is identified by its content description.
        assertEquals("Showers", custom.getChildAt(0).getContentDescription().toString());
    }

    @Test
    public void oneDealOpensTheDealAndSeveralOpenThePlacesDealList() throws Exception {
        // The last location is set, and deals added to StubServer, before the poll, so both are in
        // place when it runs.
        AppDriver.setLastLocation(-40.8, 172.8);
        StubServer.deals().add(deal(831, 614, "Free kayak hire"));
        StubServer.deals().add(deal(832, 615, "Second night half price"));
        // Place 614 gets one deal and 615 two, the two cases the deals button handles differently.
        StubServer.deals().add(deal(833, 615, "Free firewood"));
        ProfileDriver.startAndPoll();

        PoiDetailsFragment one = AppDriver.fragment(ProfileDriver.open(614), PoiDetailsFragment.class);
        assertEquals("Free kayak hire", text(one, R.id.tvDealName));
        ProfileDriver.view(one, R.id.btViewDeals).performClick();
        Intent deal = AppDriver.nextStartedActivity();
        assertEquals(DealActivity.class.getName(), deal.getComponent().getClassName());
        // With one deal the button opens that deal directly, with "profile" as its origin.
        assertEquals("profile", deal.getStringExtra("origin"));

        PoiDetailsFragment several = AppDriver.fragment(ProfileDriver.open(615), PoiDetailsFragment.class);
        // With several deals the name line is a summary beginning "Deals from " instead of a deal
        // title; only that prefix is checked.
        assertTrue(text(several, R.id.tvDealName).startsWith("Deals from "));
        ProfileDriver.view(several, R.id.btViewDeals).performClick();
        Intent list = AppDriver.nextStartedActivity();
        assertEquals(PoiDealListActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(list.hasExtra("poi"));

        // Opened from a deal, the place shows no deals panel.
        PoiDetailsFragment fromDeal = AppDriver.fragment(ProfileDriver.open(614, "deal"), PoiDetailsFragment.class);
        // Opening with origin "deal" hides the deals panel even for a place that has a deal.
        assertEquals(View.GONE, ProfileDriver.view(fromDeal, R.id.wrapperOpenDeal).getVisibility());
    }

    @Test
    public void profileVideoButtonOpensTheVideo() throws Exception {
        ProfileDriver.startAndPoll();

        PoiDetailsFragment details = AppDriver.fragment(ProfileDriver.open(615), PoiDetailsFragment.class);

        View video = ProfileDriver.view(details, R.id.btnProfileVideo);
        assertEquals(View.VISIBLE, video.getVisibility());
        video.performClick();
        Intent intent = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The button starts a VIEW intent on the place's video URL.
        assertEquals("https://video.example/collingwood-beach-camp", intent.getDataString());
        // A place without a video shows no button.
        PoiDetailsFragment other = AppDriver.fragment(ProfileDriver.open(614), PoiDetailsFragment.class);
        // Place 614 has no video, so its button is hidden.
        assertEquals(View.GONE, ProfileDriver.view(other, R.id.btnProfileVideo).getVisibility());
    }

    @Test
    public void freePlanBusinessShowsNearbyPremiumPlaceThatOpensItsProfile() throws Exception {
        // The nearby lookup runs from this location; the single expected entry is place 614.
        AppDriver.setLastLocation(-40.677, 172.682);
        ProfileDriver.startAndPoll();

        PoiDetailsFragment details = AppDriver.fragment(ProfileDriver.open(615), PoiDetailsFragment.class);

        assertEquals(View.VISIBLE, ProfileDriver.view(details, R.id.wrapperCampgroundAds).getVisibility());
        ViewGroup nearby = ProfileDriver.view(details, R.id.wrapperNearby);
        assertEquals(1, nearby.getChildCount());
        assertEquals("Golden Bay Holiday Park", ((TextView) nearby.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        nearby.getChildAt(0).performClick();
        Intent intent = AppDriver.nextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        // The row opens another ProfileActivity, with the id as a long extra "poiId" and origin
        // "competitor".
        assertEquals(614, intent.getLongExtra("poiId", 0));
        assertEquals("competitor", intent.getStringExtra("origin"));
        // The premium place itself shows none.
        PoiDetailsFragment premium = AppDriver.fragment(ProfileDriver.open(614), PoiDetailsFragment.class);
        // A premium place shows no competitor panel of its own.
        assertEquals(View.GONE, ProfileDriver.view(premium, R.id.wrapperCampgroundAds).getVisibility());
    }

    @Test
    public void donateButtonOpensTheBookingLinkAndFeeNoteShows() throws Exception {
        ProfileDriver.startAndPoll();

        PoiDetailsFragment details = AppDriver.fragment(ProfileDriver.open(615), PoiDetailsFragment.class);

        TextView button = ProfileDriver.view(details, R.id.btCheckAvailability);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Donate now", button.getText().toString());
        assertEquals(View.VISIBLE, ProfileDriver.view(details, R.id.tvFeeNote).getVisibility());
        button.performClick();
        Intent intent = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the part before the query is compared with the redirect path on StubServer's base
        // URL; the query then must carry poi_id and type=booking.
        assertEquals(StubServer.baseUrl() + "/api-v1/poi/link/redirect", intent.getDataString().split("\\?")[0]);
        assertEquals("615", intent.getData().getQueryParameter("poi_id"));
        assertEquals("booking", intent.getData().getQueryParameter("type"));
        // Without a booking link the button stays hidden.
        PoiDetailsFragment other = AppDriver.fragment(ProfileDriver.open(614), PoiDetailsFragment.class);
        // Place 614 has no booking link, so the button is hidden.
        assertEquals(View.GONE, ProfileDriver.view(other, R.id.btCheckAvailability).getVisibility());
    }

    @Test
    public void notificationForAMissingPlaceShowsItIsNotAvailable() throws Exception {
        ProfileDriver.startAndPoll();

        // An id with no place behind it. The profile shows the no-info view, adds no fragments and
        // no favourite action, and the following sync sends no profile_shown event.
        ProfileActivity profile = ProfileDriver.open(-1);

        assertEquals(View.VISIBLE, profile.findViewById(R.id.tvNoPoiInfo).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.frame_container).getVisibility());
        assertTrue(profile.getSupportFragmentManager().getFragments().isEmpty());
        assertNull(((androidx.appcompat.widget.Toolbar) profile.findViewById(R.id.psaToolbar)).getMenu().findItem(R.id.action_favourite));
        AppDriver.runManualSync();
        assertFalse(StubServer.received("user_event").toString(), StubServer.received("user_event").toString().contains("profile_shown"));
    }

    private static String text(androidx.fragment.app.Fragment tab, int id) {
        // Takes any Fragment, so the same helper serves the details fragments opened in each test.
        return ((TextView) ProfileDriver.view(tab, id)).getText().toString();
    }

    /** The last event of that name the polls sent. */
    private static JSONObject event(String what) {
        // Scans every received user_event and keeps the last match; if none matches, the error
        // message lists all received events.
        JSONObject found = null;
        for (JSONObject event : StubServer.received("user_event")) {
            if (event.optString("what").equals(what)) {
                found = event;
            }
        }
        if (found == null) {
            throw new AssertionError("no event " + what + " in " + StubServer.received("user_event"));
        }
        return found;
    }

    /** A deal of the place that runs from yesterday for ten days, as the stand-in holds deals. */
    private static JSONObject deal(long id, long poiId, String title) throws Exception {
        // Times are in seconds since the epoch: the deal starts one day (86400 s) back and ends
        // ten days ahead. For example, at now = 1,000,000 it runs from 913,600 to 1,864,000, so it
        // is current when polled.
        long now = System.currentTimeMillis() / 1000;
        return new JSONObject().put("id", id).put("poi_id", poiId).put("title", title)
                .put("description", title + ".").put("terms_and_conditions", "One per stay.")
                .put("price", 4000).put("discount", 25).put("maximum_redemptions", 10).put("redemptions", 0)
                .put("maximum_redemptions_per_user", 1).put("starts_at", now - 86400).put("ends_at", now + 10 * 86400);
    }
}
