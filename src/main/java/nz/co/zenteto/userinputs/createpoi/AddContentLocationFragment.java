/*
 * Shows a Google map for choosing a location and hands the map centre to the superclass as a
 * Location. initMap creates a fused location client and requests the map asynchronously.
 * onMapReady stores the map and turns on the my-location layer, and 1.5 seconds later the camera
 * animates to the device's last known location. calculateMapCenter reads the visible region, so
 * onMapReady must have run first. A checkbox switches between satellite and normal map types.
 */
package nz.co.zenteto.userinputs.createpoi;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Handler;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import nz.co.zenteto.R;
import nz.co.zenteto.map.LiteMapFragment;

public class AddContentLocationFragment extends SuperAddContentLocationFragment {

    private GoogleMap map;
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Created when the fragment is constructed and used only for the delayed centring.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void initMap() {
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
        ((LiteMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    protected Location calculateMapCenter() {
        // Latitude is the mean of the far-left and near-right corners; for example, -40 and -42
        // give -41.
        VisibleRegion vr = map.getProjection().getVisibleRegion();
        double top = vr.farLeft.latitude;
        double bottom = vr.nearRight.latitude;
        double latitude = (top + bottom) / 2;
        double longitude = vr.nearRight.longitude;
        double left = vr.farLeft.longitude;
        // handle a visible region crossing the antimeridian
        if (longitude >= left) {
            longitude = (longitude + left) / 2;
        } else {
            longitude = (longitude + left + 360) / 2;
        }
        // The provider string is only a label; only latitude and longitude are set on the result.
        Location locCenter = new Location("provider");
        locCenter.setLatitude(latitude);
        locCenter.setLongitude(longitude);
        return locCenter;
    }

    @Override
    protected int getContentView() {
        return R.layout.add_poi_location;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // show satellite map
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            // show normal map
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * With lint's permission check suppressed, location permission must already be granted when
     * the map loads, or enabling the my-location layer fails.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Map settings.
        map = googleMap;
        map.setMyLocationEnabled(true);
        map.setOnMyLocationButtonClickListener(this);

        // Centring waits 1500 ms after the map is ready before it asks for the last location.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onCenterOnMap();
            }
        }, 1500);
    }

    @SuppressLint("MissingPermission")
    protected void onCenterOnMap() {
        Task<Location> locationResult = fusedLocationProviderClient.getLastLocation();
        // The listener is scoped to the activity and is skipped while the fragment is detached. A
        // null last location leaves the camera where it is; otherwise the camera moves to zoom 12
        // with no bearing or tilt.
        if (getActivity() != null) {
            locationResult.addOnCompleteListener(getActivity(), new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    if (task.isSuccessful() && map != null) {
                        Location location = task.getResult();
                        if (location != null) {
                            CameraPosition target = new CameraPosition(new LatLng(location.getLatitude(), location.getLongitude()), 12, 0, 0);
                            map.animateCamera(CameraUpdateFactory.newCameraPosition(target));
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false lets the map run its default my-location behaviour after this callback.
        return false;
    }
}
