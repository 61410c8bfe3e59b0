package nz.co.zenteto;

import android.app.Application;
import android.content.Context;

import nz.co.zenteto.util.ImageLoaderConfig;

/**
 * Process set-up: keeps the application context for classes that have no context of their own,
 * and configures the image loader before any screen displays an image.
 */
public class GeoZoneApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        ImageLoaderConfig.config(this);
    }

    public static Context getAppContext() {
        return appContext;
    }
}
