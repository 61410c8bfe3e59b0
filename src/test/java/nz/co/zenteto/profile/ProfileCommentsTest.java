/*
 * Drives the comments tab of a place's profile. Most tests start and poll, open a profile by id
 * and read the CommentListFragment's ListView through its adapter, where position 0 is a header
 * placeholder and comments begin at 1. The own-comment tests instead put a comment of the current
 * user on StubServer and sync before opening. Edits, deletes and new reviews go through dialogs or
 * the add-content flow. They are checked by toast or info text, and by the user_comment records
 * the next manual sync sends to StubServer.
 */
package nz.co.zenteto.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.profile.comment.CommentListFragment;
import nz.co.zenteto.userinputs.UserInputPoi;
import nz.co.zenteto.userinputs.addcontent.AddContentFlowActivity;
import nz.co.zenteto.util.AppSettings;
import stubs.server.StubServer;

/**
 * The comments tab: the place's comments in the device's language with their replies and ratings,
 * adding a review, editing or deleting one's own comment and the texts that tell the state of
 * one's comment.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileCommentsTest {

    /**
     * A JUnit rule, so AppDriver.Backend wraps each test method.
     */
    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Test
    public void commentsShowWithReplyRatingAndTheOriginalOfATranslation() throws Exception {
        // Starting is done per test rather than in @Before, because openWithOwnComment must change
        // server data between start and the first sync.
        ProfileDriver.startAndPoll();

        ListView list = comments(ProfileDriver.open(101));

        // The list's first row is the header's placeholder; newest comment first.
        assertEquals(3, list.getAdapter().getCount());
        // row builds each view fresh from the adapter, so rows can be inspected independently of
        // what the ListView has laid out.
        View first = row(list, 1);
        assertEquals("Great views and clean showers.", text(first, R.id.tvComment));
        assertEquals("Thanks for staying with us!", text(first, R.id.tvReply));
        // The shadow reports which resource the drawable was created from, so the rating icon is
        // compared by resource id, not by pixels.
        assertEquals(R.drawable.ic_rating_positive, shadowOf(((ImageView) first.findViewById(R.id.ivRating)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, first.findViewById(R.id.btEdit).getVisibility());
        // A German comment without a reply: no English text, the original in its panel.
        View second = row(list, 2);
        assertEquals(R.drawable.ic_rating_neutral, shadowOf(((ImageView) second.findViewById(R.id.ivRating)).getDrawable()).getCreatedFromResId());
        ViewGroup original = second.findViewById(R.id.translationExpansionPanel);
        // The original text is only revealed after the panel's first child is clicked, so this
        // click must come before the texts are read.
        original.getChildAt(0).performClick();
        List<String> texts = ProfileDriver.texts(original);
        // The collected texts go into the failure message, so a miss lists everything that was
        // found under the panel.
        assertTrue(texts.toString(), texts.contains("Translated from German"));
        assertTrue(texts.toString(), texts.contains("Sehr windig, aber schoen."));
        assertEquals(View.GONE, second.findViewById(R.id.wrapperReply).getVisibility());
    }

    /**
     * The "de" qualifier runs with a German device locale. That reverses the previous test: the
     * German comment shows as written, with no translation panel.
     */
    @Test
    @Config(qualifiers = "de")
    public void germanDeviceShowsGermanCommentsAsTheyAre() throws Exception {
        ProfileDriver.startAndPoll();

        ListView list = comments(ProfileDriver.open(101));

        View german = row(list, 2);
        assertEquals("Sehr windig, aber schoen.", text(german, R.id.tvComment));
        assertEquals(View.GONE, german.findViewById(R.id.translationExpansionPanel).getVisibility());
        // An English comment has no German text and shows in English.
        assertEquals("Great views and clean showers.", text(row(list, 1), R.id.tvComment));
    }

    @Test
    public void addReviewOpensTheAddContentFlowAndThenShowsTheCommentWaitsForApproval() throws Exception {
        ProfileDriver.startAndPoll();
        CommentListFragment tab = AppDriver.fragment(ProfileDriver.open(103), CommentListFragment.class);

        // The add button must be visible before a review exists; it is expected to be gone after
        // submission.
        View add = ProfileDriver.view(tab, R.id.btComment);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        Intent flow = AppDriver.nextStartedActivity();
        assertEquals(AddContentFlowActivity.class.getName(), flow.getComponent().getClassName());
        // The started intent names the review flow under ADD_CONTENT_KEY and carries the place as
        // a parcelled UserInputPoi under "poi", whose id must be 103.
        assertEquals(AddContentFlowActivity.ADD_CONTENT_REVIEW_POI, flow.getStringExtra(AddContentFlowActivity.ADD_CONTENT_KEY));
        assertEquals(103, ((UserInputPoi) flow.getParcelableExtra("poi")).getId());

        // The same intent is launched, so the flow sees exactly the extras the profile put in.
        AddContentFlowActivity review = (AddContentFlowActivity) AppDriver.launch(flow);
        ((EditText) review.findViewById(R.id.etComment)).setText("Friendly staff.");
        review.findViewById(R.id.btSubmit).performClick();
        // Lets work posted by the submit run before the profile is reopened.
        AppDriver.idle();

        // A newly opened profile is read rather than the old tab, which was built before the
        // review existed.
        tab = AppDriver.fragment(ProfileDriver.open(103), CommentListFragment.class);
        assertEquals(View.GONE, ProfileDriver.view(tab, R.id.btComment).getVisibility());
        assertEquals("Thanks, your comment was sent and is waiting for approval.", text(tab.getView(), R.id.tvCommentSubmissionInfo));
    }

    @Test
    public void placeWhoseCategoryTakesNoCommentsSaysSo() throws Exception {
        ProfileDriver.startAndPoll();

        CommentListFragment tab = AppDriver.fragment(ProfileDriver.open(105), CommentListFragment.class);

        assertEquals(View.GONE, ProfileDriver.view(tab, R.id.btComment).getVisibility());
        ListView list = ProfileDriver.view(tab, R.id.listView);
        // With comments disallowed, the adapter holds only the header placeholder and one message
        // row at position 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Comments are not allowed for this place.", text(row(list, 1), R.id.tvText));
    }

    @Test
    public void ownCommentIsPublishedAndReplacedThroughTheCommentDialog() throws Exception {
        // No startAndPoll here: openWithOwnComment starts, puts the comment on the server and
        // syncs by itself.
        CommentListFragment tab = AppDriver.fragment(openWithOwnComment(), CommentListFragment.class);
        ListView list = ProfileDriver.view(tab, R.id.listView);

        assertEquals("Thanks, your comment has been published.", text(tab.getView(), R.id.tvCommentSubmissionInfo));
        assertEquals(View.GONE, ProfileDriver.view(tab, R.id.btComment).getVisibility());
        View own = row(list, 1);
        assertEquals(View.VISIBLE, own.findViewById(R.id.tvUserCommentInfo).getVisibility());
        own.findViewById(R.id.btEdit).performClick();
        // ProfileDriver.dialog is asked again at each step instead of being kept, since the
        // positive button on this first dialog leads to a different dialog.
        assertEquals("Edit comment", ProfileDriver.texts(ProfileDriver.dialog().getWindow().getDecorView()).get(0));
        AppDriver.pressDialogButton(ProfileDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        // Submit with no comment keeps the dialog open.
        AppDriver.pressDialogButton(ProfileDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(ProfileDriver.dialog().isShowing());
        ((EditText) ProfileDriver.dialog().findViewById(R.id.etComment)).setText("Service is quick now.");
        // Choosing the negative rating is what makes the sent record carry rating -1.
        ProfileDriver.dialog().findViewById(R.id.ratingNegative).performClick();
        AppDriver.pressDialogButton(ProfileDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Thanks! Your contribution will appear once it is approved.", ShadowToast.getTextOfLatestToast());

        // The edit only reaches the server on the next sync; the first user_comment record
        // received is the one checked.
        AppDriver.runManualSync();
        JSONObject sent = StubServer.received("user_comment").get(0);
        assertEquals(103, sent.getLong("poi_id"));
        assertEquals("Service is quick now.", sent.getString("comment_text"));
        assertEquals(-1, sent.getInt("rating"));
    }

    @Test
    public void ownCommentIsDeletedAfterConfirmation() throws Exception {
        ListView list = comments(openWithOwnComment());

        row(list, 1).findViewById(R.id.btEdit).performClick();
        // The negative button on the comment dialog leads to an "Are you sure?" confirmation; only
        // its positive button sends the delete.
        AppDriver.pressDialogButton(ProfileDriver.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Are you sure?", ProfileDriver.texts(ProfileDriver.dialog().getWindow().getDecorView()).get(0));
        AppDriver.pressDialogButton(ProfileDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Thanks for contributing!", ShadowToast.getTextOfLatestToast());

        AppDriver.runManualSync();
        JSONObject sent = StubServer.received("user_comment").get(0);
        assertEquals(103, sent.getLong("poi_id"));
        // A delete is sent as a user_comment record for the same place with action "delete", not
        // as a missing record.
        assertEquals("delete", sent.getString("action"));
    }

    /** Registers, has the stand-in hold a comment of this user on the cafe, polls and opens the cafe. */
    private static ProfileActivity openWithOwnComment() throws Exception {
        ProfileDriver.start();
        // The record carries the user id the app holds after start, so the comment counts as this
        // user's; "modified" is in seconds since the epoch.
        StubServer.change("user_comment", new JSONObject().put("_id", 551).put("poi_id", 103)
                .put("user_id", AppSettings.getUserId(AppDriver.app()))
                .put("comment_text_en", "Good coffee, slow service.").put("comment_text_language", "en")
                .put("rating", 0).put("modified", System.currentTimeMillis() / 1000));
        // The sync runs before open, so the tab is built after the comment has been received.
        AppDriver.runManualSync();
        return ProfileDriver.open(103);
    }

    private static ListView comments(ProfileActivity profile) {
        return ProfileDriver.view(AppDriver.fragment(profile, CommentListFragment.class), R.id.listView);
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row; passing the list as parent gives
        // it the list's layout parameters.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
