/*
 * Asks for a free-text comment about a reported problem and saves it locally. The heading string
 * id and the UserInputPoi both come from the fragment arguments. On Submit, the typed text becomes
 * the UserInputPoi's comment. saveProblem then serialises the UserInputPoi to JSON and passes it
 * to UserInputDAO.insertUserInput as a "problem" UserInput keyed by the poi id.
 */
package nz.co.zenteto.userinputs.reportproblem;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import nz.co.zenteto.R;
import nz.co.zenteto.userinputs.UserInput;
import nz.co.zenteto.userinputs.UserInputDAO;
import nz.co.zenteto.userinputs.UserInputPoi;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportProblemSimpleInputDialogFragment extends DialogFragment {

    private UserInputPoi userInputPoi;

    /**
     * headingId is a string resource id, stored under "title". The UserInputPoi is stored under
     * "poi" and should already carry its problem type.
     */
    public static ReportProblemSimpleInputDialogFragment newInstance(UserInputPoi userInputPoi, int headingId) {
        ReportProblemSimpleInputDialogFragment frag = new ReportProblemSimpleInputDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", headingId);
        args.putParcelable("poi", userInputPoi);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        int inputTitle = getArguments().getInt("title");
        userInputPoi = getArguments().getParcelable("poi");

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_simple_input, null);
        TextInputLayout textInputLayout = (TextInputLayout) dialogView.findViewById(R.id.inputLayout);
        // Clears the field's floating hint, leaving the heading from the arguments as the only
        // label.
        textInputLayout.setHint("");
        ((TextView)dialogView.findViewById(R.id.tvDialogHeading)).setText(inputTitle);
        final EditText input = (EditText) dialogView.findViewById(R.id.etInput);
        // AlertDialog closes itself after this handler returns, so saving happens exactly once per
        // Submit press.
        builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No check is made on the text, so an empty field is saved as an empty comment.
                String review = input.getText().toString();
                userInputPoi.setComment(review);

                saveProblem();

            }
        });
        builder.setView(dialogView);

        return builder.create();
    }

    public void saveProblem() {
        UserInputDAO db = new UserInputDAO(getActivity());

        JSONObject userInputs = null;

        try {
            // On JSONException the trace is printed and userInputs stays null, and the insert
            // below still runs with that null.
            userInputs = userInputPoi.toJSON(getContext());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The record is stored with type "problem" and linked to the poi through its id.
        UserInput userInput = new UserInput(null, false, userInputs,
                "problem", userInputPoi.getId());
        db.insertUserInput(userInput);
    }
}
