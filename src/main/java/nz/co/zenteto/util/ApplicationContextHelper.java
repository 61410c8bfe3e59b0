/*
 * Keeps one shared holder of the application Context, created lazily with double-checked locking
 * on the class. The Context is converted with getApplicationContext, so an Activity passed in is
 * not the one kept. Only the first call's context is used; later arguments are ignored once the
 * instance exists.
 */
package nz.co.zenteto.util;

import android.content.Context;

import androidx.annotation.NonNull;

public class ApplicationContextHelper {
    private static ApplicationContextHelper instance = null;

    private final Context mContext;

    private ApplicationContextHelper(@NonNull final Context context) {
        mContext = context.getApplicationContext();
    }

    public static ApplicationContextHelper getInstance(@NonNull final Context context) {
        ApplicationContextHelper localInstance = instance;
        if (localInstance == null) {
            synchronized (ApplicationContextHelper.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ApplicationContextHelper(context);
                }
            }
        }
        return localInstance;
    }

    public Context getContext() { return mContext; }
}
