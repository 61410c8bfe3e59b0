package nz.co.zenteto.profile;

import android.app.Activity;
import android.content.Intent;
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
        // The poll fills the database with the places the tests open by id, such as 101, 611 and
        // 612.
        start();
        AppDriver.runManualSync();
    }

    /** The start without the poll: the user is registered and the terms agreed. */
    static void start() throws Exception {
        Activity terms = AppDriver.start();
        // AppDriver.start returns the terms screen, so btAgree is looked up on that activity.
        terms.findViewById(R.id.btAgree).performClick();
        // The walkthrough it opens next is not followed.
        AppDriver.next();
    }

    /** Opens a place as a tap on a push notification of type poi does: the launcher with the start class. */
    static ProfileActivity open(long poiId) throws Exception {
        return AppDriver.openProfileFromNotification(poiId, "suggestion_notification");
    }

    /** Opens a place as the other screens do (a list row, a deal, a nearby card), with their origin. */
    static ProfileActivity open(long poiId, String origin) throws Exception {
        return (ProfileActivity) AppDriver.launch(new Intent(AppDriver.app(), ProfileActivity.class)
                .putExtra("poiId", poiId).putExtra("origin", origin));
    }

    /** The texts of the shown text views in a view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view adds nothing and its children are not visited, so text under a GONE or
        // INVISIBLE parent is left out.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // A TextView with empty text adds nothing. Buttons and EditTexts are TextViews, so their
        // texts count too.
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
        // Idling first lets a dialog opened by a click be shown before it is looked up. The latest
        // dialog may already be dismissed, so callers check isShowing where it matters.
        AppDriver.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(Fragment tab, int id) {
        // The cast is unchecked, so a wrong target type fails at the caller. The fragment must
        // have its view created, or getView() is null.
        return (T) tab.getView().findViewById(id);
    }
}
