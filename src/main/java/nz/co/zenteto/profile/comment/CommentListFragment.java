/*
 * Shows the comments for one point of interest as a tab inside a host activity that owns a shared,
 * collapsible header. The point of interest and tab position arrive through fragment arguments,
 * and creating the view starts a background load through the comment DAO. When the load finishes,
 * the list adapter is set and the submission area is refreshed. That area, made of the comment
 * button and the info text, is recomputed on resume, after the load, and after the edit dialog
 * returns OK. Edit and delete both act on a comment held in a field, and a delete is queued as a
 * user input record rather than removed from the list.
 */
package nz.co.zenteto.profile.comment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.ui.ScrollTabFragment;
import nz.co.zenteto.ui.ScrollTabFragmentInteraction;
import nz.co.zenteto.userinputs.UserInput;
import nz.co.zenteto.userinputs.UserInputDAO;
import nz.co.zenteto.userinputs.UserInputPoi;
import nz.co.zenteto.userinputs.addcontent.AddContentFlowActivity;
import nz.co.zenteto.userinputs.placecomment.PlaceCommentDialogFragment;
import nz.co.zenteto.userinputs.placecomment.UserInputComment;
import nz.co.zenteto.util.AppSettings;

import org.json.JSONException;

/**
 * This class displays the list of comments for a given poi
 */
public class CommentListFragment extends Fragment implements AbsListView.OnScrollListener, ScrollTabFragment {

    private TextView submissionInfo;
    private Button commentButton;
    private ListView mListView;
    private ProgressBar progressBar;
    /**
     * Argument key for the tab position; the point of interest uses the literal key "poi", which
     * newInstance and onCreate must keep in step.
     */
    private static final String ARG_POSITION = "position";

    private int mPosition;
    private ScrollTabFragmentInteraction activityInteractionCallback;
    private PointOfInterest poi;
    /**
     * Null until GetComments finishes, so commentSubmissionUI skips the approved-comment check
     * before then.
     */
    private List<Comment> comments;
    private GetComments commentTask;
    private CommentDAO commentDAO;
    /**
     * Set when an item's edit button is pressed; the replace and delete dialogs read it later.
     */
    private Comment commentToEdit;

    /**
     * Create new instance of the fragment
     *
     * @param position      Position of the fragment
     * @param poi           Point of interest details passed to this fragment
     * @return A new instance of fragment CommentListFragment.
     */
    public static Fragment newInstance(int position, PointOfInterest poi) {
        // Packs position and point of interest into arguments so they survive fragment recreation;
        // onCreate reads them back.
        CommentListFragment fragment = new CommentListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putParcelable("poi", poi);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement the interface because header reads and scroll forwarding
            // depend on it; a wrong host fails here with a message naming the context.
            activityInteractionCallback = (ScrollTabFragmentInteraction) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ScrollTabFragmentInteraction");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPosition = getArguments().getInt(ARG_POSITION);
        poi = getArguments().getParcelable("poi");
        commentDAO = new CommentDAO(getActivity());
        // The task is built once per fragment instance and started from onCreateView.
        commentTask = new GetComments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_comment_list, container, false);
        mListView = view.findViewById(R.id.listView);

        // The offset is header height plus its translation, which is negative as the header
        // collapses; for example, height 300 translated by -120 gives 180.
        adjustScroll((int) (activityInteractionCallback.getHeaderView().getHeight() +
                activityInteractionCallback.getHeaderView().getTranslationY()), activityInteractionCallback.getHeaderView().getHeight());

        // A placeholder row 0 keeps the first comment below the overlaid header, which is why
        // adjustScroll targets position 1.
        LinearLayout headerView = (LinearLayout) inflater.inflate(R.layout.view_header_placeholder, mListView, false);
        mListView.addHeaderView(headerView);

        submissionInfo = view.findViewById(R.id.tvCommentSubmissionInfo);
        commentButton = view.findViewById(R.id.btComment);

        view.findViewById(R.id.btComment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new comment goes through the add-content activity, while editing uses the
                // dialog.
                showPlaceCommentDialog(poi.getId(), false);
            }
        });

        //Load comments via an async task
        progressBar = view.findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);
        // Loads comments off the main thread; onPostExecute hides the progress bar again.
        commentTask.execute();


        return view;
    }

    /**
     * Do comment submission. When there is no submission for the user, show the comment button
     * When there is a comment submission/approved by the user, generate a message to the user
     * If the comment by the user has been approved, generate corresponding messages and remove the comment button
     * As we don't allow user to submit multiple comments, when there is an approved comment, the button is
     * removed
     */
    private void commentSubmissionUI(){
        // The checks run in order. A category that disallows comments hides the button. A comment
        // by this user in the loaded list hides it and shows the approved text. Otherwise, a
        // locally stored submitted comment for this point of interest hides it and shows the
        // pending text. If none of these match, the views stay as they are.
        if (!poi.getMainCategory(getContext()).canComment()) {
            commentButton.setVisibility(View.GONE);
        } else if (comments != null && comments.size() >= 0 &&
                CommentDAO.hasUserComment(AppSettings.getUserId(getContext()), comments)) {
            commentButton.setVisibility(View.GONE);
            submissionInfo.setText(getResources().getString(R.string.comment_approved));
            submissionInfo.setVisibility(View.VISIBLE);
        } else {
            if (commentDAO.getSubmittedCommentByPoiID(poi.getId()) != null) {
                commentButton.setVisibility(View.GONE);
                submissionInfo.setVisibility(View.VISIBLE);
                submissionInfo.setText(getResources().getString(R.string.comment_submission_info));
            }
        }
    }

    /**
     * Launch the dialog to comment for the according POI
     *
     * @param poiId     POI id for which the user needs to submit the comment
     */
    private void showPlaceCommentDialog(long poiId, boolean isEdit) {

        // The dialog targets this fragment with request code 1, which onActivityResult matches to
        // refresh the submission area.
        if(isEdit) {
            PlaceCommentDialogFragment dialogFragment =
                    PlaceCommentDialogFragment.newInstance(poiId);
            dialogFragment.setTargetFragment(this, 1);
            dialogFragment.show(getFragmentManager(), "CommentDialog");
        } else {
            Intent intent = new Intent(getActivity(), AddContentFlowActivity.class);
            intent.putExtra("poi", new UserInputPoi(poiId));
            intent.putExtra(AddContentFlowActivity.ADD_CONTENT_KEY, AddContentFlowActivity.ADD_CONTENT_REVIEW_POI);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set ListView scroll listener
        mListView.setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Passes the tab position so the host knows which tab is driving the shared header.
        activityInteractionCallback.onScroll(view, firstVisibleItem, visibleItemCount,
                totalItemCount, mPosition);
    }

    @Override
    public String getTabTitle(Context context) {
        return context.getString(R.string.comments);
    }

    @Override
    public void adjustScroll(int scrollHeight, int headerHeight) {
        // The host can call this before the view exists.
        if (mListView == null) {
            return;
        }

        // A zero height means the header is fully collapsed; if the list is already past the
        // placeholder, its position is kept. Otherwise row 1 is placed scrollHeight pixels from
        // the top, for example 180.
        if (scrollHeight == 0 && mListView.getFirstVisiblePosition() >= 1) {
            return;
        }
        mListView.setSelectionFromTop(1, scrollHeight);
    }

    @Override
    public void onResume() {
        super.onResume();
        // May run before the load finishes, while comments is still null.
        commentSubmissionUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from the edit dialog opened in showPlaceCommentDialog.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            commentSubmissionUI();
        }
    }

    /**
     * Fetches the comments for the point of interest in the background and then builds the adapter
     * on the main thread.
     */
    private class GetComments extends AsyncTask<Void, Integer, List<Comment>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Comment> doInBackground(Void... params) {
            return commentDAO.getCommentsByPoiID(poi.getId());
        }

        @Override
        protected void onPostExecute(List<Comment> commentList) {
            super.onPostExecute(commentList);

            progressBar.setVisibility(View.GONE);

            // Stored before the cancel check, so commentSubmissionUI can still see the result.
            comments = commentList;
            // Skips building the adapter when the task was cancelled or the fragment is detached,
            // since the adapter needs an activity.
            if (!isCancelled() && getActivity() != null) {
                CommentListAdapter commentListAdapter = new CommentListAdapter(getActivity(), comments,
                        poi.getMainCategory(getContext()).canComment());

                commentListAdapter.setEditButtonListener(new CommentListAdapter.EditButtonListener() {
                            @Override
                            public void onButtonClickListner(int position, Comment comment) {
                                // Remembers which comment the user chose before the menu shows,
                                // because the dialog callbacks have no other way to reach it.
                                commentToEdit = comment;
                                showMenuOptions();
                            }
                        });

                mListView.setAdapter(commentListAdapter);
                // Runs again now that comments is known, so the approved-comment branch can apply.
                commentSubmissionUI();
            }
        }

    }

    /**
     * Show menu options for deleting or editing an existing comment
     */
    public void showMenuOptions() {
        // Replace reopens the comment dialog in edit mode for commentToEdit's point of interest.
        // Delete asks for confirmation first.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.edit_commnet);
        builder.setPositiveButton(getString(R.string.replace), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showPlaceCommentDialog(commentToEdit.getPoiId(), true);
            }
        });

        builder.setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new MaterialAlertDialogBuilder(getActivity())
                        .setTitle(R.string.are_you_sure)
                        .setPositiveButton(R.string.yes, confirmationDialogClickListener)
                        .setNegativeButton(R.string.no, confirmationDialogClickListener)
                        .show();
            }
        });
        builder.show();
    }

    /**
     * Yes turns commentToEdit into a delete action, stores it as a "comment" user input for this
     * point of interest and thanks the user. Every button dismisses the dialog. If JSON conversion
     * fails, nothing is stored and no toast shows.
     */
    DialogInterface.OnClickListener confirmationDialogClickListener =
            new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            UserInputComment userInputComment = new UserInputComment(commentToEdit);
                            userInputComment.setAction(UserInputComment.DELETE_ACTION);

                            try {
                                UserInput userInput = new UserInput(userInputComment.toJSON(getContext()), "comment", poi.getId());

                                UserInputDAO dao = new UserInputDAO(getActivity());
                                dao.insertUserInput(userInput);
                                Toast.makeText(getActivity(), R.string.thanks_for_contributing, Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                            }
                            break;
                    }
                    dialog.dismiss();
                }
            };
}
