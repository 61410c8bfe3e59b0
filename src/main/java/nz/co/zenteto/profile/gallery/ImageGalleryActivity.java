/*
 * Full-screen image gallery that reads the GalleryImage list passed in the Intent under
 * ARG_RESOURCES. It shows the list in a ViewPager through ImageGalleryAdapter in full-screen mode
 * and binds a page indicator only when there is more than one image.
 */
package nz.co.zenteto.profile.gallery;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

import nz.co.zenteto.BaseActivity;
import nz.co.zenteto.R;

public class ImageGalleryActivity extends BaseActivity {
    private List<GalleryImage> images;
    public static final String ARG_RESOURCES = "IMAGES";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        // The starting Intent must put a parcelable ArrayList under this key, because the size
        // check below reads the list directly.
        images = getIntent().getParcelableArrayListExtra(ARG_RESOURCES);
        ViewPager imagePagger = (ViewPager) this.findViewById(R.id.imagePager);
        imagePagger.setVisibility(View.VISIBLE);
        imagePagger.setAdapter(new ImageGalleryAdapter(this, images, ImageGalleryAdapter.TYPE_FULL_SCREEN));
        // With a single image the indicator is left unbound.
        if (images.size() > 1) {
            CirclePageIndicator circlePageIndicator = (CirclePageIndicator) this.findViewById(R.id.indicator);
            circlePageIndicator.setViewPager(imagePagger);
        }
    }
}
