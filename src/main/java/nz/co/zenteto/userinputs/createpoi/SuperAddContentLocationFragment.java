/*
 * Base screen for picking the location of a user-submitted POI on a map. Subclasses supply the
 * layout, the map setup and the map center, while onCreateView wires a capture button that writes
 * the center's latitude and longitude into the POI and hands it to saveAndFinish. The map-type
 * toggle and the map callbacks of the implemented interfaces are handled by subclasses.
 */
package nz.co.zenteto.userinputs.createpoi;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import nz.co.zenteto.R;
import nz.co.zenteto.userinputs.UserInputPoi;
import nz.co.zenteto.userinputs.addcontent.AddContentBaseFragment;

public abstract class SuperAddContentLocationFragment extends AddContentBaseFragment implements GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback, CompoundButton.OnCheckedChangeListener {

    /**
     * Replaced in onCreateView by the base class's user inputable, which must be a UserInputPoi
     * for the cast to succeed.
     */
    protected UserInputPoi poi = new UserInputPoi();

    protected abstract int getContentView();

    protected abstract void initMap();

    protected abstract Location calculateMapCenter();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(getContentView(), container, false);
        Button capture = (Button) view.findViewById(R.id.buttonCaptureLocation);

        // initMap runs before poi is fetched, so subclass map setup cannot use the POI from
        // getUserInputable.
        initMap();

        poi = (UserInputPoi) getUserInputable();

        if(getUserInputType().equals("problem")){
            capture.setText(getResources().getString(R.string.submit));
        }

        // INIT BUTTON ACTIONS
        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location mapCenter = calculateMapCenter();

                poi.setLatitude(mapCenter.getLatitude());
                poi.setLongitude(mapCenter.getLongitude());

                saveAndFinish(poi);
            }
        });

        ToggleButton satelliteSwitch = (ToggleButton) view.findViewById(R.id.tbMapType);
        satelliteSwitch.setOnCheckedChangeListener(this);

        return view;
    }

}
