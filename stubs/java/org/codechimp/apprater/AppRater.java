// Stand-in for the unserved library AppRater (org.codechimp.apprater), written from the app's calls:
// counts launches in SharedPreferences and, once enough days and launches have passed, asks the user
// to rate the app (rate / later / no).
package org.codechimp.apprater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

public class AppRater {

    private static final String PREFS = "apprater";
    private static final String DONT_SHOW_AGAIN = "dontshowagain";
    private static final String REMIND_LATER = "remindmelater";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String DATE_FIRST_LAUNCH = "date_firstlaunch";
    private static final String VERSION_CODE = "app_version_code";

    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static int launchesForRemindLater = LAUNCHES_UNTIL_PROMPT;
    private static boolean versionCodeCheck = false;
    private static boolean cancelable = true;

    public static void setNumLaunchesForRemindLater(int launches) {
        launchesForRemindLater = launches;
    }

    public static void setVersionCodeCheckEnabled(boolean enabled) {
        versionCodeCheck = enabled;
    }

    public static void setCancelable(boolean value) {
        cancelable = value;
    }

    /**
     * Call once per launch. A new version code (when the check is on) starts the counting again.
     */
    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (versionCodeCheck) {
            int versionCode = getVersionCode(context);
            if (prefs.getInt(VERSION_CODE, versionCode) != versionCode) {
                editor.putBoolean(DONT_SHOW_AGAIN, false);
                editor.putBoolean(REMIND_LATER, false);
                editor.putLong(LAUNCH_COUNT, 0);
                editor.putLong(DATE_FIRST_LAUNCH, 0);
            }
            editor.putInt(VERSION_CODE, versionCode);
            editor.apply();
        }

        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }

        long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        editor.putLong(LAUNCH_COUNT, launchCount);

        long firstLaunch = prefs.getLong(DATE_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong(DATE_FIRST_LAUNCH, firstLaunch);
        }
        editor.apply();

        int launchesNeeded = prefs.getBoolean(REMIND_LATER, false) ? launchesForRemindLater : LAUNCHES_UNTIL_PROMPT;
        if (launchCount >= launchesNeeded
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * DAY_MILLIS) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        // The title, message and button labels are fixed English text in this stub, while the
        // library takes them from its own string resources, which come in several translations.
        new AlertDialog.Builder(context)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!")
                .setCancelable(cancelable)
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            Log.w("AppRater", "no app store to open", e);
                        }
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Counting starts again, now against the remind-later number of launches.
                        prefs.edit()
                                .putBoolean(REMIND_LATER, true)
                                .putLong(LAUNCH_COUNT, 0)
                                .putLong(DATE_FIRST_LAUNCH, System.currentTimeMillis())
                                .apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
