/*
 * Shows the deal notification setting as a single checkbox in a dialog. The box means
 * "notifications on" while the stored flag means "disabled", so the value is negated on the way in
 * and again on the way out; the OK button only closes the dialog.
 */
package nz.co.zenteto.deals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import nz.co.zenteto.R;
import nz.co.zenteto.util.AppSettings;

/**
 * Deal settings: turns the notifications for deals nearby on or off. A change is stored at once.
 */
public class SettingDealDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A one-element array, because the builder takes one checked state per item; unticked when
        // the stored flag says disabled.
        boolean[] checked = {!AppSettings.isDealNotificatonsDisabled(getContext())};
        return new MaterialAlertDialogBuilder(getActivity())
                .setTitle(R.string.setting_deal_title)
                .setMultiChoiceItems(new CharSequence[]{getString(R.string.setting_deal_notifications)}, checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Written on every tick or untick, so closing the dialog by any
                                // means keeps the last choice.
                                AppSettings.setDealNotificationDisabled(getContext(), !isChecked);
                            }
                        })
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
