/*
 * Shows the voucher codes stored for a deal and lets the user view or email the receipt of its
 * order. onCreateDialog reads the deal's vouchers and orders from the local database, fills the
 * code list, and shows the receipt panel and buttons only when an order with a receipt link
 * exists. A valid email starts SendEmailTask, and its callback saves the returned order through
 * productOrderDAO. That field is set in onCreateDialog, so the callback depends on the dialog
 * having been built first.
 */
package nz.co.zenteto.deals.payment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.takeiteasy.materialexpansionpanel.panel.MaterialExpansionPanelView;

import java.util.List;

import nz.co.zenteto.GeoZoneApplication;
import nz.co.zenteto.R;
import nz.co.zenteto.deals.model.Deal;
import nz.co.zenteto.tasks.TaskCallback;
import nz.co.zenteto.tasks.TaskResult;
import nz.co.zenteto.util.StringUtil;
import nz.co.zenteto.util.UriUtil;

public class VoucherInformationDialogFragment extends DialogFragment {

    private ProductOrderDAO productOrderDAO;
    public static String DEAL_KEY = "deal";

    public static VoucherInformationDialogFragment newInstance(Deal deal) {
        VoucherInformationDialogFragment frag = new VoucherInformationDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(DEAL_KEY, deal);
        frag.setArguments(args);
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Use the Builder class for convenient dialog construction
        final View view = getActivity().getLayoutInflater().inflate(R.layout.alert_claim_success, null);
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        final Deal deal = getArguments().getParcelable(DEAL_KEY);

        // A missing deal gives an error dialog with only an OK button, and nothing is read from
        // the database.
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

        // The DAOs are given the application context, so they never refer to the activity.
        VoucherDAO voucherDAO = new VoucherDAO(getActivity().getApplicationContext());
        List<Voucher> vouchers = voucherDAO.getVouchersByDealId(deal.getId());
        productOrderDAO = new ProductOrderDAO(getActivity().getApplicationContext());
        List<ProductOrder> productOrders = productOrderDAO.getOrdersByDealId(deal.getId());
        String vouchersCodes = "";
        // Each code is followed by a newline, so vouchers "A1" and "B2" give "A1\nB2\n"; with no
        // vouchers the text stays empty.
        for (int i = 0; i < vouchers.size(); i++)
            vouchersCodes += vouchers.get(i).getVoucherCode() + "\n";
        TextView tvVouchers = (TextView) view.findViewById(R.id.tvVoucherCodes);
        tvVouchers.setText(vouchersCodes);
        // Only the first stored order for the deal is used for receipts; with no orders it is
        // null.
        final ProductOrder finalOrder = productOrders.size()>0?productOrders.get(0):null;
        final MaterialExpansionPanelView expansionPanelView = (MaterialExpansionPanelView) view.findViewById(R.id.sendReceiptExpansionPanel);
        expansionPanelView.setTitle(R.string.send_receipt);
        expansionPanelView.enableMarginAdjustment(false);
        expansionPanelView.hideButtons();
        expansionPanelView.hideSubTitle();
        expansionPanelView.collapse();
        // There are three cases: no order or an empty receipt link hides the panel, an order whose
        // receipt was already sent gets the resend title, and any other order keeps the send
        // title.
        if (finalOrder == null || finalOrder.getReceiptUrl().isEmpty()) {
            expansionPanelView.setVisibility(View.GONE);
        }
        else
        if(finalOrder.isReceiptSent()){
            expansionPanelView.setTitle(R.string.resend_receipt);
        }else
        {
            expansionPanelView.setTitle(R.string.send_receipt);
        }
        final EditText etEmail = (EditText) view.findViewById(R.id.etEmail);
        ImageView ivButton = (ImageView) view.findViewById(R.id.btSendReceipt);
        // mutate gives this button its own drawable state, so the tint below does not spread to
        // other views that share the same drawable.
        ivButton.getDrawable().mutate();
        ivButton.getDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.secondaryColor), PorterDuff.Mode.MULTIPLY);
        // With no order the send button is hidden, so its click handler only runs with a non-null
        // finalOrder.
        if(finalOrder==null)
            ivButton.setVisibility(View.GONE);
        ivButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A valid address is stored on the order before the background send. An invalid
                // one clears the field and shows the error as a red hint.
                if (StringUtil.isValidEmail(etEmail.getText())) {
                    finalOrder.setEmail(String.valueOf(etEmail.getText()));
                    expansionPanelView.collapse();
                    SendEmailTask sendEmailTask = new SendEmailTask(getContext(), sendReceiptCallback);
                    sendEmailTask.execute(finalOrder);
                } else {
                    etEmail.setText(null);
                    etEmail.setHint(R.string.email_invalid);
                    etEmail.setHintTextColor(getResources().getColor(R.color.action_red));
                }
            }
        });
        // Add action button
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        // The view-receipt button uses the same condition that keeps the panel visible: an order
        // with a non-empty receipt link.
        if (finalOrder != null && !finalOrder.getReceiptUrl().isEmpty())
            builder.setNeutralButton(R.string.view_receipt, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent webintent = new Intent(Intent.ACTION_VIEW, UriUtil.webSiteURI(finalOrder.getReceiptUrl()));
                    // The link opens in whatever app handles web URIs, as a new task, and the
                    // dialog then closes.
                    webintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(webintent);
                    dismiss();
                }
            });

        builder.setView(view);
        return builder.create();

    }

    /**
     * On success the order returned by the server is saved again with its vouchers left alone, so
     * the send state is kept; the dialog closes either way. The answer may come after the dialog
     * was recreated (the screen turned) or its screen saved its state, so the toast uses the
     * application and the dialog closes only while it is still added.
     */
    TaskCallback sendReceiptCallback = new TaskCallback() {
        @Override
        public <E> void taskComplete(TaskResult<E> taskResult) {
            if (taskResult.isSuccess()) {
                // The cast holds because SendEmailTask produces a TaskResult<ProductOrder>.
                ProductOrder order = (ProductOrder) taskResult.getResult();
                productOrderDAO.insertOrUpdate(order, false);
                Toast.makeText(GeoZoneApplication.getAppContext(), R.string.email_send_success, Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(GeoZoneApplication.getAppContext(), R.string.email_send_fail, Toast.LENGTH_LONG).show();
            }
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        }
    };

}
