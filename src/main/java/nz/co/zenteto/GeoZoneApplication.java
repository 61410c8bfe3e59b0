package nz.co.zenteto;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ProcessLifecycleOwner;

import nz.co.zenteto.app.AppStateObserver;
import nz.co.zenteto.util.ImageLoaderConfig;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Process set-up: keeps the application context for classes that have no context of their own,
 * configures the image loader before any screen displays an image and creates the graphics
 * factory the offline map tiles (MapsForgeTileProvider) are drawn with. AppStateObserver follows
 * the process lifecycle, so each move to the foreground or background is recorded.
 */
public class GeoZoneApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first, so getAppContext gives this context from here on; before onCreate it
        // returns null.
        appContext = getApplicationContext();
        ImageLoaderConfig.config(this);
        // Mapsforge drawing needs this factory, so it is created before any screen or tile
        // provider can use it.
        AndroidGraphicFactory.createInstance(this);
        // The observer is added last, so the steps above are done before any lifecycle change is
        // reported.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppStateObserver(this));
    }

    public static Context getAppContext() {
        return appContext;
    }
}
