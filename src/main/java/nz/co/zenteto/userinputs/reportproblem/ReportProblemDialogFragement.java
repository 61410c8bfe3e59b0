/*
 * Shows a non-cancelable dialog that lists problem options for one point of interest and turns the
 * chosen option into a problem report. The poi arrives through the fragment arguments, and a fresh
 * UserInputPoi is built from its id. The main category decides whether any options appear at all,
 * and whether the full or the restricted option array is used. A tap on an option sets a problem
 * type on the UserInputPoi. It then either opens AddContentFlowActivity at a category or location
 * step, or shows ReportProblemSimpleInputDialogFragment to collect a comment. Finally this dialog
 * dismisses itself.
 */
package nz.co.zenteto.userinputs.reportproblem;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import nz.co.zenteto.R;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.category.Category;
import nz.co.zenteto.userinputs.UserInputPoi;
import nz.co.zenteto.userinputs.addcontent.AddContentFlowActivity;

public class ReportProblemDialogFragement extends DialogFragment {

    private PointOfInterest poi;
    private UserInputPoi userInputPoi;
    private String[] options;

    /**
     * Stores the poi under "poi" so that onCreateDialog can read it back, including after the
     * framework re-creates the fragment.
     */
    public static ReportProblemDialogFragement newInstance(PointOfInterest poi) {
        ReportProblemDialogFragement frag = new ReportProblemDialogFragement();
        Bundle args = new Bundle();
        args.putParcelable("poi", poi);
        frag.setArguments(args);
        return frag;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Depends on arguments set by newInstance. The UserInputPoi is rebuilt from the poi id
        // each time the dialog is created, so no earlier choice carries over.
        poi = getArguments().getParcelable("poi");
        userInputPoi = new UserInputPoi(poi.getId());
        // Declared final because the item click listener captures it to copy into the
        // UserInputPoi.
        final Category mainCategory = poi.getMainCategory(getContext());

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

        // Inflated with a null parent because the builder attaches the view to the dialog through
        // setView.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_report_problem, null);

        builder.setView(dialogView);

        String headingText = getActivity().getResources().getString(R.string.whats_wrong);
        ((TextView) dialogView.findViewById(R.id.tvDialogHeading)).setText(headingText);
        ((TextView) dialogView.findViewById(R.id.tvPoiId)).setText("(Poi ID: " + userInputPoi.getId() + ")");

        // When reporting is not allowed, neither adapter nor click listener is set, so the list
        // stays empty.
        if (mainCategory.canReportProblem()) {

            // Override the ArrayAdpaters getView() to set white background on the list items
            if (mainCategory.canEdit()) {
                // Categories that can be edited get the full option set, which the first click
                // branch relies on to offer editing.
                options = getResources().getStringArray(R.array.report_problem_options_all);
            } else {
                options = getResources().getStringArray(R.array.report_problem_options_restricted);
            }

            // The same options array supplies the row text here and is indexed by position in the
            // click listener, so both always refer to the same entry.
            ArrayAdapter<String> rpAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, options) {
                @NonNull
                @Override
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    // Background and font are applied on every call because ListView recycles row
                    // views.
                    view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                    ((TextView) view).setTypeface(ResourcesCompat.getFont(getContext(), R.font.axiforma));


                    return view;
                }
            };
            final ListView rpList = (ListView) dialogView.findViewById(R.id.lvList);
            rpList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Options are matched by comparing their text with string resources. Array
                    // entries must therefore equal those strings exactly. Any entry that matches
                    // none of the first three strings falls through to the "complicated" branch.
                    if (options[position].equals(getString(R.string.missing_wrong_information))) {
                        // Copies the poi's current main and other categories so that the edit flow
                        // starts from what the place already has.
                        userInputPoi.setMainCategory(mainCategory);
                        userInputPoi.setOtherCategories(poi.getAllCategories(getContext()));
                        userInputPoi.setProblemType("edit");

                        Intent intent = new Intent(getActivity(), AddContentFlowActivity.class);
                        // The UserInputPoi, with its problem type already set, travels to the flow
                        // as the "poi" extra.
                        intent.putExtra("poi", userInputPoi);
                        intent.putExtra(AddContentFlowActivity.ADD_CONTENT_KEY,
                                AddContentFlowActivity.ADD_CONTENT_POI_CATEGORY);
                        startActivity(intent);

                    } else if (options[position].equals(getString(R.string.location_slightly_wrong))) {
                        userInputPoi.setProblemType("change_location");
                        Intent intent = new Intent(getActivity(), AddContentFlowActivity.class);
                        intent.putExtra("poi", userInputPoi);
                        intent.putExtra(AddContentFlowActivity.ADD_CONTENT_KEY, AddContentFlowActivity.ADD_CONTENT_POI_LOCATION);
                        startActivity(intent);

                    } else if (options[position].equals(getString(R.string.doesnt_appear_to_be_here))) {
                        // "not_here" and "complicated" open no flow screen and only ask for a
                        // free-text comment.
                        userInputPoi.setProblemType("not_here");

                        ReportProblemSimpleInputDialogFragment
                                .newInstance(userInputPoi, R.string.please_tell_us_more)
                                .show(getActivity().getSupportFragmentManager(), "Not here");


                    }else {
                        userInputPoi.setProblemType("complicated");

                        ReportProblemSimpleInputDialogFragment
                                .newInstance(userInputPoi, R.string.please_tell_us_more)
                                .show(getActivity().getSupportFragmentManager(), "Not here");


                    }

                    // Runs after any of the branches. The follow-up dialog is shown through the
                    // activity's fragment manager, so it remains after this one closes.
                    ReportProblemDialogFragement.this.dismiss();
                }
            });
            rpList.setAdapter(rpAdapter);
        }

        AlertDialog dialog = builder.create();
        // Back presses and outside touches do not close the dialog. It closes through an option
        // click, which calls dismiss.
        dialog.setCancelable(false);
        return dialog;
    }
}
