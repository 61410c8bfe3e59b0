/*
 * Handles the broadcasts that carry fused location updates. For the matching action it extracts
 * the LocationResult and walks its batched fixes in order. A fix is kept if its accuracy is at
 * least 0 and below FusedLocationProvider.LOCATION_MAXIMUM_ACCURACY. Each kept fix is tracked
 * against the last tracked location, saved as the last fetched location, sent to PollService and
 * used to queue geofence registration.
 */
package nz.co.zenteto.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationResult;

import java.util.List;

import nz.co.zenteto.geofence.GeofenceRegisterIntentService;
import nz.co.zenteto.poll.PollService;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.EventTracker;
import nz.co.zenteto.util.LocationException;

/**
 * Receiver for location updates.
 */
public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {
    /**
     * FusedLocationProvider sets this action on its PendingIntent, and any other action is
     * ignored.
     */
    static final String ACTION_PROCESS_UPDATES =
            "locationupdatespendingintent.action" + ".PROCESS_UPDATES";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("FusedLocationProviderBC", "intent");
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PROCESS_UPDATES.equals(action)) {
                // This returns null when the intent carries no location result, which ends
                // handling.
                LocationResult result = LocationResult.extractResult(intent);
                if (result != null) {
                    List<Location> locations = result.getLocations();
                    // A batch can hold several fixes and each goes through every step, so the last
                    // useful one ends up as the stored last fetched location.
                    for (Location location : locations) {
                        // An accuracy of 0 is accepted here, while LocationListenerService rejects
                        // it. With a 100 m limit, an accuracy of 100 is still rejected.
                        boolean isLocationUseful = location.getAccuracy() >= 0
                                && location.getAccuracy() < FusedLocationProvider.LOCATION_MAXIMUM_ACCURACY;
                        if (isLocationUseful) {
                            trackLocationChange(context, location);
                            AppSettings.setLastFetchedLocation(context, location);
                            startPollService(context, location);
                            scheduleGeofcences(context, location);
                        }
                    }
                }
            }
        }
    }

    private void scheduleGeofcences(Context context, Location location) {
        Intent intent = new Intent();
        intent.putExtra("location_change", location);
        GeofenceRegisterIntentService.enqueueWork(context, intent);
    }

    private void startPollService(Context context, Location location) {
        Intent intent = new Intent(context, PollService.class);
        intent.putExtra("CURRENT_LOCATION", location);
        intent.putExtra("POLL_REASON", "LOCATION_CHANGE");
        PollService.enqueueWork(context, intent);
    }

    private void trackLocationChange(Context context, Location location) {
        float distanceFromLastFix = 0.0f;
        try {
            Location lastTrackedLocation = AppSettings.getLastTrackedLocation(context);
            distanceFromLastFix = location.distanceTo(lastTrackedLocation);
        } catch (LocationException e) {
            EventTracker.trackLocationEvent(context, "location_change", location);
            AppSettings.setLastTrackedLocation(context, location);
        }
        // With >=, a move exactly at the threshold is recorded. After the catch path the distance
        // stays 0, which is below the threshold, so the fix is not recorded twice.
        if (distanceFromLastFix >= FusedLocationProvider.LOCATION_TRACKING_MINIMUM_DISTANCE) {
            EventTracker.trackLocationEvent(context, "location_change", location);
            AppSettings.setLastTrackedLocation(context, location);
        }
    }
}
