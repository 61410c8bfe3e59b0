package nz.co.zenteto.profile;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.zenteto.R;
import nz.co.zenteto.favourite.FavouriteItem;
import nz.co.zenteto.favourite.FavouriteItemDAO;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.PointOfInterestDAO;
import nz.co.zenteto.poi.PointOfInterestTranslationUtil;
import nz.co.zenteto.poi.category.Category;
import nz.co.zenteto.poi.category.CategoryTranslationUtil;
import nz.co.zenteto.profile.gallery.GalleryImage;
import nz.co.zenteto.profile.gallery.GetGalleryTask;
import nz.co.zenteto.profile.gallery.ImageGalleryActivity;
import nz.co.zenteto.profile.gallery.ImageGalleryAdapter;
import nz.co.zenteto.tasks.TaskResult;
import nz.co.zenteto.ui.BasePagerAdapter;
import nz.co.zenteto.ui.BasePagerSlidingActivity;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.EventTracker;
import nz.co.zenteto.util.TintUtil;

/**
 * The profile of one place, given by the "poiId" extra. Shows the place's header, its gallery and
 * the tabs the subclass supplies, and lets the user favourite the place.
 */
public abstract class SuperProfileActivity
        extends BasePagerSlidingActivity
        implements GetGalleryTask.GalleryTaskCallback {

    protected PointOfInterest poi;

    /**
     * Where the profile was opened from, recorded with the "profile shown" event. The details tab
     * reads the same "origin" extra from the intent.
     */
    protected String origin;

    private FavouriteItemDAO favouriteItemDAO;

    private ViewPager galleryPager;
    private LinearLayout customCategoriesLayout;

    /**
     * Ids of the custom categories already shown. The details tab hands them over every time it
     * builds its view, so each one is added only once.
     */
    private Set<Integer> shownCustomCategoryIds = new HashSet<>();

    /**
     * The tabs of the profile, each built with its pager index as position.
     */
    protected abstract BasePagerAdapter getProfilePagerAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, which looks up the header, tabs and toolbar
        // in it.
        setContentView(R.layout.activity_profile);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        origin = intent.getStringExtra("origin");
        // Null when no place has this id, for example -1 from a notification without a poi id.
        poi = new PointOfInterestDAO(this).getPointOfInterestById(intent.getLongExtra("poiId", 0));
        favouriteItemDAO = new FavouriteItemDAO(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title fades in through toolbarTitle as the header collapses.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Customize toolbar
        toolbar.findViewById(R.id.toolbarIcon).setVisibility(View.GONE);
        ((TextView) toolbar.findViewById(R.id.toolbarTitle)).setText("");

        // Set and custom back drawable on the toolbar
        try {
            // Any failure in tinting the back icon is swallowed, and the default indicator stays.
            Drawable drawable_back = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
            drawable_back.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(drawable_back);
        } catch (Exception e) {
        }

        galleryPager = findViewById(R.id.vpProfileGallery);
        customCategoriesLayout = findViewById(R.id.llCustomCategories);

        if (poi != null) {
            //Setup header
            setHeaderText(poi.getName());
            if (!poi.getImage().isEmpty()) {
                ImageLoader.getInstance().displayImage(poi.getImageUrl(), headerImageView);
            } else {
                Category category = poi.getMainCategory(this);
                headerImageView.setImageResource(category.getPlaceholderImageId());
            }

            setPagerAdapter(getProfilePagerAdapter());

            // The gallery covers the header image once its images have loaded.
            if (!isGalleryDisabled()) {
                new GetGalleryTask(this, this).execute(poi.getId());
            }

            EventTracker.trackPoiEvent(this, "profile_shown", origin, poi.getId(),
                    new PointOfInterestTranslationUtil(this, poi).getPoiLanguage());
        } else {
            // With no place, an info message replaces the pager and the menu stays empty.
            findViewById(R.id.tvNoPoiInfo).setVisibility(View.VISIBLE);
            findViewById(R.id.frame_container).setVisibility(View.GONE);
        }
    }

    /**
     * The app can switch the gallery off for the places of one category.
     */
    private boolean isGalleryDisabled() {
        return AppSettings.isDisabledGalleryForCategory(this)
                && poi.containsCategoryId(this, AppSettings.getDisabledGalleryCategoryId(this));
    }

    /**
     * Shows the loaded images in the header; a tap opens them full screen. A failed or empty
     * result leaves the header image as it is.
     */
    @Override
    public void galleryTaskComplete(TaskResult<List<GalleryImage>> result) {
        if (!result.isSuccess() || result.getResult().isEmpty()) {
            return;
        }
        final ArrayList<GalleryImage> images = new ArrayList<>(result.getResult());
        galleryPager.setAdapter(new ImageGalleryAdapter(this, images, ImageGalleryAdapter.TYPE_CROP));
        galleryPager.setVisibility(View.VISIBLE);

        // The pager consumes the touches for swiping, so a tap is picked out of the same events.
        final GestureDetector tapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Intent intent = new Intent(SuperProfileActivity.this, ImageGalleryActivity.class);
                intent.putParcelableArrayListExtra(ImageGalleryActivity.ARG_RESOURCES, images);
                startActivity(intent);
                return true;
            }
        });
        galleryPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                tapDetector.onTouchEvent(event);
                // The pager still gets every event, so swiping keeps working.
                return false;
            }
        });
    }

    /**
     * Categories with a custom value are not drawn by the details tab but handed over here. Each
     * is shown once as an icon in the header; a tap on it shows the category's name.
     */
    public void handleCustomCategory(Category category) {
        if (!shownCustomCategoryIds.add(category.getId())) {
            return;
        }
        final String name = new CategoryTranslationUtil(this, category).getName();
        ImageView icon = (ImageView) getLayoutInflater().inflate(R.layout.button_category, customCategoriesLayout, false);
        icon.setImageResource(category.getIconResourceId());
        TintUtil.tintCategoryIconView(this, icon.getDrawable(), category.getIconId());
        icon.setContentDescription(name);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(SuperProfileActivity.this, name, Toast.LENGTH_SHORT).show();
            }
        });
        customCategoriesLayout.addView(icon);
        customCategoriesLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only a loaded place can be favourited.
        if (poi != null) {
            getMenuInflater().inflate(R.menu.menu_profile, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem favourite = menu.findItem(R.id.action_favourite);
        if (favourite != null) {
            favourite.setTitle(favouriteItemDAO.isFavourited(poi)
                    ? R.string.profile_favourite_remove : R.string.profile_favourite_add);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_favourite) {
            toggleFavourite();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the place to the favourites, or removes it when it is one already; the menu then shows
     * the opposite action.
     */
    private void toggleFavourite() {
        FavouriteItem favouriteItem = new FavouriteItem(poi, new Date());
        if (favouriteItemDAO.isFavourited(poi)) {
            favouriteItemDAO.deleteFavouriteItem(favouriteItem);
        } else {
            favouriteItemDAO.insertFavouriteItem(favouriteItem);
        }
        invalidateOptionsMenu();
    }
}
