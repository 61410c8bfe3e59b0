/*
 * Background worker that decides whether to poll the server and, when it does, runs PollJob until
 * the server stops asking for more. Work arrives as Intents carrying an optional location and a
 * reason. Push-notification and manual reasons poll at once. Other reasons poll only after the
 * terms are agreed to and a foreground, distance or elapsed-time rule is met. A successful poll
 * records its time, its location and a last-updated status, which feed these rules next time and
 * isPollOutOfDate. Static helpers set and cancel the repeating alarm that broadcasts to
 * PollWakefulReceiver, which enqueues work here.
 */
package nz.co.zenteto.poll;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import java.util.Calendar;
import java.util.Date;

import nz.co.zenteto.GeoZoneApplication;
import nz.co.zenteto.alarm.GeozoneAlarmManager;
import nz.co.zenteto.app.AppStateObserver;
import nz.co.zenteto.db.Status;
import nz.co.zenteto.db.StatusDAO;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.DistanceUtil;
import nz.co.zenteto.util.EventTracker;
import nz.co.zenteto.util.LocationException;
import nz.co.zenteto.util.SharedConstants;
import nz.co.zenteto.util.TimeUtil;

public class PollService extends JobIntentService{

    public static final String ACTION_POLL = "ACTION_POLL";
    public static final int POLL_REQUEST_CODE = 999;

    public static final String EXTRA_CURRENT_LOCATION = "CURRENT_LOCATION";
    public static final String REASON_ALARM = "ALARM";
    public static final String REASON_MANUAL = "MANUAL";
    public static final String REASON_PUSH_NOTIFICATION = "PUSH_NOTIFICATION";
    public static final String REASON_NETWORK_AVAILABLE = "NETWORK_AVAILABLE";
    public static final String REASON_LOCATION_CHANGE = "LOCATION_CHANGE";
    public static final String EXTRA_POLL_REASON = "POLL_REASON";
    public static final String TAG = "PollService";

    /**
     * The distance threshold is 20 kilometres in meters. The time values are milliseconds,
     * compared against the difference between currentTime and the stored times.
     */
    public static final int MAX_DISTANCE_THRESHOLD = DistanceUtil.meters(20, DistanceUtil.DistanceUnit.KILOMETERS);
    public static final long LOW_USAGE_THRESHOLD = TimeUtil.milliseconds(2.0f, TimeUtil.TimeUnit.DAYS);
    public static final long LOW_USAGE_POLL_PERIOD = TimeUtil.milliseconds(4.0f, TimeUtil.TimeUnit.HOURS);
    public static final long BACKGROUND_USAGE_POLL_PERIOD = TimeUtil.milliseconds(30.0f, TimeUtil.TimeUnit.MINUTES);
    public static final long FOREGROUND_USAGE_POLL_PERIOD = TimeUtil.milliseconds(5.0f, TimeUtil.TimeUnit.MINUTES);
    /**
     * isDayTime compares strictly, so only hours 8 to 21 count as daytime; at 07:30 the hour is 7,
     * which is not greater than 7.
     */
    public static final int DAY_WINDOW_START_HOUR = 7;
    public static final int DAY_WINDOW_END_HOUR = 22;

    /**
     * These fields are set at the start of each onHandleWork call and read later by handleResult
     * within that same call.
     */
    @Nullable
    private Location currentLocation;

    private Intent intent;

    private long currentTime;


    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        // 3000 is the job id under which all of this service's work is enqueued.
        enqueueWork(context, PollService.class, 3000, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            this.intent = intent;
            // Captured once before polling and saved as the last poll time on success, so time
            // spent polling is not added to it.
            currentTime = System.currentTimeMillis();

            //Set 'currentLocation' by intent or by reading DB.
            if (this.intent.hasExtra(EXTRA_CURRENT_LOCATION) && this.intent.getParcelableExtra(EXTRA_CURRENT_LOCATION) != null) {
                currentLocation = this.intent.getParcelableExtra(EXTRA_CURRENT_LOCATION);
            } else {
                try {
                    currentLocation = AppSettings.getLastFetchedLocation(this);
                } catch (LocationException ignored) { }

            }

            if (currentLocation == null) {
                Log.w(TAG, "Current Location is NULL. Poll will take place with a NULL location");
            }

            //Poll immediately for push notifications and manual event.
            if (this.intent.hasExtra(EXTRA_POLL_REASON) && (REASON_PUSH_NOTIFICATION.equals(this.intent.getStringExtra(EXTRA_POLL_REASON)) ||
                    REASON_MANUAL.equals(this.intent.getStringExtra(EXTRA_POLL_REASON)))) {
                executePoll();
                return;
            }

            long lastPollTime = AppSettings.getLastPollTime(this);
            Location lastPollLocation;

            // With no stored poll location, the distance rule compares against
            // SharedConstants.DEFAULT_LOCATION.
            try {
                lastPollLocation = AppSettings.getLastPollLocation(this);
            } catch (LocationException ignored) {
                /* Fall back to the default location */
                lastPollLocation = SharedConstants.DEFAULT_LOCATION;
            }

            long appLastActiveTime = AppStateObserver.getAppLastActiveTime(this);
            int appState = AppStateObserver.getAppState(this);

            if (AppSettings.isTermsAgreedTo(this)) {

                //if app in active state -> short poll
                if (appState == AppStateObserver.STATE_FOREGROUND && currentTime - lastPollTime > FOREGROUND_USAGE_POLL_PERIOD) {
                    executePoll();
                    return;
                }

                //only poll in the background during daytime hours
                if (isDayTime()) {
                    //distance from last pull
                    if (currentLocation != null && currentLocation.distanceTo(lastPollLocation) > MAX_DISTANCE_THRESHOLD) {
                        executePoll();
                        return;
                    }

                    /**
                     * App not used for a while:
                     * Poll occasionally to
                     * Keep the library up to date
                     */
                    if (currentTime - appLastActiveTime > LOW_USAGE_THRESHOLD) {
                        if (currentTime - lastPollTime > LOW_USAGE_POLL_PERIOD) {
                            executePoll();
                            return;
                        }
                    } else {
                        if (currentTime - lastPollTime >= BACKGROUND_USAGE_POLL_PERIOD - TimeUtil.milliseconds(5.0f, TimeUtil.TimeUnit.MINUTES)) {
                            executePoll();
                            return;
                        }
                    }
                }

                /* Stop the poll alarm after 10 days without app usage */
                if (currentTime - appLastActiveTime >= AppStateObserver.APP_NOT_USED_THRESHOLD) {
                    GeozoneAlarmManager.cancelAlarm(this);
                }
            }
        }catch (Exception ignore){
            ignore.printStackTrace();
        }
    }

    /**
     * Returns false when no poll has ever been recorded (a last poll time of 0). Otherwise it
     * returns true when the status was last updated more than 14 days ago; updateDBStatus sets
     * that date after each successful poll.
     */
    public static boolean isPollOutOfDate(Context context) {
        long lastPollTime = AppSettings.getLastPollTime(context);

        if (lastPollTime == 0) {
            return false;
        }

        StatusDAO statusDAO = new StatusDAO(context);
        Status status = statusDAO.getStatus();

        long outOfDateThreshold = TimeUtil.milliseconds(14f, TimeUtil.TimeUnit.DAYS);

        return System.currentTimeMillis() - status.getLastUpdated().getTime() > outOfDateThreshold;
    }

    /**
     * Runs the location check first, then keeps building a fresh PollJob while the result is
     * RESULT_REPEAT. Only the final result reaches handleResult.
     */
    private void executePoll() {
        pollLocationEvent();
        int poll_result = PollJob.RESULT_REPEAT;
        while (poll_result == PollJob.RESULT_REPEAT) {
            PollJob job = new PollJob(this);
            poll_result = job.execute();
        }
        handleResult(poll_result);
    }

    private void pollLocationEvent() {
        try {
            // This is just a pre-poll check to check if the phone has made a significant location change. It the location has changed, we will send this as a user event.
            Location cur_location = AppSettings.getLastFetchedLocation(this);
            Location lastTrackedLocation = AppSettings.getLastTrackedLocation(this);
            // A location_change event is tracked when the last fetched location is more than 20
            // meters from the last tracked one; missing locations are silently ignored.
            if (cur_location.distanceTo(lastTrackedLocation) > DistanceUtil.meters(20, DistanceUtil.DistanceUnit.METERS)) {
                EventTracker.trackLocationEvent(this, "location_change", cur_location);
            }

        } catch (LocationException e) {
        }
    }

    private boolean isDayTime() {
        Calendar now = Calendar.getInstance();
        if (now.get(Calendar.HOUR_OF_DAY) > DAY_WINDOW_START_HOUR &&
                now.get(Calendar.HOUR_OF_DAY) < DAY_WINDOW_END_HOUR) {
            return true;
        }
        return false;
    }

    public static void cancelAlarm(Context context) {
        AlarmManager amgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels the alarm by passing an equal PendingIntent: the same receiver, action and
        // request code.
        amgr.cancel(createAlarmPendingIntent());
    }

    private static PendingIntent createAlarmPendingIntent() {
        Intent intent = new Intent(GeoZoneApplication.getAppContext(), PollWakefulReceiver.class);
        intent.setAction(ACTION_POLL);
        intent.putExtra(EXTRA_POLL_REASON, REASON_ALARM);
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and replaces its extras.
        return PendingIntent.getBroadcast(GeoZoneApplication.getAppContext(), POLL_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The first alarm is due after half the period, then it repeats every period. For example, f
     * of 30 minutes gives a first alarm about 15 minutes out, then every 30 minutes, all inexact.
     * The log truncates the period to whole minutes.
     */
    public static void setAlarmFreq(long f) {
        Log.d(TAG, "Poll alarm frequency set to: " + f / 1000 / 60 + "mins");
        AlarmManager amgr = (AlarmManager) GeoZoneApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        amgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, now + (f / 2), f, createAlarmPendingIntent());
    }

    /**
     * On failure, the last poll time and location stay unchanged, so the timing and distance rules
     * keep seeing the older poll.
     */
    private void handleResult(int pollResult) {
        if (pollResult == PollJob.RESULT_SUCCESS) {
            updateDBStatus();
            AppSettings.setLastPollTime(this, currentTime);
            if (currentLocation != null) {
                AppSettings.setLastPollLocation(this, currentLocation);
            }
        } else {
            Log.w(TAG, "Poll failed for some reason but that is probably ok");
        }
    }

    /**
     * Stamps the status with the current date; isPollOutOfDate reads this value.
     */
    private void updateDBStatus() {
        StatusDAO statusDAO = new StatusDAO(GeoZoneApplication.getAppContext());
        Status status = statusDAO.getStatus();
        status.setLastUpdated(new Date());
        statusDAO.update(status);
    }
}
