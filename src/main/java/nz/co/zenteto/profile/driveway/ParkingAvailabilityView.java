/*
 * Custom LinearLayout that shows parking availability in one of two forms: up to four day rows for
 * a driveway, or one summary row for smart parking. Both forms share an error state for when there
 * is nothing to show. Every constructor calls init, which inflates the overview layout and keeps
 * the container that rows go into. The display methods then inflate row layouts, fill them from
 * the model objects and append them to that container.
 */
package nz.co.zenteto.profile.driveway;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.profile.smartpark.SmartParkingAvailability;
import nz.co.zenteto.util.StringUtil;

public class ParkingAvailabilityView extends LinearLayout {
    View mainLayout;
    LinearLayout daysWrapperLayout;
    public ParkingAvailabilityView(Context context) {
        super(context);
        init();
    }

    public ParkingAvailabilityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ParkingAvailabilityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ParkingAvailabilityView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
    private void init() {
        // View.inflate attaches the layout to this view as root, so later lookups through
        // mainLayout search this view's own children.
        mainLayout = View.inflate(getContext(), R.layout.parking_availability_overview, this);
        daysWrapperLayout = (LinearLayout) mainLayout.findViewById(R.id.llAvailavilityDaysWrapper);
    }
    /**
     * Hides the scrolling availability area and shows the message in its place. Both display
     * methods fall back to this when their list is null or empty.
     */
    public void displayError(String error) {
        if (mainLayout != null) {
            mainLayout.findViewById(R.id.availbilityScroll).setVisibility(GONE);
            mainLayout.findViewById(R.id.tvNoAvailabilty).setVisibility(VISIBLE);
            ((TextView) mainLayout.findViewById(R.id.tvNoAvailabilty)).setText(error);
        }
    }
    public void displayDrivewayAvailabilities(List<DrivewayAvailability> availabilities) {
        // Rows are appended to daysWrapperLayout without clearing it first, so a second call adds
        // to the rows already shown.
        if (availabilities != null && availabilities.size() > 0) {
            int index = 0;
            for (DrivewayAvailability item : availabilities) {
                // Only the first four entries get a row; later entries are walked over but
                // skipped, so a seven-day list shows four rows.
                if (index < 4) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Passing the parent with attachToRoot false lets the row take layout params
                    // from daysWrapperLayout, while addView below does the attaching.
                    View rowView = inflater.inflate(R.layout.parking_driveway_availability_day, daysWrapperLayout, false);
                    TextView tvDayOfWeek = (TextView) rowView.findViewById(R.id.tvDay);
                    tvDayOfWeek.setText(item.getDayDate());
                    TextView tvMonth = (TextView) rowView.findViewById(R.id.tvDate);
                    tvMonth.setText(item.getMonth());
                    DriveWayAvailabilityRate rate = item.getRate();
                    TextView tvPrice = (TextView) rowView.findViewById(R.id.tvPrice);
                    tvPrice.setText(rate.getAmountFormatted());
                    TextView tvAvailable = (TextView) rowView.findViewById(R.id.tvAvailable);
                    // A day with zero or fewer spots is marked sold out, and its day, month and
                    // price text are greyed with the disabled colour.
                    if (item.getSpotsAvailable() > 0) {
                        tvAvailable.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.action_green));
                        tvAvailable.setText(getResources().getString(R.string.available));
                    } else {
                        tvAvailable.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.disabled));
                        tvAvailable.setText(getResources().getString(R.string.soldout));
                        tvDayOfWeek.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled));
                        tvPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled));
                        tvMonth.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled));
                    }

                    daysWrapperLayout.addView(rowView);
                    index ++;
                }
            }
        } else {
            displayError(getResources().getString(R.string.no_availabiliyt));
        }

    }
    public void displaySmartParkingAvailabilities(List<SmartParkingAvailability> availabilities) {
        if (availabilities != null && availabilities.size() > 0) {

            // Only the first smart-parking entry is shown; any others are ignored.
            SmartParkingAvailability item = availabilities.get(0);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.parking_smart_availability, daysWrapperLayout, false);

            TextView tvDater = (TextView) rowView.findViewById(R.id.tvDay);
            // The string resource is a format template filled with the formatted date, the
            // available count and the total, in that order. The result goes through
            // StringUtil.getSpannedText before it is displayed.
            String text = String.format(getResources().getString(R.string.parking_smart_availability), item.getDateFromatted(), item.getAvailalbe(), item.getTotal());
            tvDater.setText(StringUtil.getSpannedText(text));

            TextView tvDescription = (TextView) rowView.findViewById(R.id.tvPrice);
            // The description line is hidden when the rate description is null or empty, rather
            // than shown blank.
            if (item.getRateDescription() != null && !item.getRateDescription().isEmpty()) {
                tvDescription.setText(item.getRateDescription());
            } else {
                tvDescription.setVisibility(GONE);
            }

            daysWrapperLayout.addView(rowView);

        } else {
            displayError(getResources().getString(R.string.no_availabiliyt));
        }
    }

}
