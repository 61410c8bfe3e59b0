/*
 * Gives the POI details tab its directions and booking actions, on top of SuperPoiDetailsFragment,
 * whose poi field is used here. newInstance stores the tab position and the POI under the keys
 * "position" and "poi". Directions open in a fixed maps activity, with a toast if it cannot be
 * started. The booking button is shown and wired only for POIs that allow booking.
 */
package nz.co.zenteto.profile.details;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import nz.co.zenteto.R;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.UriUtil;

public class PoiDetailsFragment extends SuperPoiDetailsFragment {

    public static Fragment newInstance(int position, PointOfInterest poi) {

        PoiDetailsFragment f = new PoiDetailsFragment();
        Bundle b = new Bundle();
        b.putInt("position", position);
        b.putParcelable("poi", poi);
        f.setArguments(b);

        return f;
    }

    @Override
    protected void onDirectionsClick () {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, UriUtil.directionsURI(poi.getLatitude(),
                    poi.getLongitude(), poi.getName()));
            // Pins the intent to the Google Maps activity. If no such activity exists,
            // startActivity throws ActivityNotFoundException, which the catch below turns into a
            // toast.
            intent.setClassName ("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast toast = Toast.makeText (getActivity(), "Can't open directions. GoogleMaps application not found.", Toast.LENGTH_LONG);
            if (toast.getView() != null)
                toast.getView().setBackgroundColor(getResources().getColor(R.color.action_red));
            toast.show();
        }
    }

    @Override
    protected void setupBookinButton(Button button) {

            // When booking is off, the button is left untouched, including its visibility from the
            // layout.
            if (poi.isShowBooking()) {
                // Checked in order: main category id 164 in the app matched by isNZMCAApp gets
                // "Pay Park Fee"; otherwise any category id 173 gets donate_now; otherwise the
                // layout's label stays.
                if (AppSettings.isNZMCAApp(getContext()) && poi.getMainCategory(getContext()).getId() == 164) {
                    button.setText("Pay Park Fee");
                } else if (poi.containsCategoryId(getContext(), 173)) {
                    button.setText(getString(R.string.donate_now));
                }
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, UriUtil.webSiteURI(poi.getBookingUrl(getContext())));
                        // FLAG_ACTIVITY_NEW_TASK opens the booking page in a separate task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            }
    }
}
