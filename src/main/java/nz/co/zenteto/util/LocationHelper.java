/*
 * Geographic helpers for positions and distances. calculateDerivedPosition projects a point along
 * a great circle, and getLocationBounds builds a north-west and south-east box around a centre.
 * getFormattedLocationInDegree prints coordinates as degrees, minutes and seconds.
 * getDistanceBetweenLastLocation measures from the last stored user location and returns 0 when
 * none is available, and getKMRounded and getKmRoundedCrow turn that 0 into the distance-unknown
 * text.
 */
package nz.co.zenteto.util;

import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Locale;

import nz.co.zenteto.GeoZoneApplication;
import nz.co.zenteto.R;

public class LocationHelper {

    public enum LocationBounds {TopLeft, BottomRight}


    /**
     * point.x is latitude and point.y is longitude, both in degrees; range is in metres and
     * bearing in degrees clockwise from north. Example: from (0, 0) with range 111195 m and
     * bearing 0, the angular distance is about 0.01745 rad, giving latitude 1° and longitude 0.
     * The result is cast to float, which keeps roughly seven significant digits.
     */
    public static PointF calculateDerivedPosition(PointF point,
                                                  double range, double bearing)
    {   double EarthRadius = 6371000; // m

        double latA = Math.toRadians(point.x);
        double lonA = Math.toRadians(point.y);
        double angularDistance = range / EarthRadius;
        double trueCourse = Math.toRadians(bearing);

        double lat = Math.asin(
                Math.sin(latA) * Math.cos(angularDistance) +
                        Math.cos(latA) * Math.sin(angularDistance)
                                * Math.cos(trueCourse));

        double dlon = Math.atan2(
                Math.sin(trueCourse) * Math.sin(angularDistance)
                        * Math.cos(latA),
                Math.cos(angularDistance) - Math.sin(latA) * Math.sin(lat));

        // Wraps longitude into [-π, π) so crossing the antimeridian stays in range. Adding 3π keeps
        // the dividend positive, since Java's % keeps its sign.
        double lon = ((lonA + dlon + 3 * Math.PI) % (Math.PI * 2)) - Math.PI;
        lat = Math.toDegrees(lat);
        lon = Math.toDegrees(lon);

        PointF newPoint = new PointF((float) lat, (float) lon);

        return newPoint;
    }


    public static LatLng toLatLng(Location location){
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * The service counts as enabled if either the GPS provider or the network provider is on.
     */
    public static boolean isLocationServiceEnabled() {
        LocationManager lm = (LocationManager) GeoZoneApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {
            // provider not available, treated as disabled
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {
            // provider not available, treated as disabled
        }

        if (gps_enabled || network_enabled)
            return true;
        else
            return false;
    }

    /**
     * Example: -36.8485 rounds to -132655 seconds. Integer division gives -36 degrees, and the
     * remainder -3055 becomes 3055, which is 50 minutes and 55 seconds, printed as 36°50'55"S. The
     * hemisphere letter comes from the original double, so -0.5 still prints S although its degree
     * part is 0.
     */
    public static String getFormattedLocationInDegree(double latDouble, double longDouble) {
        try {
            // round to whole seconds
            int latIntSeconds = (int) Math.round(latDouble * 3600);
            // calculate on the basis of total seconds
            int latDegrees = latIntSeconds / 3600;
            // keep only positive values
            latIntSeconds = Math.abs(latIntSeconds % 3600);
            int latMinutes = latIntSeconds / 60;
            latIntSeconds %= 60;

            int longIntSeconds = (int) Math.round(longDouble * 3600);
            // calculate on the basis of total seconds
            int longDegrees = longIntSeconds / 3600;
            // keep only positive values
            longIntSeconds = Math.abs(longIntSeconds % 3600);
            int longMinutes = longIntSeconds / 60;
            longIntSeconds %= 60;

            String latSegment = latDouble >= 0 ? "N" : "S";
            String lonSegment = longDouble >= 0 ? "E" : "W";

            return "" + Math.abs(latDegrees) + "°" + latMinutes + "'" + latIntSeconds + "\"" + latSegment + " | " + Math.abs(longDegrees) + "°" + longMinutes
                    + "'" + longIntSeconds + "\"" + lonSegment;
        } catch (Exception e) {
            // This fallback prints the raw decimal degrees with five decimals each, using the
            // default locale's number format.
            return String.format("%8.5f", latDouble) + "  " + String.format("%8.5f", longDouble);
        }
    }
    /**
     * 111111 m is taken as one degree of latitude, and 57.29577951308232 converts degrees to
     * radians; the longitude offset is the latitude offset times the absolute value of
     * cos(latitude). Example: a radius of 1111.11 m gives 0.01° of latitude and, at latitude 60°,
     * 0.005° of longitude. TopLeft adds the latitude offset and subtracts the longitude offset,
     * and BottomRight does the reverse.
     */
    public static HashMap<LocationBounds, LatLng> getLocationBounds(LatLng centerLatLng, float radiusM) {
        double distanceInDegreesLatitude = radiusM / 111111.0;
        double distanceInDegreesLongitude = Math.abs(Math.cos(centerLatLng.latitude/57.29577951308232) * distanceInDegreesLatitude);

        LatLng topLeftCornerBounds = new LatLng(centerLatLng.latitude + distanceInDegreesLatitude, centerLatLng.longitude-(distanceInDegreesLongitude));
        LatLng bottomRightCornerBounds = new LatLng(centerLatLng.latitude - distanceInDegreesLatitude, centerLatLng.longitude+(distanceInDegreesLongitude));

        HashMap<LocationBounds, LatLng> returnObject = new HashMap<>();
        returnObject.put(LocationBounds.TopLeft, topLeftCornerBounds);
        returnObject.put(LocationBounds.BottomRight, bottomRightCornerBounds);

        return returnObject;
    }

    /**
     * results[0] receives the distance in metres; the array also has room for the initial and
     * final bearings, which are ignored. A LocationException from the stored-location lookup
     * becomes 0.
     */
    public static Float getDistanceBetweenLastLocation(Context context, Location locationPOI) {
        try {
            float[] results = new float[3];
            Location locationUser = AppSettings.getLastFetchedLocation(context);
            Location.distanceBetween(locationUser.getLatitude(), locationUser.getLongitude(), locationPOI.getLatitude(), locationPOI.getLongitude(), results);
            return results[0];
        } catch (LocationException e) {
            return 0f;
        }

    }

    /**
     * 0 serves as the no-distance marker, so an exact zero distance also reads as unknown.
     * Example: 1234 m gives "1.2km " with a trailing space, and the default locale may print the
     * decimal point as a comma.
     */
    public static String getKMRounded(Context context, float distance) {
        if (distance != 0f) {
            return String.format(Locale.getDefault(), "%.1fkm ", distance / 1000f);
        } else {
            return context.getString(R.string.distance_unknown);
        }
    }

    /**
     * The crow_flies text is appended after the trailing space that getKMRounded leaves.
     */
    public static String getKmRoundedCrow(Context context, float distance) {
        if (distance != 0f) {
            return getKMRounded(context, distance) + context.getString(R.string.crow_flies);
        } else {
            return context.getString(R.string.distance_unknown);
        }
    }
}
