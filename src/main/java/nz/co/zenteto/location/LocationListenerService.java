/*
 * Tracks the device through the platform LocationManager inside a sticky started service,
 * switching between three power profiles as the app's visibility and charging state change.
 * onCreate obtains the LocationManager, registers one receiver for the app-visibility broadcast
 * and one for power connect and disconnect, and then starts low-power updates. The visibility
 * receiver picks HIGH in the foreground and LOW in the background. Plugging in switches to
 * UNLIMITED, and unplugging returns to the profile for the current app state. Each accurate enough
 * fix is saved, recorded as a tracked move when far enough from the last one, and passed to
 * PollService.
 */
package nz.co.zenteto.location;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import nz.co.zenteto.app.AppStateObserver;
import nz.co.zenteto.poll.PollService;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.DistanceUtil;
import nz.co.zenteto.util.EventTracker;
import nz.co.zenteto.util.LocationException;
import nz.co.zenteto.util.TimeUtil;

public class LocationListenerService extends Service {

    public static final String TAG = "LocationListenerService";

    // Constants for location update parameters
    public static long HIGH_POWER_LOCATION_UPDATE_MIN_TIME = TimeUtil.milliseconds(5.0F, TimeUtil.TimeUnit.MINUTES);
    public static float HIGH_POWER_LOCATION_UPDATE_MIN_DISTANCE = DistanceUtil.meters(50, DistanceUtil.DistanceUnit.METERS);

    /**
     * These time and distance values go straight into LocationManager.requestLocationUpdates; the
     * Criteria built below only choose the provider.
     */
    public static long LOW_POWER_LOCATION_UPDATE_MIN_TIME = TimeUtil.milliseconds(20.0F, TimeUtil.TimeUnit.MINUTES);
    public static float LOW_POWER_LOCATION_UPDATE_MIN_DISTANCE = DistanceUtil.meters(1, DistanceUtil.DistanceUnit.KILOMETERS);

    public static long UNLIMITED_CONNECTED_LOCATION_UPDATE_MIN_TIME = TimeUtil.milliseconds(1.0F, TimeUtil.TimeUnit.MINUTES);
    public static float UNLIMITED_CONNECTED_LOCATION_UPDATE_MIN_DISTANCE = DistanceUtil.meters(10, DistanceUtil.DistanceUnit.METERS);

    // Constants for Location Tracking
    private static float LOCATION_TRACKING_MINIMUM_DISTANCE = DistanceUtil.meters(10, DistanceUtil.DistanceUnit.METERS);

    // Constants for Location Accuracy
    private static float LOCATION_MAXIMUM_ACCURACY = DistanceUtil.meters(100, DistanceUtil.DistanceUnit.METERS);

    private enum PowerLevel {
        LOW,
        HIGH,
        UNLIMITED
    }

    /**
     * Interface to the Location Provider
     */
    private LocationManager mgr;

    /**
     * Every request and removal in this service uses this one listener, and removeUpdates matches
     * on the instance.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, String.valueOf(extras));
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            // Runs on every fix; once shut down is triggered, this fix is dropped.
            if (checkIfShutdownRequired())
                return;
            // The accuracy must be strictly positive and under the limit. With a 100 m limit, an
            // accuracy of 0 or 100 is dropped and 99.5 is kept. A rejected fix is not stored at
            // all.
            boolean isLocationUseful = location.getAccuracy() > 0 && location.getAccuracy() < LOCATION_MAXIMUM_ACCURACY;
            if (isLocationUseful) {
                AppSettings.setLastFetchedLocation(getApplicationContext(), location);
                trackLocationChange(location);
                // The fix travels with the poll request in CURRENT_LOCATION, and POLL_REASON marks
                // it as a location-change poll.
                Intent intent = new Intent(LocationListenerService.this, PollService.class);
                intent.putExtra("CURRENT_LOCATION", location);
                intent.putExtra("POLL_REASON", "LOCATION_CHANGE");
                PollService.enqueueWork(LocationListenerService.this, intent);
            }
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is driven only by start commands
        // and the broadcasts it registers.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // mgr must be set before the receivers are registered and before the first request below,
        // because all of them use it.
        mgr = (LocationManager) getSystemService(LOCATION_SERVICE);
        registerReceiver(appStateReceiver, new IntentFilter("APP_VISIBILITY_STATE_CHANGED"));
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(powerConnectionReceiver, filter);
        // Starts on the low profile whatever the app's current state. HIGH or UNLIMITED only
        // follow once a visibility or power broadcast arrives.
        requestLocationUpdates(PowerLevel.LOW);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // This runs on every start, including a sticky restart. If the threshold has passed,
        // stopSelf ends the service and onDestroy removes the listener.
        checkIfShutdownRequired();
        // START_STICKY asks the system to recreate the service after it is killed. Recreation runs
        // onCreate again, which re-registers the receivers and restarts LOW updates.
        return START_STICKY;
    }

    /**
     * Switches off poll alarms and stops the service if the application has been inactive
     * for the specified timeframe.
     * <p>
     * See {@link AppStateObserver#APP_NOT_USED_THRESHOLD} to change
     * the threshold value. Returns whether it did.
     */
    private boolean checkIfShutdownRequired() {
        long appLastActiveTime = AppStateObserver.getAppLastActiveTime(this);
        // The comparison is strict here as well, so being exactly at the threshold does not
        // trigger shutdown. Location updates are not removed here; onDestroy removes them once
        // stopSelf ends the service.
        boolean appNotUsedThresholdReached = (System.currentTimeMillis() - appLastActiveTime) > AppStateObserver.APP_NOT_USED_THRESHOLD;
        if (appNotUsedThresholdReached) {
            PollService.cancelAlarm(this);
            stopSelf();
        }
        return appNotUsedThresholdReached;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(appStateReceiver);
            unregisterReceiver(powerConnectionReceiver);
        } catch (IllegalArgumentException e) {
            // Do nothing. The BroadcastReceiver has probably never been registered.
        }
        // Kept outside the try so the listener is removed even when an unregister call throws.
        mgr.removeUpdates(locationListener);
    }

    private void requestLocationUpdates(PowerLevel powerLevel) {
        // With enabledOnly set to true, only a currently enabled provider is chosen. If none is
        // enabled, nothing is requested and the service keeps running without updates.
        String bestProvider = mgr.getBestProvider(buildLocationRequestCriteria(powerLevel), true);
        if (bestProvider != null && !bestProvider.isEmpty()) {
            switch (powerLevel) {
                case HIGH:
                    mgr.requestLocationUpdates(bestProvider, HIGH_POWER_LOCATION_UPDATE_MIN_TIME,
                            HIGH_POWER_LOCATION_UPDATE_MIN_DISTANCE, locationListener);
                    break;
                case LOW:
                    mgr.requestLocationUpdates(bestProvider, LOW_POWER_LOCATION_UPDATE_MIN_TIME,
                            LOW_POWER_LOCATION_UPDATE_MIN_DISTANCE, locationListener);
                    break;
                case UNLIMITED:
                    mgr.requestLocationUpdates(bestProvider, UNLIMITED_CONNECTED_LOCATION_UPDATE_MIN_TIME,
                            UNLIMITED_CONNECTED_LOCATION_UPDATE_MIN_DISTANCE, locationListener);
                    break;
                default:
                    mgr.requestLocationUpdates(bestProvider, LOW_POWER_LOCATION_UPDATE_MIN_TIME,
                            LOW_POWER_LOCATION_UPDATE_MIN_DISTANCE, locationListener);
            }
        }
    }

    /**
     * HIGH and UNLIMITED give identical criteria and differ only in the time and distance passed
     * to requestLocationUpdates. The default branch repeats LOW.
     */
    private Criteria buildLocationRequestCriteria(PowerLevel powerLevel) {
        Criteria criteria = new Criteria();
        switch (powerLevel) {
            case HIGH:
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setPowerRequirement(Criteria.POWER_HIGH);
                break;
            case LOW:
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                break;
            case UNLIMITED:
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setPowerRequirement(Criteria.POWER_HIGH);
                break;
            default:
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
        }
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        return criteria;
    }

    /**
     * When reading the last tracked location throws LocationException, the catch records and
     * stores the fix. The distance then stays 0, so the check below does not record it again.
     * Otherwise a move just over the threshold is recorded, and a move exactly at it is not,
     * because the comparison is strict.
     */
    private void trackLocationChange(Location location) {
        float distanceFromLastFix = 0.0f;
        try {
            Location lastTrackedLocation = AppSettings.getLastTrackedLocation(this);
            distanceFromLastFix = location.distanceTo(lastTrackedLocation);
        } catch (LocationException e) {
            EventTracker.trackLocationEvent(this, "location_change", location);
            AppSettings.setLastTrackedLocation(this, location);
        }
        if (distanceFromLastFix > LOCATION_TRACKING_MINIMUM_DISTANCE) {
            EventTracker.trackLocationEvent(this, "location_change", location);
            AppSettings.setLastTrackedLocation(this, location);
        }
    }

    BroadcastReceiver appStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without STATE is ignored, and the current profile stays in place.
            if (intent.hasExtra("STATE")) {
                int state = intent.getIntExtra("STATE", 0);
                requestLocationUpdatesForAppState(state);
            }
        }
    };

    BroadcastReceiver powerConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
               requestLocationUpdates(PowerLevel.UNLIMITED);
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                // On unplugging, the current state from AppStateObserver decides between HIGH and
                // LOW.
                requestLocationUpdatesForAppState(AppStateObserver.getAppState(context));
            }
        }
    };

    // state 0 = background, 1 = foreground
    private void requestLocationUpdatesForAppState(int state) {
        // The listener is removed before the new request, so only the new profile's provider, time
        // and distance apply. Any state other than background or foreground leaves updates as they
        // are.
        if (state == AppStateObserver.STATE_BACKGROUND) {
            mgr.removeUpdates(locationListener);
            requestLocationUpdates(PowerLevel.LOW);
        } else if (state == AppStateObserver.STATE_FOREGROUND) {
            mgr.removeUpdates(locationListener);
            requestLocationUpdates(PowerLevel.HIGH);
        }
    }

}
