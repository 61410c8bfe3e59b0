/*
 * Drives PollService's decision whether a poll is due by setting each of its inputs directly.
 * These are the agreed terms version, foreground or background state via AppStateObserver, the
 * stored time and place of the last poll, the device's last location, APP_ACTIVE_TIME and the hour
 * via Polls.hour. Each assertion calls Polls.poll with a reason and checks whether a poll ran. The
 * default time zone is saved and restored around each test.
 */
package nz.co.zenteto.poll;

import static nz.co.zenteto.poll.Polls.app;
import static nz.co.zenteto.poll.Polls.poll;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.alarm.GeozoneAlarmManager;
import nz.co.zenteto.alarm.UserEventAlarmReceiver;
import nz.co.zenteto.app.AppStateObserver;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.SharedPreferencesHelper;

/**
 * PollService's decision whether a poll is due: manual and push polls always run; other reasons
 * only after the terms are agreed, by app state, time since the last poll, distance moved and
 * hour of day.
 */
@RunWith(RobolectricTestRunner.class)
public class PollServiceDecisionTest {

    /**
     * Durations are in milliseconds, to match System.currentTimeMillis in lastPoll and lastActive.
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private TimeZone zone;

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        Polls.install();
        // The last poll place and the device location start equal, so the distance moved is zero
        // until a test moves the device.
        AppSettings.setLastPollLocation(app(), Polls.location(-43.53, 172.63));
        AppDriver.setLastLocation(-43.53, 172.63);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static void agreeTerms() {
        // Agreeing means storing the current termsVersionNumber resource.
        AppSettings.setTermsVersionNumberAgreedTo(app(), app().getResources().getInteger(R.integer.termsVersionNumber));
    }

    private static void lastPoll(long ago) {
        // Stores a last poll time that lies `ago` milliseconds before now.
        AppSettings.setLastPollTime(app(), System.currentTimeMillis() - ago);
    }

    private static void lastActive(long ago) {
        // Writes APP_ACTIVE_TIME directly to mark how long the app has been unused.
        SharedPreferencesHelper.storeSetting(app(), "APP_ACTIVE_TIME", System.currentTimeMillis() - ago);
    }

    @Test
    public void manualAndPushPollAtOnceOtherReasonsOnlyAfterTheTerms() throws Exception {
        assertTrue(poll(PollService.REASON_MANUAL));
        assertTrue(poll(PollService.REASON_PUSH_NOTIFICATION));

        new AppStateObserver(app()).onAppForegrounded();
        lastPoll(DAY);
        // A day has passed in the foreground, yet the ALARM poll is refused because the terms are
        // not agreed.
        assertFalse(poll(PollService.REASON_ALARM));

        agreeTerms();
        assertTrue(poll(PollService.REASON_ALARM));
    }

    @Test
    public void inTheForegroundAPollIsDueAfterFiveMinutesAtAnyHour() throws Exception {
        Polls.hour(3);
        agreeTerms();
        new AppStateObserver(app()).onAppForegrounded();

        lastPoll(4 * MINUTE);
        // At 3 a.m. in the foreground, 4 minutes is too soon and 6 minutes is enough, even at
        // night.
        assertFalse(poll(PollService.REASON_ALARM));
        lastPoll(6 * MINUTE);
        assertTrue(poll(PollService.REASON_ALARM));
    }

    @Test
    public void inTheBackgroundByDayAPollIsDueAfterAMoveOrEnoughTime() throws Exception {
        Polls.hour(12);
        agreeTerms();
        new AppStateObserver(app()).onAppBackgrounded();

        lastPoll(10 * MINUTE);
        // By day in the background, 10 minutes with no move is not due, while 26 minutes is.
        assertFalse(poll(PollService.REASON_LOCATION_CHANGE));
        lastPoll(26 * MINUTE);
        assertTrue(poll(PollService.REASON_ALARM));

        // 30 km north of the place of the last poll
        lastPoll(10 * MINUTE);
        // Moving from -43.53 to -43.26 is 0.27 degrees of latitude, about 30 km, which makes a
        // poll due after only 10 minutes.
        AppDriver.setLastLocation(-43.26, 172.63);
        assertTrue(poll(PollService.REASON_ALARM));

        // not used for three days: every 4 hours only
        lastActive(3 * DAY);
        lastPoll(HOUR);
        // After three days unused, 1 hour is refused and 5 hours is allowed.
        assertFalse(poll(PollService.REASON_ALARM));
        lastPoll(5 * HOUR);
        assertTrue(poll(PollService.REASON_ALARM));
    }

    @Test
    public void inTheBackgroundAtNightNoPollAndLongDisuseStopsTheMidnightAlarm() throws Exception {
        Polls.hour(3);
        agreeTerms();
        new AppStateObserver(app()).onAppBackgrounded();
        // The midnight alarm is scheduled first, so the test can see whether disuse removes it.
        GeozoneAlarmManager.scheduleMidnightAlarm(app());

        lastPoll(DAY);
        AppDriver.setLastLocation(-43.26, 172.63);
        // At 3 a.m. in the background, neither a day's wait nor a 30 km move gives a poll, and the
        // UserEventAlarmReceiver alarm stays scheduled.
        assertFalse(poll(PollService.REASON_ALARM));
        assertTrue(scheduled(UserEventAlarmReceiver.class));

        lastActive(11 * DAY);
        // After 11 days unused, the refused poll also cancels that alarm.
        assertFalse(poll(PollService.REASON_ALARM));
        assertFalse(scheduled(UserEventAlarmReceiver.class));
    }

    static boolean scheduled(Class<?> receiver) {
        // Searches Robolectric's record of scheduled alarms for one whose PendingIntent targets
        // the given receiver by class name.
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }
}
