/*
 * Checks the header gallery of a place's profile. For place 101 the pager must be shown with two
 * pages, and a tap on it must start ImageGalleryActivity carrying the same two images. For place
 * 612 the pager must be gone. setUp runs ProfileDriver.startAndPoll before each test so that the
 * database holds the places, and each profile is then opened as from a notification.
 */
package nz.co.zenteto.profile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.zenteto.AppDriver;
import nz.co.zenteto.R;
import nz.co.zenteto.profile.gallery.GalleryImage;
import nz.co.zenteto.profile.gallery.ImageGalleryActivity;
import stubs.server.StubServer;

/**
 * The gallery in a profile's header: the place's images from the stand-in; a tap opens them full
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileGalleryTest {

    @Rule
    public final AppDriver.Backend backend = new AppDriver.Backend();

    @Before
    public void setUp() throws Exception {
        ProfileDriver.startAndPoll();
    }

    @Test
    public void headerShowsThePlacesImagesAndATapOpensThemFullScreen() throws Exception {
        ProfileActivity profile = ProfileDriver.open(101);

        ViewPager gallery = profile.findViewById(R.id.vpProfileGallery);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        assertEquals(2, gallery.getAdapter().getCount());
        // A tap is a down and an up at the same point, 40 by 40 pixels, 50 ms apart. Both events
        // take now as the gesture's down time, and the gap is well under the platform's long-press
        // timeout.
        long now = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 40, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 40, 40, 0));

        Intent intent = AppDriver.nextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), intent.getComponent().getClassName());
        ArrayList<GalleryImage> images = intent.getParcelableArrayListExtra(ImageGalleryActivity.ARG_RESOURCES);
        assertEquals(2, images.size());
        assertEquals(StubServer.baseUrl() + "/api-v1/photos/image/9101/800x600.png", images.get(0).getUrl());
        // The captured intent is launched by hand, and the full-screen pager must show the same
        // two images the intent carries.
        ImageGalleryActivity fullScreen = (ImageGalleryActivity) AppDriver.launch(intent);
        assertEquals(2, ((ViewPager) fullScreen.findViewById(R.id.imagePager)).getAdapter().getCount());
    }

    @Test
    public void placeWithoutImagesKeepsItsHeaderImage() throws Exception {
        ProfileActivity profile = ProfileDriver.open(612);

        assertEquals(View.GONE, profile.findViewById(R.id.vpProfileGallery).getVisibility());
    }
}
