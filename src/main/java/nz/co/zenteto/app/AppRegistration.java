/*
 * Holds the stored user id, session key and booking id, plus a device token from the caller, as
 * the input to AppRegistrationTask.
 */
package nz.co.zenteto.app;

import android.content.Context;

import nz.co.zenteto.util.AppSettings;

public class AppRegistration {
    public final static String TAG = "AppRegistration";

    private long userId;
    private String sessionKey;
    private String thlBookingId;
    private String deviceToken;

    /**
     * Values are read from AppSettings once here, so later changes to the settings don't reach an
     * existing instance.
     */
    public AppRegistration(Context context, String deviceToken) {
        this.userId = AppSettings.getUserId(context);
        this.sessionKey = AppSettings.getSessionKey(context);
        this.deviceToken = deviceToken;
        this.thlBookingId = AppSettings.getTHLBookingId(context);
    }

    public long getUserId() {
        return userId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getThlBookingId() { return thlBookingId; }
}
