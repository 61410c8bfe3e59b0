/*
 * Collects a short text shout-out and passes it to the base fragment's saveAndFinish. onCreateView
 * inflates the layout and attaches a text watcher to the comment field. Every edit runs
 * validateInputs, which turns the submit button on or off. On submit, the text is wrapped in a
 * UserInputShoutOut, the soft keyboard is hidden, and the object is saved.
 */
package nz.co.zenteto.userinputs.shoutout;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;

import nz.co.zenteto.R;
import nz.co.zenteto.userinputs.addcontent.AddContentBaseFragment;

public class AddContentShoutOutFragment extends AddContentBaseFragment {

    private EditText contentET;
    private Button submitButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_shoutout, container, false);

        contentET = view.findViewById(R.id.etComment);
        contentET.addTextChangedListener(inputValidationTextWatcher);

        submitButton = view.findViewById(R.id.btSubmit);
        // Starts disabled because the watcher runs only on edits, so an untouched empty field
        // could otherwise be submitted.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInputShoutOut userInputShoutOut = new UserInputShoutOut();
                userInputShoutOut.setContent(contentET.getText().toString());
                //Manual handling of the soft keyboard
                View view = getActivity().getCurrentFocus();
                //Check if the view is non-null
                if (view != null) {
                    // The keyboard is closed through the focused view's window token, before
                    // saveAndFinish runs, so it is not left open.
                    InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                saveAndFinish(userInputShoutOut);
            }

        });
        return view;
    }

    /**
     * Text watcher to validate inputs from the user
     */
    TextWatcher inputValidationTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // afterTextChanged is the only callback that does anything; the other two are
            // intentionally empty, so each finished edit re-validates once.
            validateInputs();
        }
    };

    /**
     * Method to validate form inputs
     */
    private void validateInputs(){
        // Five characters is the minimum, counting spaces: "hello" enables the button, "hi"
        // disables it again.
        if (contentET.getText().length() >= 5 ) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }



}
