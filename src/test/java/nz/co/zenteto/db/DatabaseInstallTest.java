/*
 * Robolectric tests of replacing the bundled POI database, upgrading the user database and
 * starting background work afterwards. setUp starts the app once and adds a row that only the
 * local database has. It then stores a database version one above the resource value, so each test
 * begins with an upgrade pending. category999 reads that row back to tell whether the database was
 * replaced, and alarms maps the scheduled alarms by receiver class so the tests can see what
 * started.
 */
package nz.co.zenteto.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.SplashActivity;
import nz.co.zenteto.alarm.UserEventAlarmReceiver;
import nz.co.zenteto.db.update.DatabaseUpdater;
import nz.co.zenteto.deals.model.DealDAO;
import nz.co.zenteto.location.FusedLocationProvider;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.poll.PollService;
import nz.co.zenteto.poll.PollWakefulReceiver;
import nz.co.zenteto.util.AppSettings;

/**
 * The bundled POI database after the first install (StartAppTest): a new dbVersion replaces it on
 * the next start, and once the terms are agreed the background services start after it.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseInstallTest {

    private Context app;
    /**
     * Holds R.integer.dbVersion, the version the stored one must equal after a start.
     */
    private int dbVersion;

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Before
    public void setUp() throws Exception {
        app = AppDriver.app();
        dbVersion = app.getResources().getInteger(R.integer.dbVersion);
        AppDriver.start();
        // Row 999 of cat exists only locally, so after a replacement it is gone.
        CamperMateDBConnectionHelper.getInstance(app).getDB()
                .execSQL("INSERT INTO cat (_id, display) VALUES (?, ?)", new Object[]{999, "Kept locally"});
        // an app update with another database version
        AppSettings.setCurrentDBVersion(app, dbVersion + 1);
    }

    private String category999() {
        try (Cursor cursor = CamperMateDBConnectionHelper.getInstance(app).getDB()
                .rawQuery("SELECT display FROM cat WHERE _id = ?", new String[]{"999"})) {
            // Returns null when no row matches, which the tests read as the database having been
            // replaced.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Scheduled alarms by the class of their receiver, with their repeat interval. */
    private Map<String, Long> alarms() {
        Map<String, Long> alarms = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Keyed by class name, so two alarms for one receiver keep only the interval read
            // last.
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm.getIntervalMs());
        }
        return alarms;
    }

    @Test
    public void aNewDbVersionReplacesTheDatabaseOnTheNextStart() throws Exception {
        // needsUpgrade is true here because setUp stored dbVersion + 1, which differs from the
        // resource value.
        assertTrue(DatabaseUpdater.needsUpgrade(app));
        assertEquals("Kept locally", category999());

        // This second start does the upgrade: the row is gone, the stored version equals the
        // resource value and no upgrade is pending.
        AppDriver.start();

        assertNull(category999());
        assertEquals(dbVersion, AppSettings.getCurrentDBVersion(app));
        assertFalse(DatabaseUpdater.needsUpgrade(app));
        // terms not agreed yet: nothing started
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void withTheTermsAgreedTheServicesStartAfterTheUpgrade() throws Exception {
        // Agreeing to the current terms version lets the start go on to the services.
        AppSettings.setTermsVersionNumberAgreedTo(app, app.getResources().getInteger(R.integer.termsVersionNumber));

        Robolectric.buildActivity(SplashActivity.class, AppDriver.launchIntent()).setup();
        // The DatabaseUpdater job is run explicitly with an empty intent after the splash screen
        // is set up.
        AppDriver.runJob(DatabaseUpdater.class, new Intent());

        assertNull(category999());
        // The poll receiver must repeat at BACKGROUND_USAGE_POLL_PERIOD and the user event
        // receiver once a day.
        assertEquals(Long.valueOf(PollService.BACKGROUND_USAGE_POLL_PERIOD), alarms().get(PollWakefulReceiver.class.getName()));
        assertEquals(Long.valueOf(AlarmManager.INTERVAL_DAY), alarms().get(UserEventAlarmReceiver.class.getName()));
        boolean locationJob = false;
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            // ORed over all pending jobs, so locationJob is true if any of them runs
            // FusedLocationProvider.
            locationJob |= job.getService().getClassName().equals(FusedLocationProvider.class.getName());
        }
        assertTrue(locationJob);
        // Once the upgrade is done, the next activity started is the main screen.
        assertEquals(BottomNavigationActivity.class.getName(), AppDriver.next().getComponent().getClassName());
    }

    @Test
    public void aUserDatabaseOfVersion11IsUpgradedOnTheNextStartKeepingAClaimedDeal() throws Exception {
        // userdata.db as version 11 of the app left it
        app.deleteDatabase("userdata.db");
        // The old schema is written by hand with raw SQL and marked version 11, so the helper sees
        // an old user database.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("userdata.db"), null);
        old.execSQL("CREATE TABLE user_input (_id integer PRIMARY KEY AUTOINCREMENT, isSent integer NOT NULL, content text NOT NULL, type text NOT NULL)");
        old.execSQL("CREATE TABLE deal (id INTEGER PRIMARY KEY, poi_id INTEGER, title TEXT, description TEXT, terms_and_conditions TEXT, price TEXT, "
                + "discount REAL, starts_at TEXT, ends_at TEXT, claimed_count INTEGER, redemptions INTEGER, maximum_redemptions INTEGER, "
                + "maximum_redemptions_per_user INTEGER, longitude REAL, latitude REAL, poi_icon INTEGER, claimed_date TEXT, "
                + "has_notified_user INTEGER DEFAULT 0, is_seen INTEGER DEFAULT 0, is_inrange INTEGER DEFAULT 1, is_claimed INTEGER DEFAULT 0)");
        old.execSQL("CREATE TABLE product_order (order_id INTEGER PRIMARY KEY, dealId INTEGER, total_price TEXT, receipt_url TEXT, order_date TEXT, email_sent INTEGER DEFAULT 0)");
        old.execSQL("CREATE TABLE voucher (dealId INTEGER, order_id INTEGER, voucher_code TEXT)");
        // Deal 9 is stored claimed (is_claimed 1) so the test can check that the claim survives
        // the upgrade.
        old.execSQL("INSERT INTO deal (id, title, is_claimed) VALUES (?, ?, ?)", new Object[]{9, "Free coffee", 1});
        old.setVersion(11);
        // Closed before AppDriver.newProcess, so the next start opens the file written here.
        old.close();
        AppDriver.newProcess();

        assertEquals(BottomNavigationActivity.class, AppDriver.startAgreed().getClass());

        assertTrue(new DealDAO(app).getDealById(9).isClaimed());
        // The user database goes from version 11 to 21 while deal 9 stays claimed.
        assertEquals(21, UserDBConnectionHelper.getInstance(app).getDB().getVersion());
    }
}
