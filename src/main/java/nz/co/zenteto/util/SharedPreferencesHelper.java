/*
 * Wraps one private SharedPreferences file with typed store and read methods. Each store call
 * opens its own editor and applies a single value, so several settings are written as separate
 * edits. Each read returns a fixed default when the key is absent.
 */
package nz.co.zenteto.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {

    private static SharedPreferences getPreferences(Context context) {
        // The file name comes from the class's simple name, so renaming the class points every
        // call at a new, empty file.
        return context.getSharedPreferences(SharedPreferencesHelper.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public static void storeSetting(Context context, String key, String value) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        // apply updates the in-memory map at once and writes to disk in the background, so a later
        // read in the same process already sees the value.
        editor.apply();
    }

    public static void storeSetting(Context context, String key, int value) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void storeSetting(Context context, String key, float value) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static void storeSetting(Context context, String key, boolean value) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void storeSetting(Context context, String key, long value) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static String getSettingString(Context context, String key) {
        SharedPreferences sharedPref = getPreferences(context);
        // A missing key returns the default, so an absent setting cannot be told apart from a
        // stored "", 0, 0f, 0L or false. Reading a key that was stored with another type throws
        // ClassCastException.
        return sharedPref.getString(key, "");
    }

    public static int getSettingInt(Context context, String key) {
        SharedPreferences sharedPref = getPreferences(context);
        return sharedPref.getInt(key, 0);
    }

    public static float getSettingFloat(Context context, String key) {
        SharedPreferences sharedPref = getPreferences(context);
        return sharedPref.getFloat(key, 0);
    }

    public static long getSettingLong(Context context, String key) {
        SharedPreferences sharedPref = getPreferences(context);
        return sharedPref.getLong(key, 0);
    }

    public static boolean getSettingBool(Context context, String key) {
        SharedPreferences sharedPref = getPreferences(context);
        return sharedPref.getBoolean(key, false);
    }

    public static void clearPreferences(Context context) {
        // commit writes synchronously; its boolean result is not used here.
        getPreferences(context).edit().clear().commit();
    }
}
