package nz.co.zenteto.geofence;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.Suggestion.Suggestion;
import nz.co.zenteto.Suggestion.SuggestionDAO;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.DistanceUtil;
import nz.co.zenteto.util.LocationException;
import nz.co.zenteto.util.PackageUtil;
import nz.co.zenteto.util.TimeUtil;

/**
 * Registers geofences for nearby active suggestions whenever the location has moved far enough,
 * or removes all registered geofences when asked to.
 */
public class GeofenceRegisterIntentService extends JobIntentService {

    public static void enqueueWork(Context context, Intent work) {
        // Job id 2345 must stay unique among this app's JobIntentServices and fixed for this
        // class.
        enqueueWork(context, GeofenceRegisterIntentService.class, 2345, work);
    }

    /**
     * 10 km of movement since the last registration is needed before geofences are rebuilt.
     */
    private static float LOCATION_SCHEDULING_MINIMUM_DISTANCE = DistanceUtil.meters(10, DistanceUtil.DistanceUnit.KILOMETERS);
    private GeofencingClient mGeofencingClient;
    private PendingIntent mGeofencePendingIntent;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        mGeofencingClient = LocationServices.getGeofencingClient(this);

        if (intent.hasExtra("action") && intent.getStringExtra("action").equals("remove")) {
            removeAllGeofences();
            return;
        }


        Location location = intent.getParcelableExtra("location_change");
        if (location == null) {
            return;
        }

        // Stays 0 when no earlier schedule location is stored, which forces a first registration.
        float distanceToMove = 0;
        try {
            distanceToMove = location.distanceTo(AppSettings.getLastGeoFenceScheduleLocation(this));
        } catch (LocationException e) {
            // no previous schedule location, keep going
        }

        // A distance of exactly 0 also counts as first run, so a fix at the very same spot
        // re-registers too.
        if (distanceToMove == 0 || distanceToMove >= LOCATION_SCHEDULING_MINIMUM_DISTANCE) {
            // Old geofences go first so suggestions no longer nearby stop being watched.
            removeAllGeofences();
            addGeofences(location);
            // Saved even when nothing was added, so the next rebuild waits for another 10 km of
            // movement.
            AppSettings.setLastGeoFenceScheduleLocation(this, location);
        }

    }

    private void removeAllGeofences() {
        mGeofencingClient.removeGeofences(getGeofencePendingIntent());
    }

    @SuppressLint("MissingPermission")
    private void addGeofences(Location location) {
        // Starts empty so a database error ends in no registration rather than a null list.
        List<Suggestion> suggestionsToRegister = new ArrayList<>();
        try {
            suggestionsToRegister = getSuggestionsToRegister(location);
        } catch (SQLiteException e) {
            // Track metrics for this exception
            Crashlytics.setInt("poi_db_version", getResources().getInteger(R.integer.dbVersion));
            Crashlytics.setInt("current_poi_db_version", AppSettings.getCurrentDBVersion(this));
            Crashlytics.logException(e);
        }

        if (suggestionsToRegister.size() == 0) {
            return;
        }

        mGeofencingClient.addGeofences(getGeofencingRequest(suggestionsToRegister), getGeofencePendingIntent());
    }

    /**
     * Builds a Geofence for each Suggestion, expiring one day after the suggestion expires
     * (or never, when the suggestion has no expiry).
     *
     * @param coolDownSuggestions collection of suggestions that are currently active for a geofence
     * @return list of geofence objects representing google geofence api
     */
    private List<Geofence> buildGeofences(List<Suggestion> coolDownSuggestions) {

        List<Geofence> finalGeofenceList = new ArrayList<>();

        for (Suggestion suggestion : coolDownSuggestions) {

            long expirationMillis = Geofence.NEVER_EXPIRE;
            if (suggestion.getExpiresAt() != null) {
                Date currentDate = new Date();
                // Time left until expiry plus one day; e.g. expiring in 2 h gives 26 h. An expiry
                // over a day in the past yields a negative duration.
                expirationMillis = (suggestion.getExpiresAt().getTime() - currentDate.getTime()) + TimeUtil.milliseconds(1, TimeUtil.TimeUnit.DAYS);
            }

            // The request id is the suggestion id, which the transition service uses to look the
            // suggestion back up.
            Geofence geofence = new Geofence.Builder().setRequestId(String.valueOf(suggestion.getId()))
                                                     .setCircularRegion(suggestion.getLatitude(), suggestion.getLongitude(), (float) suggestion.getOuterRadius())
                                                                           .setExpirationDuration(expirationMillis)
                                                     .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                                                                                 Geofence.GEOFENCE_TRANSITION_EXIT)
                                                     .build();

            finalGeofenceList.add(geofence);

        }

        return finalGeofenceList;
    }

    private GeofencingRequest getGeofencingRequest(List<Suggestion> suggestions) {

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(buildGeofences(suggestions));

        return builder.build();
    }

    private PendingIntent getGeofencePendingIntent() {
        // Reused so removal matches the same pending intent that was used when adding.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        // Transitions are broadcast to GeofenceBroadcastReceiver, which hands them on to a JobIntentService
        Intent intent = new Intent(this, GeofenceBroadcastReceiver.class);
        mGeofencePendingIntent = PendingIntent.getBroadcast(
                this,
                0,
                intent,
                // the same PendingIntent is used for both adding and removing geofences
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        return mGeofencePendingIntent;
    }

    private List<Suggestion> getSuggestionsToRegister(Location currentLocation) {
        List<Suggestion> coolDown = new ArrayList<>();
        List<Suggestion> cleanSuggestions = new SuggestionDAO(this).getAllActiveSuggestions();
        for (Suggestion suggestion : cleanSuggestions) {
            // Keeps active suggestions within 20 km that pass the show-from check against the
            // first install time.
            if (suggestion.isInDistanceOf(currentLocation, DistanceUtil.meters(20, DistanceUtil.DistanceUnit.KILOMETERS)) && suggestion.isShowFromTime(PackageUtil.getFirstInstallInMilliseconds(this))) {
                coolDown.add(suggestion);
            }
        }
        return coolDown;
    }
}
