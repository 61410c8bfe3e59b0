package nz.co.zenteto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.LocationResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import nz.co.zenteto.location.LocationUpdatesBroadcastReceiver;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poll.PollService;
import nz.co.zenteto.profile.ProfileActivity;
import nz.co.zenteto.util.AppSettings;
import stubs.server.StubServer;

/**
 * Test support: starts the app the way Android does (the launcher's MAIN/LAUNCHER intent) against
 * the backend stand-in, runs what Robolectric leaves undone (AsyncTasks inline, JobIntentService
 * work that JobScheduler only records) and follows the activities each screen starts; and the
 * steps the area tests share (the terms agreed, a last location, a location fix, a manual sync).
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** Starts the stand-in server on a free port of 127.0.0.1 and points every backend URL at it. */
    public static String startBackend() throws Exception {
        newProcess();
        String url = StubServer.start();
        System.setProperty(AppSettings.BACKEND_HOST_PROPERTY, url);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return url;
    }

    public static void stopBackend() {
        StubServer.stop();
        System.clearProperty(AppSettings.BACKEND_HOST_PROPERTY);
    }

    /** JUnit rule: a new process with the stand-in running before each test (startBackend()), stopped after it. */
    public static class Backend extends ExternalResource {
        @Override
        protected void before() throws Throwable {
            startBackend();
        }

        @Override
        protected void after() {
            stopBackend();
        }
    }

    /**
     * Clears what the process keeps in static fields (database connections, caches, the message
     * queue, the JobScheduler JobIntentService enqueues to, the local broadcast manager), as a new
     * process would. Robolectric keeps static fields from one test to the next while each test
     * gets new files and system services, so every test starts with this (startBackend() calls it).
     */
    public static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{nz.co.zenteto.db.CamperMateDBConnectionHelper.class,
                nz.co.zenteto.db.UserDBConnectionHelper.class, nz.co.zenteto.util.CategoryCache.class,
                nz.co.zenteto.util.InMemoryStorage.class}) {
            staticField(type, "instance").set(null, null);
        }
        ((java.util.Map<?, ?>) staticField(JobIntentService.class, "sClassWorkEnqueuer").get(null)).clear();
        staticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance").set(null, null);
    }

    private static java.lang.reflect.Field staticField(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until it has nothing left to do. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the work of every job scheduled for the given JobIntentService (JobScheduler under
     * Robolectric records the job and drops its work), with the given work intent.
     */
    public static boolean runJob(Class<? extends JobIntentService> service, Intent work) throws Exception {
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean ran = false;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getService().getClassName().equals(service.getName())) {
                scheduler.cancel(job.getId());
                handleWork(service, work);
                ran = true;
            }
        }
        idle();
        return ran;
    }

    /** Hands one work intent to a JobIntentService, as its job would. */
    public static void handleWork(Class<? extends JobIntentService> service, Intent work) throws Exception {
        JobIntentService instance = Robolectric.buildService(service).create().get();
        Method onHandleWork = service.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(instance, work);
        instance.onDestroy();
        idle();
    }

    /** The launcher's intent, as Android builds it for a tap on the app's icon. */
    public static Intent launchIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /**
     * Starts the activity the intent names and follows each activity it starts (running the
     * database install the launcher waits for), until a screen starts no other; returns that one.
     */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws Exception {
        Activity current = null;
        for (int i = 0; i < 10 && intent != null; i++) {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            current = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            runJob(nz.co.zenteto.db.update.DatabaseUpdater.class, new Intent());
            intent = next();
        }
        return current;
    }

    /** Starts the app from its launcher. */
    public static Activity start() throws Exception {
        return launch(launchIntent());
    }

    /** The next activity intent the app started, or null. */
    public static Intent next() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(app()).getNextStartedActivity();
        }
        return intent;
    }

    /** The next activity intent the app started, also one that names no activity (a link, a call), or null. */
    public static Intent nextStartedActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The fragment of the given class the activity holds (a tab, a step). */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Agrees the terms and the walkthrough, stored as DisclaimerActivity and WalkthroughActivity store them. */
    public static void agreeTermsAndWalkthrough() {
        AppSettings.setTermsVersionNumberAgreedTo(app(), AppSettings.getCurrentTermsVersionNumber(app()));
        AppSettings.setWalkthroughVersionSeen(app(), AppSettings.getCurrentWalkthoughVersion(app()));
    }

    /** Stores the device's last location as the location updates store a fix; polls send it. */
    public static void setLastLocation(double latitude, double longitude) {
        Location location = new Location("network");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        AppSettings.setLastFetchedLocation(app(), location);
    }

    /** The work the drawer's sync row queues: a manual poll. */
    public static Intent manualSyncWork() {
        return new Intent(app(), PollService.class).putExtra(PollService.EXTRA_POLL_REASON, PollService.REASON_MANUAL);
    }

    /** A manual sync: the drawer's sync work handed to PollService, as its job does. */
    public static void runManualSync() throws Exception {
        handleWork(PollService.class, manualSyncWork());
    }

    /** A tap on the sync row of the main screen's drawer, and the PollService job it queues. */
    public static void syncFromDrawer(Activity main) throws Exception {
        main.findViewById(R.id.syncLayout).performClick();
        assertTrue(runJob(PollService.class, manualSyncWork()));
    }

    /** The main screen, reached from the launcher with the terms and the walkthrough agreed. */
    public static BottomNavigationActivity startAgreed() throws Exception {
        agreeTermsAndWalkthrough();
        return (BottomNavigationActivity) start();
    }

    /** startAgreed(), then a manual sync that fills the database from the stand-in. */
    public static BottomNavigationActivity startAgreedAndSynced() throws Exception {
        BottomNavigationActivity main = startAgreed();
        runManualSync();
        return main;
    }

    /** A fix as the fused location provider delivers it to the PendingIntent FusedLocationProvider requests updates with. */
    public static void locationFix(double latitude, double longitude, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        app().sendBroadcast(new Intent(app(), LocationUpdatesBroadcastReceiver.class)
                .setAction("locationupdatespendingintent.action.PROCESS_UPDATES")
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(location))));
        idle();
    }

    /** The ids of the places, in ascending order. */
    public static List<Long> placeIds(List<PointOfInterest> places) {
        List<Long> ids = new ArrayList<>();
        for (PointOfInterest place : places) {
            ids.add(place.getId());
        }
        ids.sort(null);
        return ids;
    }

    /** Opens a place's profile as a tap on a push notification does: the launcher with the profile as start class. */
    public static ProfileActivity openProfileFromNotification(long poiId, String origin) throws Exception {
        return (ProfileActivity) launch(launchIntent()
                .putExtra("from_notification_start_class", ProfileActivity.class.getName())
                .putExtra("poiId", poiId)
                .putExtra("origin", origin));
    }

    /** Presses a button of the dialog; its listener runs from the main looper. */
    public static void pressDialogButton(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }
}
