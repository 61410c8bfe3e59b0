/*
 * Sends location fixes and geofence transitions to the app's receivers as Play services delivers
 * them, and checks what the app stores, records and queues. The fix tests check the stored last
 * location, location_change events, and the poll and geofence-registration work a fix queues. They
 * also check which fixes are dropped for accuracy or count as no move. The geofence tests cover
 * re-registration distance, a notification in the background against a map banner in the
 * foreground, and the activation time stored on exit. transition builds the broadcast and runs the
 * one job it queues, and count tallies event names.
 */
package nz.co.zenteto.background;

import static nz.co.zenteto.background.BackgroundDriver.TEKAPO_LAT;
import static nz.co.zenteto.background.BackgroundDriver.TEKAPO_LON;
import static nz.co.zenteto.background.BackgroundDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.Suggestion.Suggestion;
import nz.co.zenteto.Suggestion.SuggestionDAO;
import nz.co.zenteto.app.AppStateObserver;
import nz.co.zenteto.geofence.GeofenceBroadcastReceiver;
import nz.co.zenteto.geofence.GeofenceRegisterIntentService;
import nz.co.zenteto.geofence.GeofenceTransitionsJobIntentService;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.navigation.tabs.MainMapFragment;
import nz.co.zenteto.poll.PollService;
import nz.co.zenteto.util.AppSettings;

/**
 * Location fixes delivered to the app's location receiver, geofence registration and geofence
 * transitions delivered to the app's geofence receiver, as Play services delivers them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundDriver.QueuedWork.class)
public class LocationAndGeofencesTest {

    /**
     * Before each test the rule clears the kept work, and after it the rule starts a new process.
     */
    @Rule
    public final BackgroundDriver.Process process = new BackgroundDriver.Process();

    @Test
    public void anAccurateFixIsStoredTrackedAndHandedToThePollAndTheGeofences() throws Exception {
        BackgroundDriver.start();
        // Accuracy of 10 m, which the fix must pass to be used.
        AppDriver.locationFix(TEKAPO_LAT, TEKAPO_LON, 10);

        assertEquals(TEKAPO_LAT, AppSettings.getLastFetchedLocation(app()).getLatitude(), 1e-6);
        assertEquals(1, count(BackgroundDriver.events(), "location_change"));
        // Taking the poll work here empties it, so the later checks see only polls from later
        // fixes.
        List<Intent> poll = BackgroundDriver.queued(PollService.class);
        assertEquals(PollService.REASON_LOCATION_CHANGE, poll.get(0).getStringExtra(PollService.EXTRA_POLL_REASON));
        assertEquals(TEKAPO_LON, ((Location) poll.get(0).getParcelableExtra(PollService.EXTRA_CURRENT_LOCATION)).getLongitude(), 1e-6);
        List<Intent> geofences = BackgroundDriver.queued(GeofenceRegisterIntentService.class);
        // The geofence registration work carries the fix under the extra key location_change.
        assertEquals(TEKAPO_LAT, ((Location) geofences.get(0).getParcelableExtra("location_change")).getLatitude(), 1e-6);

        // A fix 150 m off is not used; one 5 m on is used but no move to record.
        AppDriver.locationFix(TEKAPO_LAT + 0.01, TEKAPO_LON, 150);
        // The 150 m fix queues no poll.
        assertTrue(BackgroundDriver.queued(PollService.class).isEmpty());
        // 0.00005 degrees of latitude is about 5.6 m, at roughly 111 km per degree.
        AppDriver.locationFix(TEKAPO_LAT + 0.00005, TEKAPO_LON, 10);
        assertEquals(1, BackgroundDriver.queued(PollService.class).size());
        assertEquals(TEKAPO_LAT + 0.00005, AppSettings.getLastFetchedLocation(app()).getLatitude(), 1e-6);
        // The small move still queues a poll and is stored, but it adds no second location_change
        // event.
        assertEquals(1, count(BackgroundDriver.events(), "location_change"));
    }

    @Test
    @Config(qualifiers = "de")
    public void aFixWithAFractionalAccuracyIsTrackedOnAGermanDevice() throws Exception {
        BackgroundDriver.start();
        // German formats decimals with a comma, and a 12.5 m accuracy under that locale must still
        // record one location_change event.
        AppDriver.locationFix(TEKAPO_LAT, TEKAPO_LON, 12.5f);

        assertEquals(1, count(BackgroundDriver.events(), "location_change"));
    }

    @Test
    public void geofencesAreRegisteredOnTheFirstFixAndAgainOnlyAfterALongMove() throws Exception {
        BackgroundDriver.start();
        AppDriver.locationFix(TEKAPO_LAT, TEKAPO_LON, 10);
        BackgroundDriver.run(GeofenceRegisterIntentService.class);
        // Running the registration job stores where the geofences were scheduled from.
        assertEquals(TEKAPO_LAT, AppSettings.getLastGeoFenceScheduleLocation(app()).getLatitude(), 1e-6);

        // about 2 km, then about 15 km north
        AppDriver.locationFix(TEKAPO_LAT + 0.018, TEKAPO_LON, 10);
        BackgroundDriver.run(GeofenceRegisterIntentService.class);
        assertEquals(TEKAPO_LAT, AppSettings.getLastGeoFenceScheduleLocation(app()).getLatitude(), 1e-6);
        // 0.135 degrees is about 15 km, so the re-registration distance lies between these two
        // moves.
        AppDriver.locationFix(TEKAPO_LAT + 0.135, TEKAPO_LON, 10);
        BackgroundDriver.run(GeofenceRegisterIntentService.class);
        assertEquals(TEKAPO_LAT + 0.135, AppSettings.getLastGeoFenceScheduleLocation(app()).getLatitude(), 1e-6);
    }

    @Test
    public void enteringInTheBackgroundNotifiesAndLeavingStoresTheActivationTime() throws Exception {
        BackgroundDriver.start();
        // The poll loads suggestions 701 to 703 from the backend, which the transitions below
        // refer to.
        BackgroundDriver.poll();
        // In the background, entering a geofence posts a notification and no banner.
        new AppStateObserver(app()).onAppBackgrounded();

        transition(Geofence.GEOFENCE_TRANSITION_ENTER, 701);

        // The notification is looked up by the tag and id the app posts it under.
        Notification notification = BackgroundDriver.notifications().getNotification("3333", 101);
        assertEquals("Stay by the lake", notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        // A notified suggestion is marked seen, unlike the foreground case.
        assertTrue(new SuggestionDAO(app()).getSuggestionById(701).isSeen());
        assertEquals(1, count(BackgroundDriver.events(), "geofence_entered"));
        assertEquals(1, count(BackgroundDriver.events(), "suggestion_notification"));

        // A warning for another place follows; the first notification still opens its own.
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, 702);
        assertEquals("Warning! Freedom camping ban", BackgroundDriver.notifications().getNotification("3333", 0).extras.getString(NotificationCompat.EXTRA_TITLE));
        notification.contentIntent.send();
        // The notification's intent still carries suggestion 701 after the warning for 702 is
        // posted.
        assertEquals(701, ((Suggestion) AppDriver.next().getParcelableExtra("suggestion")).getId());

        // Suggestion 703 comes back after a cool-down of 12 hours from leaving it.
        assertNull(new SuggestionDAO(app()).getSuggestionById(703).getDateActivated());
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, 703);
        assertNotNull(new SuggestionDAO(app()).getSuggestionById(703).getDateActivated());
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, 703);
        // Entering right after leaving posts nothing for 703, because its activation time is still
        // recent.
        assertNull(BackgroundDriver.notifications().getNotification("3333", 104));
    }

    @Test
    public void enteringInTheForegroundShowsTheBannerOnTheMapTab() throws Exception {
        BottomNavigationActivity main = BackgroundDriver.start();
        BackgroundDriver.poll();
        new AppStateObserver(app()).onAppForegrounded();

        transition(Geofence.GEOFENCE_TRANSITION_ENTER, 701);

        // In the foreground the suggestion shows as a banner on the map tab, no notification is
        // posted and it is not marked seen.
        TextView banner = AppDriver.fragment(main, MainMapFragment.class).getView().findViewById(R.id.tvSuggestionBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getText().toString().startsWith("Stay by the lake"));
        assertTrue(BackgroundDriver.notifications().getAllNotifications().isEmpty());
        assertFalse(new SuggestionDAO(app()).getSuggestionById(701).isSeen());
    }

    /**
     * A transition as Play services sends it to the PendingIntent GeofenceRegisterIntentService
     * registers (extras read by GeofencingEvent.fromIntent), then the job it is handed to.
     */
    private static void transition(int transition, long suggestionId) throws Exception {
        // The request id is the suggestion id as text, which is how the transition is matched to a
        // suggestion.
        Geofence geofence = new Geofence.Builder().setRequestId(String.valueOf(suggestionId))
                .setCircularRegion(TEKAPO_LAT, TEKAPO_LON, 5000).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
        // The geofence list extra holds each geofence as marshalled parcel bytes, and the parcel
        // is recycled once its bytes are taken.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        parcel.recycle();
        Location location = new Location("fused");
        location.setLatitude(TEKAPO_LAT);
        location.setLongitude(TEKAPO_LON);
        // These extra keys are the ones GeofencingEvent.fromIntent reads the transition, geofences
        // and triggering location from.
        app().sendBroadcast(new Intent(app(), GeofenceBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location));
        // Idling lets the receiver run and enqueue its job.
        AppDriver.idle();
        // Each transition must queue exactly one item for the transitions job, which is run here.
        assertEquals(1, BackgroundDriver.run(GeofenceTransitionsJobIntentService.class));
    }

    /**
     * Counts how many recorded events have exactly this name.
     */
    private static int count(List<String> events, String name) {
        int count = 0;
        for (String event : events) {
            count += event.equals(name) ? 1 : 0;
        }
        return count;
    }
}
