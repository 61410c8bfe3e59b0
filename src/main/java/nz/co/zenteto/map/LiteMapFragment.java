/*
 * Shows a Google map with location and zoom gestures on, and keeps the camera across recreation.
 * onCreateView pulls any camera position saved under "cameraPosition" and requests the map
 * asynchronously. onMapReady configures the controls, moves the camera to that saved position or
 * to a default view, and then keeps the map reference. onSaveInstanceState reads that reference to
 * write the current camera back under the same key.
 */
package nz.co.zenteto.map;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Map fragment for Lite version of mobile application
 *
 */
public class LiteMapFragment extends SupportMapFragment implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs; a non-null value means the map can be read when saving state.
     */
    private GoogleMap googleMap;

    /**
     * Default camera target, latitude -42 and longitude 174, shown at zoom 6 when no saved
     * position exists.
     */
    private LatLng INITIAL_MAP_CENTER = new LatLng(-42, 174);
    private CameraPosition savedStateCameraPostion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (savedInstanceState != null) {
            savedStateCameraPostion = savedInstanceState.getParcelable("cameraPosition");
        }

        getMapAsync(this);
        return view;
    }

    /**
     * The caller must make sure location permission is granted before the map becomes ready, since
     * setMyLocationEnabled needs it.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {

        UiSettings settings = googleMap.getUiSettings();
        settings.setZoomGesturesEnabled(true);
        settings.setMyLocationButtonEnabled(true);
        settings.setZoomControlsEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setCompassEnabled(false);
        googleMap.setMyLocationEnabled(true);

        if (savedStateCameraPostion == null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(INITIAL_MAP_CENTER, 6));
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(savedStateCameraPostion));
        }

        this.googleMap = googleMap;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // the map may not be ready yet
        if (googleMap != null) {
            // This key must match the one read in onCreateView; if either side is renamed, the
            // restored camera is lost.
            outState.putParcelable("cameraPosition", googleMap.getCameraPosition());
        }
    }

}
