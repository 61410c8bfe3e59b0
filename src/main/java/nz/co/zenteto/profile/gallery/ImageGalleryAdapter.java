/*
 * Pager adapter that gives each GalleryImage its own ImageView page and loads the picture from its
 * resized URL through the shared Universal Image Loader instance. The type string chosen at
 * construction picks cropping or fitting for every page. instantiateItem, isViewFromObject and
 * destroyItem together keep each page's key equal to its view.
 */
package nz.co.zenteto.profile.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.util.ImageLoaderConfig;

public class ImageGalleryAdapter extends PagerAdapter {
    private Context context;
    private List<GalleryImage> images;
    private String type;
    public static String TYPE_CROP = "crop";
    public static String TYPE_FULL_SCREEN = "full";
    private  ImageLoader loader = ImageLoader.getInstance();
    public ImageGalleryAdapter(Context context, List<GalleryImage> images, String type) {
        super();
        this.context = context;
        this.images = images;
        this.type = type;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView imageView = new ImageView(this.context);
        imageView.setBackgroundResource(R.drawable.image_background_repeat);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Only the exact "crop" value crops to fill; any other type, including "full", scales the
        // whole image to fit.
        if (this.type.equals(TYPE_CROP)) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        this.loader.displayImage(images.get(position).getUrl(), imageView, ImageLoaderConfig.getOptions());
        // The view itself is returned as the page key, which is why isViewFromObject can compare
        // by identity.
        container.addView(imageView, 0);
        return imageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added, since the key object is that view.
        container.removeView((ImageView) object);
    }
}
