package nz.co.zenteto.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.poll.PollService;
import nz.co.zenteto.util.AppSettings;

/**
 * Test support for the profile tests: the app started from its launcher against the stand-in, its
 * terms agreed on its own terms screen and its database filled by a poll; places opened the way
 * the app opens them.
 */
final class ProfileDriver {

    private ProfileDriver() {
    }

    /**
     * Starts the app on a fresh install (database install, registration, terms screen), agrees
     * the terms there and runs the poll that queues.
     */
    static void startAndPoll() throws Exception {
        start();
        poll();
    }

    /** The start without the poll: the user is registered and the terms agreed. */
    static void start() throws Exception {
        Activity terms = AppDriver.start();
        terms.findViewById(R.id.btAgree).performClick();
        // The walkthrough it opens next is not followed.
        AppDriver.next();
    }

    /** Stores a location fix as the location updates do; polls then send it and ask for the deals around it. */
    static void locate(double latitude, double longitude) {
        Location location = new Location("network");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        AppSettings.setLastFetchedLocation(AppDriver.app(), location);
    }

    /** A poll as the menu's sync button asks for it. */
    static void poll() throws Exception {
        AppDriver.handleWork(PollService.class, new Intent().putExtra(PollService.EXTRA_POLL_REASON, PollService.REASON_MANUAL));
    }

    /** Opens a place as a tap on a push notification of type poi does: the launcher with the start class. */
    static ProfileActivity open(long poiId) throws Exception {
        Intent intent = AppDriver.launchIntent();
        intent.putExtra("from_notification_start_class", ProfileActivity.class.getName());
        intent.putExtra("poiId", poiId);
        intent.putExtra("origin", "suggestion_notification");
        return (ProfileActivity) AppDriver.launch(intent);
    }

    /** Opens a place as the other screens do (a list row, a deal, a nearby card), with their origin. */
    static ProfileActivity open(long poiId, String origin) throws Exception {
        return (ProfileActivity) AppDriver.launch(new Intent(AppDriver.app(), ProfileActivity.class)
                .putExtra("poiId", poiId).putExtra("origin", origin));
    }

    /** The next activity intent the app started, also one that names no activity (a link, a call). */
    static Intent started() {
        return shadowOf(AppDriver.app()).getNextStartedActivity();
    }

    /** The profile's tab of the given class. */
    static <T extends Fragment> T tab(ProfileActivity profile, Class<T> type) {
        for (Fragment fragment : profile.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** The texts of the shown text views in a view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The dialog shown last. */
    static AlertDialog dialog() {
        AppDriver.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog; its listener runs from the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppDriver.idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(Fragment tab, int id) {
        return (T) tab.getView().findViewById(id);
    }
}
