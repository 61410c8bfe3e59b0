/*
 * Shows one suggestion's translated title and details in a Material alert dialog. The suggestion
 * travels as a Parcelable in the fragment arguments, so the fragment must be created through
 * newInstance. A Details button is added only when the suggestion has a link or a POI, and it
 * hands off to SuggestionInteractor. Cancel just dismisses the dialog.
 */
package nz.co.zenteto.Suggestion;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import nz.co.zenteto.R;

public class SuggestionDetailsDialogFragment extends DialogFragment {

    /**
     * Bundle key shared by newInstance when storing the suggestion and onCreateDialog when reading
     * it back.
     */
    public static String SUGGESTION_KEY = "suggestion";
    private ReserveDealDialogListener clickListener;

    public static SuggestionDetailsDialogFragment newInstance(Suggestion suggestion) {
        SuggestionDetailsDialogFragment f = new SuggestionDetailsDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable(SUGGESTION_KEY, suggestion);
        f.setArguments(args);
        return f;
    }

    public interface ReserveDealDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog, String apiKey);
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle dialogBundle) {
        super.onCreateDialog(dialogBundle);

        // getArguments() is non-null only when the fragment was built by newInstance; otherwise
        // this line throws NullPointerException.
        final Suggestion suggestion = getArguments().getParcelable(SUGGESTION_KEY);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        if (suggestion == null)
            return null;

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Title and details come out in the same language, falling back to English when the
        // suggestion has no title in the app language.
        SuggestionTranslationUtil suggestionTranslationUtil = new SuggestionTranslationUtil(getContext(), suggestion);
        View view = inflater.inflate(R.layout.alert_simple_message, null);
        ((TextView) view.findViewById(R.id.tvDialogHeading)).setText(suggestionTranslationUtil.getTitle());
        ((TextView) view.findViewById(R.id.tvMessage)).setText(suggestionTranslationUtil.getDetails());
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view);


        // Mirrors the two branches of SuggestionInteractor.startActivityClickEvent, so the button
        // appears only when a click would open something; a POI id of 0 means no POI.
        if (suggestion.getPoiId() != 0 || (suggestion.getLinkURL() != null && !suggestion.getLinkURL().isEmpty())) {
            builder.setNeutralButton(R.string.details, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The context is looked up when the button is clicked, not when the dialog is
                    // built.
                    SuggestionInteractor.startActivityClickEvent(getContext(), suggestion);
                }
            });
        }

        builder.setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SuggestionDetailsDialogFragment.this.dismiss();
            }
        });
        return builder.create();
    }

    @Override
    public void onDetach() {
        // The listener reference is dropped before the base class detaches, so the fragment keeps
        // no reference after detaching.
        clickListener = null;

        super.onDetach();
    }

}
