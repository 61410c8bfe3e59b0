// Stand-in for the unserved library Crashlytics (com.crashlytics.sdk.android:crashlytics), written from
// the app's calls: there is no crash-report service here, so every call is written to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void setInt(String key, int value) {
        Log.d(TAG, "key " + key + " = " + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "user " + identifier);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception", throwable);
    }
}
