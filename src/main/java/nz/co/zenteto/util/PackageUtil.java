package nz.co.zenteto.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtil {

    /**
     * The time the app was first installed, in milliseconds since the epoch; 0 when it cannot be
     * read.
     */
    public static long getFirstInstallInMilliseconds(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
