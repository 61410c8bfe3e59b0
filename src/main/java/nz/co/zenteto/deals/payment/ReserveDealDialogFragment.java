/*
 * Asks how many vouchers of a deal to reserve and reports the choice to the host activity.
 * newInstance stores the Deal in the arguments, onAttach casts the host to
 * ReserveDealDialogListener, and onCreateDialog builds a spinner of counts from 1 to the deal's
 * per-user maximum with a live total. The pay button passes the selected count as text to the
 * listener, and onDetach drops the listener.
 */
package nz.co.zenteto.deals.payment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import nz.co.zenteto.R;
import nz.co.zenteto.deals.model.Deal;
import nz.co.zenteto.util.CurrencyUtil;

public class ReserveDealDialogFragment extends DialogFragment {
    /**
     * Argument key shared by newInstance and onCreateDialog.
     */
    public static String DEAL_KEY = "deal";

    public interface ReserveDealDialogListener {
        /**
         * choice is the spinner label, a decimal count such as "2", not a position.
         */
        public void onDialogPositiveClick(DialogFragment dialog, String choice);
    }

    private ReserveDealDialogListener clickListener;

    public static ReserveDealDialogFragment newInstance(Deal deal) {
        ReserveDealDialogFragment frag = new ReserveDealDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(DEAL_KEY, deal);
        frag.setArguments(args);
        return frag;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ReserveDealDialogListener so we can send events to the host
            clickListener = (ReserveDealDialogListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Use the Builder class for convenient dialog construction
        final Deal deal = getArguments().getParcelable(DEAL_KEY);
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

        // A missing deal gives a dialog with only a message and an OK button, so there is no pay
        // button and the listener is not called.
        if (deal == null) {
            builder.setTitle("An error has occured");
            builder.setMessage("Sorry but an unrecoverable error has occured. Please try again.");
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            return builder.create();
        }

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View v = getActivity().getLayoutInflater().inflate(R.layout.alert_claim_many_vouchers, null);
        final Spinner spinner = (Spinner) v.findViewById(R.id.spinner1);
        // One label per allowed count; a maximum of 3 gives the items "1", "2", "3".
        String[] items = new String[deal.getMaximumRedemptionsPerUser()];
        for (int i = 0; i < deal.getMaximumRedemptionsPerUser(); i++)
            items[i] = String.valueOf(i + 1);
        spinner.setSelection(1);
        // With a maximum of 1 there is a single choice, so the spinner is disabled.
        if (deal.getMaximumRedemptionsPerUser() == 1)
            spinner.setEnabled(false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tvCosts = (TextView) v.findViewById(R.id.tvCosts);
                // The total is the discounted unit price times the chosen count; at 12.50 and
                // position 1 (label "2") it shows "$" followed by formatPrice(25.0).
                tvCosts.setText("$" + CurrencyUtil.formatPrice((deal.getDiscountedPriceFloat() * Integer.parseInt(items[position]))));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinner.setSelection(1);
        spinner.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, items));
        builder.setView(v);
        // Add action button
        builder.setPositiveButton(R.string.pay_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the label at the current selection from the adapter, so the host receives
                // the count text rather than an index.
                clickListener.onDialogPositiveClick(ReserveDealDialogFragment.this, (String) spinner.getItemAtPosition(spinner.getSelectedItemPosition()));
            }
        });
        return builder.create();
    }


    @Override
    public void onDetach() {
        // The fragment no longer holds a reference to the host activity once it leaves it.
        clickListener = null;
        super.onDetach();
    }
}
