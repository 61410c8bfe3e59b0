/*
 * Robolectric tests of the recommendations tab. Each test starts the main screen through BrowseApp
 * at a seed location, or with none, then selects the tab or reaches it from a recommendation push.
 * It reads rows from the list of RecomendationListFragmet. The tests check that featured places
 * come before recommended ones, that the loading and info views are hidden, and which profile
 * intent a row tap starts. They also check that a reused row drops the image of its former place,
 * and that the info text shows when no location is known.
 */
package nz.co.zenteto.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.broadcast.NotificationService;
import nz.co.zenteto.fcm.GeozoneFCMService;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.navigation.tabs.RecomendationListFragmet;
import nz.co.zenteto.profile.ProfileActivity;
import stubs.server.StubServer;

/**
 * The recommendations tab (seed near Kaitaia: Karikari Beach Camp featured, Ahipara Bay Motor Camp
 * recommended and nearer; the recommended cafe in Auckland and the featured park at Tekapo are out
 * of reach).
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendationsTest {

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Test
    public void tabListsFeaturedThenRecommendedPlacesInReach() throws Exception {
        BottomNavigationActivity main = BrowseApp.start(BrowseApp.NORTHLAND);
        main.selectTab(R.id.tab_recomendation);
        AppDriver.idle();

        View view = AppDriver.fragment(main, RecomendationListFragmet.class).getView();
        ViewGroup list = BrowseApp.layout((ViewGroup) view.findViewById(R.id.lvRecommendations));
        // The featured place leads even though the recommended one is nearer, and its tvFeatured
        // view is visible.
        assertEquals(Arrays.asList("Karikari Beach Camp", "Ahipara Bay Motor Camp"), names(list));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.tvFeatured).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.pbRecommendationLoading).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.tvRecommendationInfo).getVisibility());

        // Row 1 is Ahipara Bay Motor Camp, place 107, opened with origin recommendation.
        list.getChildAt(1).performClick();
        Intent profile = AppDriver.nextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(107L, profile.getLongExtra("poiId", 0));
        assertEquals("recommendation", profile.getStringExtra("origin"));
    }

    @Test
    public void aRowReusedForAPlaceWithoutImageShowsNoImageOfTheFormerPlace() throws Exception {
        // Place 108 is given an image URL on the stub server, so row 0 gets a bitmap before the
        // place is deleted.
        StubServer.change("poi", StubServer.record("poi", 108).put("image", StubServer.baseUrl() + "/api-v1/photos/image/9101/120x80.png"));
        BottomNavigationActivity main = BrowseApp.start(BrowseApp.NORTHLAND);
        main.selectTab(R.id.tab_recomendation);
        AppDriver.idle();
        View view = AppDriver.fragment(main, RecomendationListFragmet.class).getView();
        ViewGroup list = BrowseApp.layout((ViewGroup) view.findViewById(R.id.lvRecommendations));
        ImageView image = list.getChildAt(0).findViewById(R.id.ivPoiImage);
        // Polls every 20 ms, idling in between, for at most 500 rounds (about 10 s) until the row
        // holds a BitmapDrawable.
        for (int i = 0; i < 500 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            AppDriver.idle();
        }
        assertTrue(image.getDrawable() instanceof BitmapDrawable);

        // With 108 deleted and synced, switching to the map tab and back binds the list again, so
        // Ahipara Bay Motor Camp lands in the row that showed the bitmap.
        StubServer.delete("poi", 108);
        AppDriver.runManualSync();
        main.selectTab(R.id.tab_map);
        main.selectTab(R.id.tab_recomendation);
        AppDriver.idle();
        // The same list view is laid out again rather than looked up anew.
        BrowseApp.layout(list);

        assertEquals(Arrays.asList("Ahipara Bay Motor Camp"), names(list));
        // assertSame proves the row view was reused; its drawable must then be the layout_image
        // resource and not the old bitmap.
        assertSame(image, list.getChildAt(0).findViewById(R.id.ivPoiImage));
        assertEquals(R.drawable.layout_image, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void recommendationPushOpensTheMainScreenOnTheLoadedTab() throws Exception {
        BrowseApp.start(BrowseApp.NORTHLAND);
        GeozoneFCMService fcm = Robolectric.buildService(GeozoneFCMService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("type", "recommendation").addData("alert", "New places near you").build());
        NotificationManager notifications = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The content intent is unwrapped from the alert notification and launched as a tap would
        // launch it.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(NotificationService.NOTIFICATION_ID_ALERT).contentIntent).getSavedIntent();

        Activity screen = AppDriver.launch(tap);

        BottomNavigationActivity main = (BottomNavigationActivity) screen;
        RecomendationListFragmet tab = AppDriver.fragment(main, RecomendationListFragmet.class);
        // The tab must be shown, not hidden, and must already list both places.
        assertEquals(false, tab.isHidden());
        ViewGroup list = BrowseApp.layout((ViewGroup) tab.getView().findViewById(R.id.lvRecommendations));
        assertEquals(Arrays.asList("Karikari Beach Camp", "Ahipara Bay Motor Camp"), names(list));
    }

    @Test
    public void withoutAKnownLocationTheInfoTextShows() throws Exception {
        // Starting with null instead of a seed location gives the tab no location to work from.
        BottomNavigationActivity main = BrowseApp.start(null);
        main.selectTab(R.id.tab_recomendation);
        AppDriver.idle();

        View view = AppDriver.fragment(main, RecomendationListFragmet.class).getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.tvRecommendationInfo).getVisibility());
        // Here the adapter exists but has no items, unlike the favourites screen, which sets none.
        assertEquals(0, ((RecyclerView) view.findViewById(R.id.lvRecommendations)).getAdapter().getItemCount());
    }

    private static List<String> names(ViewGroup list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvPoiName)).getText().toString());
        }
        return names;
    }
}
