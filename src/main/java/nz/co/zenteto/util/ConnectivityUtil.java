/*
 * Answers connectivity questions from the system services: whether an active connected network
 * exists, its kind as WiFi, Cellular or None, and the current WiFi connection info.
 */
package nz.co.zenteto.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Connectivity helper
 */
public class ConnectivityUtil {

    /**
     * Public labels returned by getConnectionType; because they are non-final statics, any code
     * could reassign them.
     */
    public static String NETWORK_WIFI = "WiFi", NETWORK_CELLULAR = "Cellular", NETWORK_NONE = "None";

    private static String CELLULAR_3G = "3G", CELLULAR_4G = "4G";

    private static NetworkInfo getNetworkInfo(Context context){

        return ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

    }

    public static boolean hasConnectivity(Context context){

        NetworkInfo networkInfo = getNetworkInfo(context); return networkInfo != null && networkInfo.isConnected();

    }

    /**
     * Reports WiFi or cellular only when the active network is connected or connecting; any other
     * network type, or no active network, gives NETWORK_NONE.
     */
    public static String getConnectionType(Context context, boolean detailed){

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo myNetworkInfo = connManager.getActiveNetworkInfo();

        if (myNetworkInfo != null && myNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI && myNetworkInfo.isConnectedOrConnecting()) {

            return NETWORK_WIFI;

        } else if (myNetworkInfo != null && myNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE && myNetworkInfo.isConnectedOrConnecting()) {

            switch (myNetworkInfo.getSubtype()){

                // With detailed set, LTE gives "4G" and the listed UMTS, HSPA, EHRPD and EVDO
                // subtypes give "3G"; without it every mobile subtype gives "Cellular".
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return detailed ? CELLULAR_4G : NETWORK_CELLULAR;

                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return detailed ? CELLULAR_3G : NETWORK_CELLULAR;

                // In detailed mode an unlisted subtype, such as a 2G one, returns null rather than
                // a label, so callers asking for detail must handle null.
                default: return detailed ? null : NETWORK_CELLULAR;

            }

        } else {

            return NETWORK_NONE;

        }

    }

    public static WifiInfo getWifiInfo(Context context){

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Returns null when the WiFi service is unavailable instead of throwing.
        return wm != null ? wm.getConnectionInfo() : null;

    }

}
