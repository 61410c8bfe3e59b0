/*
 * Shows a dialog where the user rates a place and writes a comment. newInstance stores the POI id
 * in the arguments, and onCreateDialog reads it back and builds the rating radio group and comment
 * field. On submit it serializes an add-or-replace UserInputComment to JSON, stores it locally as
 * a "comment" UserInput, dismisses, shows a toast and reports RESULT_OK to the target fragment.
 * The selected rating survives recreation through the saved instance state.
 */
package nz.co.zenteto.userinputs.placecomment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.HashMap;
import java.util.Map;

import nz.co.zenteto.R;
import nz.co.zenteto.userinputs.UserInput;
import nz.co.zenteto.userinputs.UserInputDAO;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceCommentDialogFragment extends DialogFragment {

    private int rating = 1;
    private HashMap<Integer, Integer> ratings;

    /**
     * The POI id goes into the arguments bundle, which the fragment framework restores on
     * recreation, unlike plain fields.
     */
    public static PlaceCommentDialogFragment newInstance(long poiId) {
        final PlaceCommentDialogFragment dialogFragment = new PlaceCommentDialogFragment();
        final Bundle args = new Bundle();

        args.putLong("poiId", poiId);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Requires arguments to be set, so the fragment must be created through newInstance.
        final long poiId = getArguments().getLong("poiId");

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.alert_place_comment, null);
        final EditText commentInput = (EditText) view.findViewById(R.id.etComment);

        if(savedInstanceState != null){
            rating = savedInstanceState.getInt("rating");
        }

        ratings = new HashMap<>();
        ratings.put(1, R.id.ratingPositive);
        ratings.put(0, R.id.ratingNeutral);
        ratings.put(-1, R.id.ratingNegative);

        RadioGroup ratingGroup = (RadioGroup) view.findViewById(R.id.ratingGroup);
        // rating only ever takes values from the map's keys, so this lookup always finds a button
        // id.
        ratingGroup.check(ratings.get(rating));

        ratingGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedRadioButtonId) {
                // Reverse lookup from button id to rating; checking R.id.ratingNegative sets
                // rating to -1.
                for(Map.Entry<Integer, Integer> radioButton : ratings.entrySet()) {
                    if(checkedRadioButtonId == radioButton.getValue()) {
                        rating = radioButton.getKey();
                    }
                }
            }
        });

        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                PlaceCommentDialogFragment.this.dismiss();
            }
        });

        final DialogInterface.OnClickListener submit = new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                String content = commentInput.getText().toString();

                // Empty text keeps the dialog open and moves focus to the input; this works only
                // because the show listener below replaces the button's auto-closing handler.
                if(content.length() > 0){
                    UserInputComment uiComment = new UserInputComment();
                    uiComment.setCommentEN(content);
                    uiComment.setRating(rating);
                    uiComment.setPoiId(poiId);
                    uiComment.setAction(UserInputComment.ADD_REPLACE_ACTION);

                    try {

                        // If serialization throws, nothing is stored, the dialog stays open and
                        // only the stack trace is printed.
                        JSONObject json = uiComment.toJSON(getContext());
                        // The type "comment" and the POI id tag the stored input, while the JSON
                        // carries the comment fields.
                        UserInput userInput = new UserInput(json, "comment", poiId);

                        UserInputDAO uiDao = new UserInputDAO(getActivity());
                        uiDao.insertUserInput(userInput);

                        dialog.dismiss();


                        Toast.makeText(getActivity(), R.string.contribution_approval, Toast.LENGTH_LONG).show();

                        // notify the target fragment
                        getTargetFragment().onActivityResult(
                                getTargetRequestCode(),
                                Activity.RESULT_OK,
                                getActivity().getIntent()
                        );

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    commentInput.requestFocus();
                }
            }
        };
        builder.setPositiveButton(R.string.submit, submit);

        // Together with the two calls on the created dialog, this blocks back presses and outside
        // taps, so the dialog closes only through cancel or a successful submit.
        builder.setCancelable(false);

        final AlertDialog alertDialog = builder.create();
        // The builder's button closes the dialog on every tap; this one leaves closing to submit.
        alertDialog.setOnShowListener(shown -> alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(button -> submit.onClick(alertDialog, DialogInterface.BUTTON_POSITIVE)));
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        return alertDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("rating", rating);
    }
}
