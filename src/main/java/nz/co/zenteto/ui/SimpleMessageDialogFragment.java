/*
 * Shows a titled message with a single OK button. showDialog stores the title and message in the
 * fragment's arguments and shows it under the tag "SimpleDialog". onCreateDialog later reads them
 * back into an inflated layout, so the text survives the fragment being recreated.
 */
package nz.co.zenteto.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import nz.co.zenteto.R;

public class SimpleMessageDialogFragment extends DialogFragment {

    public static String MESSAGE_KEY = "message";
    public static String TITLE_KEY = "title";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.alert_simple_message, null);

        // Expects the arguments set by showDialog; a key missing from the Bundle gives null, which
        // the TextView shows as empty.
        Bundle args = getArguments();
        String message = args.getString(MESSAGE_KEY);
        String title = args.getString(TITLE_KEY);

        TextView tvTitle = view.findViewById(R.id.tvDialogHeading);
        tvTitle.setText(title);
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(message);

        builder.setView(view);
        // The listener is empty, so pressing OK only dismisses the dialog, which alert dialog
        // buttons do by default.
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        return builder.create();
    }

    public static void showDialog(final FragmentManager fragmentManager, final String title, final String message) {
        Bundle bundle = new Bundle();
        bundle.putString(TITLE_KEY, title);
        bundle.putString(MESSAGE_KEY, message);

        SimpleMessageDialogFragment dialogFragment = new SimpleMessageDialogFragment();
        dialogFragment.setArguments(bundle);
        // The tag lets the FragmentManager find the dialog later; each call adds a new dialog.
        dialogFragment.show(fragmentManager, "SimpleDialog");
    }
}
