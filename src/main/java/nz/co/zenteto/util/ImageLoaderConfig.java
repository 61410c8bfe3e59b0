/*
 * Sets up the Universal Image Loader singleton and supplies the display options used with it.
 * config must run once, before anything displays through ImageLoader.getInstance(). It puts the
 * disk cache in the app's cache directory and names cached files by MD5 hash, so any URL maps to a
 * usable file name.
 */
package nz.co.zenteto.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class ImageLoaderConfig {

    public static void config(Context context){
        File cacheDir = StorageUtils.getCacheDirectory(context);
        // The second threadPoolSize call overrides the first, so the pool has 3 threads. The
        // memory cache takes an eighth of the app's heap, the library's own default share.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
            .denyCacheImageMultipleSizesInMemory()
            .threadPoolSize(5)
            .threadPoolSize(3)
            .diskCache(new UnlimitedDiskCache(cacheDir))
            .memoryCacheSize((int) (Runtime.getRuntime().maxMemory() / 8))
            .diskCacheFileCount(300)
            .diskCacheFileNameGenerator(new Md5FileNameGenerator())
            .build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha. EXACTLY scales images down to
     * the target size, and memory caching is left at the builder's default.
     */
    public static DisplayImageOptions getOptions(){
       return new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }
}
