/*
 * Checks the app's background wiring as Android would start it. Visibility changes set the poll
 * alarm's interval and queue location work carrying the new state, and location work after long
 * disuse removes the poll alarm. Firing the poll alarm queues a poll with its reason, the
 * end-of-day alarm records an event, and the boot and package-replaced broadcasts queue a database
 * update only once a user is registered. The helpers read the schedule from the alarm manager's
 * shadow and the queued work from QueuedWork, which the Process rule empties before each test.
 */
package nz.co.zenteto.background;

import static nz.co.zenteto.background.BackgroundDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.SplashActivity;
import nz.co.zenteto.alarm.UserEventAlarmReceiver;
import nz.co.zenteto.app.AppStateObserver;
import nz.co.zenteto.db.update.DatabaseUpdater;
import nz.co.zenteto.location.FusedLocationProvider;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.poll.PollService;
import nz.co.zenteto.poll.PollWakefulReceiver;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.SharedPreferencesHelper;

/**
 * App visibility (process lifecycle -> AppStateObserver -> AppStateReceiver), the poll alarm, the
 * daily alarm and the upgrade/boot receiver, each started as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundDriver.QueuedWork.class)
public class AppStateAndAlarmsTest {

    /**
     * Milliseconds: MINUTE is 60,000 and DAY is 86,400,000.
     */
    private static final long MINUTE = 60 * 1000L, DAY = 24 * 60 * MINUTE;

    /**
     * before clears the kept work, and after starts a new process so static state does not carry
     * into the next test.
     */
    @Rule
    public final BackgroundDriver.Process process = new BackgroundDriver.Process();

    @Test
    public void foregroundAndBackgroundSetThePollRateAndLocationModeAndLongDisuseStopsThem() throws Exception {
        // Installed and agreed before; the process starts with its lifecycle initializer.
        AppDriver.handleWork(DatabaseUpdater.class, new Intent());
        // Terms and walkthrough are stored as agreed, so the splash screen goes straight on to the
        // main screen.
        AppDriver.agreeTermsAndWalkthrough();
        // The process lifecycle outlives a test, so only the last observer added, this test's
        // application's, is left to react to visibility changes.
        BackgroundDriver.onlyThisProcessObservesItsLifecycle();
        // Installs the androidx-startup provider as the process would on launch, which runs the
        // lifecycle initializer.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "nz.co.zenteto.androidx-startup");
        // Work queued during setup is dropped, so locationWork sees only what the visibility
        // changes queue.
        BackgroundDriver.QueuedWork.WORK.clear();

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, AppDriver.launchIntent()).setup();
        AppDriver.idle();
        ActivityController<BottomNavigationActivity> main = Robolectric.buildActivity(BottomNavigationActivity.class, AppDriver.next()).setup();
        // The splash screen is torn down while the main screen stays resumed, so the process stays
        // in the foreground.
        splash.pause().stop().destroy();
        AppDriver.idle();

        assertEquals(AppStateObserver.STATE_FOREGROUND, AppStateObserver.getAppState(app()));
        assertEquals(Long.valueOf(PollService.FOREGROUND_USAGE_POLL_PERIOD), pollAlarm());
        // The -1 default makes a missing STATE extra fail the comparison.
        assertEquals(AppStateObserver.STATE_FOREGROUND, locationWork().getIntExtra("STATE", -1));

        main.pause().stop();
        // ProcessLifecycleOwner reports the stop only after a short delay, so the main looper is
        // run one second ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(AppStateObserver.STATE_BACKGROUND, AppStateObserver.getAppState(app()));
        // Going to the background stamps the last active time, here within a minute of now.
        assertTrue(System.currentTimeMillis() - AppStateObserver.getAppLastActiveTime(app()) < MINUTE);
        assertEquals(Long.valueOf(PollService.BACKGROUND_USAGE_POLL_PERIOD), pollAlarm());
        Intent background = locationWork();
        assertEquals(AppStateObserver.STATE_BACKGROUND, background.getIntExtra("STATE", -1));

        // Location work after ten days without use stops the poll alarm.
        AppDriver.handleWork(FusedLocationProvider.class, background);
        // While use is recent, the location work leaves the background poll interval in place.
        assertEquals(Long.valueOf(PollService.BACKGROUND_USAGE_POLL_PERIOD), pollAlarm());
        // Eleven days back, which is 950,400,000 ms and past the ten-day limit.
        SharedPreferencesHelper.storeSetting(app(), "APP_ACTIVE_TIME", System.currentTimeMillis() - 11 * DAY);
        AppDriver.handleWork(FusedLocationProvider.class, background);
        // pollAlarm returns null because no alarm for PollWakefulReceiver is scheduled any more.
        assertNull(pollAlarm());
        main.destroy();
    }

    @Test
    public void thePollAlarmHandsItsReasonOnToThePoll() throws Exception {
        BackgroundDriver.start();
        // Foregrounding schedules the poll alarm that is fired next.
        new AppStateObserver(app()).onAppForegrounded();
        AppDriver.idle();

        // Sending the alarm's PendingIntent delivers the broadcast as the alarm manager would.
        alarm(PollWakefulReceiver.class).operation.send();
        AppDriver.idle();

        // queued also takes the intents off the list, so later lookups see only newer work.
        List<Intent> work = BackgroundDriver.queued(PollService.class);
        assertEquals(1, work.size());
        assertEquals(PollService.REASON_ALARM, work.get(0).getStringExtra(PollService.EXTRA_POLL_REASON));
        // In the foreground with no poll yet, the alarm's poll is due.
        assertEquals(0, AppSettings.getLastPollTime(app()));
        AppDriver.handleWork(PollService.class, work.get(0));
        assertTrue(AppSettings.getLastPollTime(app()) > 0);

        // A broadcast without a reason: its poll is decided as the alarm's.
        AppSettings.setLastPollTime(app(), 0);
        app().sendBroadcast(new Intent(app(), PollWakefulReceiver.class));
        AppDriver.idle();
        // The first item was already taken at the queued call above, so get(0) is the broadcast's
        // own work.
        AppDriver.handleWork(PollService.class, BackgroundDriver.queued(PollService.class).get(0));
        assertTrue(AppSettings.getLastPollTime(app()) > 0);
    }

    @Test
    public void theMidnightAlarmRecordsItsEvent() throws Exception {
        BackgroundDriver.start();
        ShadowAlarmManager.ScheduledAlarm midnight = alarm(UserEventAlarmReceiver.class);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(midnight.triggerAtTime);
        // The alarm's local time of day must be 23:59:59, which is 86,399 seconds after midnight.
        assertEquals(23 * 3600 + 59 * 60 + 59, at.get(Calendar.HOUR_OF_DAY) * 3600 + at.get(Calendar.MINUTE) * 60 + at.get(Calendar.SECOND));
        assertEquals(AlarmManager.INTERVAL_DAY, midnight.interval);

        midnight.operation.send();
        AppDriver.idle();

        // The alarm records its event for the next poll, which is where events reads it.
        assertTrue(BackgroundDriver.events().contains("midnight_location"));
    }

    @Test
    public void anUpgradeReplacesTheDatabaseOfARegisteredUserOnly() throws Exception {
        int dbVersion = app().getResources().getInteger(R.integer.dbVersion);
        AppDriver.handleWork(DatabaseUpdater.class, new Intent());
        // The database is installed at the current version and then marked one version behind, so
        // an upgrade is due.
        AppSettings.setCurrentDBVersion(app(), dbVersion - 1);

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppDriver.idle();
        // Without a user id, the boot broadcast queues no updater work.
        assertEquals(0, BackgroundDriver.run(DatabaseUpdater.class));

        AppSettings.setUserId(app(), 1001);
        // A user id and a session key together make the user registered.
        AppSettings.setSessionKey(app(), "key");
        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        AppDriver.idle();
        // The package-replaced broadcast now queues exactly one update, which run carries out.
        assertEquals(1, BackgroundDriver.run(DatabaseUpdater.class));
        assertEquals(dbVersion, AppSettings.getCurrentDBVersion(app()));
        assertFalse(DatabaseUpdater.needsUpgrade(app()));
    }

    /**
     * Matches each scheduled alarm by the class name of its saved intent's component, and returns
     * the first match or null.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    private static Long pollAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(PollWakefulReceiver.class);
        // The repeat interval of the poll alarm, or null when it is not scheduled.
        return alarm == null ? null : alarm.interval;
    }

    /** The last location work queued. */
    private static Intent locationWork() {
        List<Intent> work = BackgroundDriver.queued(FusedLocationProvider.class);
        // If no location work has been queued, get throws IndexOutOfBoundsException.
        return work.get(work.size() - 1);
    }
}
