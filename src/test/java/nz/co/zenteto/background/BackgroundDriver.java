package nz.co.zenteto.background;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNotificationManager;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.SplashActivity;
import nz.co.zenteto.db.update.DatabaseUpdater;
import nz.co.zenteto.fcm.GeozoneFCMService;
import nz.co.zenteto.navigation.BottomNavigationActivity;
import nz.co.zenteto.poll.PollService;
import nz.co.zenteto.userinputs.UserInput;
import nz.co.zenteto.userinputs.UserInputDAO;

/**
 * Test support for the background jobs: the app started with its terms agreed, a location fix as
 * Play services delivers it, a push handed to the messaging service, the posted notifications and
 * the work the app queues for its JobIntentServices (kept by QueuedWork, run as the job would).
 */
final class BackgroundDriver {

    /** Lake Tekapo: suggestion 701 and the two running deals 801, 802 lie around it. */
    static final double TEKAPO_LAT = -44.0046, TEKAPO_LON = 170.4772;

    /** Extra that marks which service a kept work intent was queued for. */
    private static final String SERVICE = "test.queued_for";

    /**
     * Static helpers only.
     */
    private BackgroundDriver() {
    }

    /**
     * JobScheduler as Robolectric has it, but keeping the work of each enqueued job (Robolectric
     * drops it), so a test can hand the app's own work intent to the service.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class QueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so it outlives a test. Process.before, start() and startMainScreen() clear it.
         */
        static final List<Intent> WORK = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // A copy gets the marker, so the app's own intent is left as it was enqueued.
            WORK.add(new Intent(item.getIntent()).putExtra(SERVICE, job.getService().getClassName()));
            // The job is still enqueued, so the scheduler's state is the same as without this
            // shadow.
            return super.enqueue(job, item);
        }
    }

    /**
     * JUnit rule: a new process with the stand-in running and no queued work; after the test, the
     * stand-in stopped and what this process kept in static fields dropped.
     */
    static final class Process extends AppDriver.Backend {
        @Override
        protected void before() throws Throwable {
            super.before();
            QueuedWork.WORK.clear();
        }

        @Override
        protected void after() {
            super.after();
            try {
                // after() cannot throw checked exceptions, so a failed reset is rethrown
                // unchecked.
                AppDriver.newProcess();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The process lifecycle is a static that outlives a test, and GeoZoneApplication adds its
     * observer in each test's application: keeps only the last one added, this process's.
     */
    @SuppressWarnings("unchecked")
    static void onlyThisProcessObservesItsLifecycle() throws Exception {
        LifecycleRegistry registry = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // Reads LifecycleRegistry's private observer map by reflection. The map iterates in the
        // order the observers were added.
        Field field = LifecycleRegistry.class.getDeclaredField("observerMap");
        field.setAccessible(true);
        List<LifecycleObserver> observers = new ArrayList<>();
        // Keys are copied first because the map cannot be changed while it is iterated.
        for (Map.Entry<LifecycleObserver, ?> entry : (Iterable<Map.Entry<LifecycleObserver, ?>>) field.get(registry)) {
            observers.add(entry.getKey());
        }
        // Everything but the last added observer is removed. With no observer at all, subList
        // throws.
        for (LifecycleObserver observer : observers.subList(0, observers.size() - 1)) {
            registry.removeObserver(observer);
        }
    }

    /** Terms and walkthrough agreed as their screens store it, the app started from its launcher. */
    static BottomNavigationActivity start() throws Exception {
        BottomNavigationActivity main = AppDriver.startAgreed();
        // Work queued during startup is dropped, so queued() sees only what the test triggers.
        QueuedWork.WORK.clear();
        return main;
    }

    /** As start(), but returns the main screen's controller, so a test can destroy it. */
    static ActivityController<BottomNavigationActivity> startMainScreen() throws Exception {
        AppDriver.agreeTermsAndWalkthrough();
        Robolectric.buildActivity(SplashActivity.class, AppDriver.launchIntent()).setup();
        AppDriver.idle();
        // Runs the database job directly, before the main screen opens.
        AppDriver.runJob(DatabaseUpdater.class, new Intent());
        ActivityController<BottomNavigationActivity> main = Robolectric.buildActivity(BottomNavigationActivity.class, AppDriver.next()).setup();
        AppDriver.idle();
        QueuedWork.WORK.clear();
        return main;
    }

    static Context app() {
        return AppDriver.app();
    }

    /** Takes the work queued for the service since the last call. */
    static List<Intent> queued(Class<? extends JobIntentService> service) {
        List<Intent> work = new ArrayList<>();
        // Iterates a copy, since matching intents are removed from WORK.
        for (Intent intent : new ArrayList<>(QueuedWork.WORK)) {
            if (service.getName().equals(intent.getStringExtra(SERVICE))) {
                QueuedWork.WORK.remove(intent);
                // The marker is taken off so the service gets the intent as the app queued it.
                intent.removeExtra(SERVICE);
                work.add(intent);
            }
        }
        return work;
    }

    /** Runs the work queued for the service, as its job would; returns how many items ran. */
    static int run(Class<? extends JobIntentService> service) throws Exception {
        List<Intent> work = queued(service);
        for (Intent intent : work) {
            AppDriver.handleWork(service, intent);
        }
        return work.size();
    }

    /** A push message handed to the app's messaging service. */
    static void push(RemoteMessage message) {
        // A fresh service instance each time, created before the message is handed over.
        Robolectric.buildService(GeozoneFCMService.class).create().get().onMessageReceived(message);
        AppDriver.idle();
    }

    /** A silent push (neither data type nor notification block) and the poll it queues. */
    static void poll() throws Exception {
        push(new RemoteMessage.Builder("app@fcm.googleapis.com").build());
        List<Intent> work = queued(PollService.class);
        // Runs the last poll queued, and fails if the push queued none.
        AppDriver.handleWork(PollService.class, work.get(work.size() - 1));
    }

    /** The events recorded for the next poll, by name. */
    static List<String> events() {
        List<String> events = new ArrayList<>();
        for (UserInput input : new UserInputDAO(app()).getUnsentUserInputs()) {
            // An input without "what" counts under the empty name.
            events.add(input.getContent().optString("what"));
        }
        return events;
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** A tap on the notification: its content intent started, then each screen it leads to. */
    static Activity tap(Notification notification) throws Exception {
        return AppDriver.launch(shadowOf(notification.contentIntent).getSavedIntent());
    }
}
