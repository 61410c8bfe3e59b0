package nz.co.zenteto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import nz.co.zenteto.util.AppSettings;
import stubs.server.StubServer;

/**
 * Test support: starts the app the way Android does (the launcher's MAIN/LAUNCHER intent) against
 * the backend stand-in, runs what Robolectric leaves undone (AsyncTasks inline, JobIntentService
 * work that JobScheduler only records) and follows the activities each screen starts.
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
}
