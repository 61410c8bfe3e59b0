/*
 * Requests location updates from the Google Play services fused provider and has them delivered as
 * broadcasts to LocationUpdatesBroadcastReceiver through one PendingIntent. Each enqueued work
 * item first checks whether the app has gone unused past AppStateObserver.APP_NOT_USED_THRESHOLD.
 * If it has, the work cancels the poll alarm and removes updates. Otherwise the STATE extra picks
 * a power profile, which buildLocationRequestCriteria turns into a LocationRequest for
 * checkSettingsAndRequestLocationUpdates to register. The PendingIntent is rebuilt the same way
 * each time, so a new request replaces the previous one and stopLocationUpdates can remove it from
 * any Context.
 */
package nz.co.zenteto.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;

import nz.co.zenteto.app.AppStateObserver;
import nz.co.zenteto.poll.PollService;
import nz.co.zenteto.util.DistanceUtil;
import nz.co.zenteto.util.TimeUtil;

/**
 * An {@link JobIntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FusedLocationProvider extends JobIntentService {

    public static final String TAG = "FusedLocationProvider";

    // Constants for location update parameters
    public static long HIGH_POWER_LOCATION_UPDATE_MIN_TIME = TimeUtil.milliseconds(5.0F, TimeUtil.TimeUnit.MINUTES);
    /**
     * The fastest interval caps how often fixes may be handed over, even when other apps get them
     * sooner than the interval. Every time value here goes to LocationRequest setters that take
     * milliseconds.
     */
    public static long HIGH_POWER_LOCATION_UPDATE_FASTEST_TIME = TimeUtil.milliseconds(1.0F, TimeUtil.TimeUnit.MINUTES);
    /**
     * Updates are held back until the device has moved at least this far from the last delivered
     * fix.
     */
    public static float HIGH_POWER_LOCATION_UPDATE_MIN_DISTANCE = DistanceUtil.meters(50, DistanceUtil.DistanceUnit.METERS);

    public static long LOW_POWER_LOCATION_UPDATE_MIN_TIME = TimeUtil.milliseconds(30.0F, TimeUtil.TimeUnit.MINUTES);
    public static long LOW_POWER_LOCATION_UPDATE_FASTEST_TIME = TimeUtil.milliseconds(10.0F, TimeUtil.TimeUnit.MINUTES);
    public static float LOW_POWER_LOCATION_UPDATE_MIN_DISTANCE = DistanceUtil.meters(200, DistanceUtil.DistanceUnit.METERS);

    /**
     * The unlimited profile has no fastest-time constant, and buildLocationRequestCriteria leaves
     * the fastest interval unset for it.
     */
    public static long UNLIMITED_CONNECTED_LOCATION_UPDATE_MIN_TIME = TimeUtil.milliseconds(1.0F, TimeUtil.TimeUnit.MINUTES);

    public static float UNLIMITED_CONNECTED_LOCATION_UPDATE_MIN_DISTANCE = DistanceUtil.meters(10, DistanceUtil.DistanceUnit.METERS);

    // Constants for Location Tracking
    public static float LOCATION_TRACKING_MINIMUM_DISTANCE = DistanceUtil.meters(10, DistanceUtil.DistanceUnit.METERS);

    // Constants for Location Accuracy
    public static float LOCATION_MAXIMUM_ACCURACY = DistanceUtil.meters(100, DistanceUtil.DistanceUnit.METERS);

    /**
     * Selects one of the request profiles built in buildLocationRequestCriteria; onHandleWork only
     * picks LOW or HIGH.
     */
    private enum PowerLevel {
        LOW,
        HIGH,
        UNLIMITED
    }

    /**
     * Interface to the Fused Location Provider
     */
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Start the service if not already running and enqueue the work
     *
     * @param context The application context.
     * @param work    The Intent to enqueue.
     */
    public static void enqueueWork(Context context, Intent work) {
        // JobIntentService needs the same job ID for every enqueue to one service class, so
        // callers go through this method rather than choosing their own.
        enqueueWork(context, FusedLocationProvider.class, 1000, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Runs before any request so a long-unused app cancels polling and removes updates, and
        // requests none unless it is in the foreground again.
        if (checkIfShutdownRequired() && AppStateObserver.getAppState(this) != AppStateObserver.STATE_FOREGROUND)
            return;
        // This must be assigned before checkSettingsAndRequestLocationUpdates runs, because that
        // method uses the field. A fresh client is fetched for each work item.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        if (intent.hasExtra("STATE")) {
            // 0 = background, 1 = foreground
            int state = intent.getIntExtra("STATE", 0);
            Log.d(TAG, hashCode() + "with state: " + state);
            // A STATE value that is neither background nor foreground requests nothing, so any
            // earlier request stays in place.
            if (state == AppStateObserver.STATE_BACKGROUND) {
                checkSettingsAndRequestLocationUpdates(PowerLevel.LOW);
            } else if (state == AppStateObserver.STATE_FOREGROUND) {
                checkSettingsAndRequestLocationUpdates(PowerLevel.HIGH);
            }
        } else {
            checkSettingsAndRequestLocationUpdates(PowerLevel.LOW);
        }
    }

    @SuppressLint("MissingPermission")
    private void checkSettingsAndRequestLocationUpdates(PowerLevel powerLevel) {
        // The criteria are built twice, once for the settings check and once for the actual
        // request, so both describe the same profile.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(buildLocationRequestCriteria(powerLevel));
        LocationSettingsRequest mLocationSettingsRequest = builder.build();
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        // This only starts the check. The returned task is not awaited, so the request below goes
        // ahead at once.
        settingsClient.checkLocationSettings(mLocationSettingsRequest);
        // Registering with the same PendingIntent replaces the earlier request, so switching
        // between LOW and HIGH leaves one active request, not two.
        mFusedLocationClient.requestLocationUpdates(buildLocationRequestCriteria(powerLevel), getPendingIntent(this));
    }

    /**
     * Request code 0 with the same component and action yields an equal PendingIntent on every
     * call, and FLAG_UPDATE_CURRENT keeps the existing one. That equality lets stopLocationUpdates
     * remove the request made in onHandleWork.
     */
    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, LocationUpdatesBroadcastReceiver.class);
        intent.setAction(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Static so it can run without this service; removal matches on the PendingIntent, not on the
     * client instance.
     */
    public static void stopLocationUpdates(Context context) {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        fusedLocationClient.removeLocationUpdates(getPendingIntent(context));
    }

    /**
     * Switches off location and poll alarms if the application has been inactive
     * for the specified timeframe.
     * <p>
     * See {@link nz.co.zenteto.app.AppStateObserver#APP_NOT_USED_THRESHOLD} to change
     * the threshold value. Returns whether it did.
     */
    private boolean checkIfShutdownRequired() {
        long appLastActiveTime = AppStateObserver.getAppLastActiveTime(this);
        // The comparison is strict. With a threshold of T ms, an app last active exactly T ms ago
        // is left running, and one last active T+1 ms ago is shut down.
        boolean appNotUsedThresholdReached = (System.currentTimeMillis() - appLastActiveTime) > AppStateObserver.APP_NOT_USED_THRESHOLD;
        if (appNotUsedThresholdReached) {
            // Polling and fused updates are both switched off before stopSelf, so this path leaves
            // neither the alarm nor the location request registered.
            PollService.cancelAlarm(this);
            stopLocationUpdates(this);
            stopSelf();
        }
        return appNotUsedThresholdReached;
    }

    private LocationRequest buildLocationRequestCriteria(PowerLevel powerLevel) {
        LocationRequest mLocationRequest;
        mLocationRequest = LocationRequest.create();
        // HIGH and UNLIMITED use high-accuracy priority and LOW uses balanced power. UNLIMITED
        // sets no fastest interval, and the default branch repeats LOW.
        switch (powerLevel) {
            case HIGH:
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                mLocationRequest.setInterval(HIGH_POWER_LOCATION_UPDATE_MIN_TIME);
                mLocationRequest.setFastestInterval(HIGH_POWER_LOCATION_UPDATE_FASTEST_TIME);
                mLocationRequest.setSmallestDisplacement(HIGH_POWER_LOCATION_UPDATE_MIN_DISTANCE);
                break;
            case LOW:
                mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                mLocationRequest.setInterval(LOW_POWER_LOCATION_UPDATE_MIN_TIME);
                mLocationRequest.setFastestInterval(LOW_POWER_LOCATION_UPDATE_FASTEST_TIME);
                mLocationRequest.setSmallestDisplacement(LOW_POWER_LOCATION_UPDATE_MIN_DISTANCE);
                break;
            case UNLIMITED:
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                mLocationRequest.setInterval(UNLIMITED_CONNECTED_LOCATION_UPDATE_MIN_TIME);
                mLocationRequest.setSmallestDisplacement(UNLIMITED_CONNECTED_LOCATION_UPDATE_MIN_DISTANCE);
                break;
            default:
                mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                mLocationRequest.setInterval(LOW_POWER_LOCATION_UPDATE_MIN_TIME);
                mLocationRequest.setFastestInterval(LOW_POWER_LOCATION_UPDATE_FASTEST_TIME);
                mLocationRequest.setSmallestDisplacement(LOW_POWER_LOCATION_UPDATE_MIN_DISTANCE);
        }
        return mLocationRequest;
    }
}
