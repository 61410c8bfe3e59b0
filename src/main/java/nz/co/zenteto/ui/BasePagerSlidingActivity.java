/*
 * Base activity for screens with a collapsing header above a tabbed ViewPager. onCreate binds the
 * header, tab strip, pager and toolbar views and throws if the layout lacks them; subclasses then
 * call setHeaderText and setPagerAdapter, the latter also working out how far the header may move
 * up. Scroll callbacks from the current page's fragment move the header up to that limit and turn
 * its position into a 0 to 1 ratio that shrinks the header title, fades in the toolbar title and
 * fades in the toolbar background. On a page change the newly shown fragment is told the header's
 * visible height so its scroll can line up.
 */
package nz.co.zenteto.ui;

import android.annotation.TargetApi;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.flavienlaurent.notboringactionbar.AlphaForegroundColorSpan;

import nz.co.zenteto.BaseActivity;
import nz.co.zenteto.R;

public class BasePagerSlidingActivity extends BaseActivity implements ViewPager.OnPageChangeListener, ScrollTabFragmentInteraction {
    private ViewPager mainViewPager;
    protected ImageView headerImageView;

    private PagerSlidingTabStrip pagerSlidingTabStrip;

    protected Toolbar toolbar;

    private TextView headerTextView;
    private View headerView;
    /**
     * Reused for the theme lookup in getActionBarHeight.
     */
    private TypedValue typedValue = new TypedValue();
    /**
     * Cached action bar height in pixels; zero means not yet resolved.
     */
    private int mToolbarHeight;
    /**
     * Negative: the furthest the header may be translated upward.
     */
    protected float minHeaderTranslation;
    private ImageView icon;
    private TextView title;
    private float headerTitleSize;
    private AlphaForegroundColorSpan mAlphaForegroundColorSpan;
    private SpannableString mSpannableString;
    private float headerHeight;

    private BasePagerAdapter pagerAdapter;

    private static AccelerateDecelerateInterpolator sSmoothInterpolator
            = new AccelerateDecelerateInterpolator();
    /**
     * Scratch rectangles reused by interpolate on every scroll event.
     */
    private RectF mRect1 = new RectF();
    private RectF mRect2 = new RectF();

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        headerImageView = findViewById(R.id.psaHeaderImage);
        headerTextView = findViewById(R.id.psaTitleTv);
        headerView = findViewById(R.id.psaHeaderLayout);

        pagerSlidingTabStrip = findViewById(R.id.psaTabs);
        mainViewPager = findViewById(R.id.psaPager);
        toolbar = findViewById(R.id.psaToolbar);
        // mutate gives this toolbar its own drawable state, so setting its alpha does not fade
        // other views that use the same background resource; it starts fully transparent.
        toolbar.getBackground().mutate();
        toolbar.getBackground().setAlpha(0);

        icon = findViewById(R.id.toolbarIcon);
        title = findViewById(R.id.toolbarTitle);
        title.setTypeface(ResourcesCompat.getFont(this, R.font.axiforma));

        if(mainViewPager == null) {
            throw new IllegalArgumentException("Can't find id psaPager in layout");
        }

        if(toolbar == null) {
            throw new IllegalArgumentException("Can't find id psaToolbar in layout");
        }

        if(pagerSlidingTabStrip == null) {
            throw new IllegalArgumentException("Can't find id psaTabs in layout");
        }

        if(headerImageView == null) {
            throw new IllegalArgumentException("Can't find id psaHeaderImage in layout");
        }

        if(headerTextView == null) {
            throw new IllegalArgumentException("Can't find id psaTitleTv in layout");
        }

        if(headerView == null) {
            throw new IllegalArgumentException("Can't find id psaHeaderLayout in layout");
        }
    }

    /**
     * Must be called before scrolling starts, since setTitleAlpha uses mSpannableString; the text
     * size read here, after the typeface is set, is the base size that interpolate scales.
     */
    protected void setHeaderText(String title) {
        headerTextView.setText(title);
        headerTextView.setTypeface(ResourcesCompat.getFont(this, R.font.axiforma));
        headerTitleSize = headerTextView.getTextSize();
        mSpannableString = new SpannableString(title);
    }

    protected void setPagerAdapter(BasePagerAdapter pagerAdapter) {
        // Keeps up to four pages either side of the current one alive, so their fragments can
        // still take adjustScroll calls.
        mainViewPager.setOffscreenPageLimit(4);
        mainViewPager.setAdapter(pagerAdapter);

        this.pagerAdapter = pagerAdapter;

        pagerSlidingTabStrip.setViewPager(mainViewPager);
        // The listener is set on the strip, which forwards the page events of the pager it wraps
        // to this activity.
        pagerSlidingTabStrip.setOnPageChangeListener(this);

        pagerSlidingTabStrip.setTypeface(ResourcesCompat.getFont(this, R.font.axiforma), Typeface.NORMAL);
        pagerSlidingTabStrip.setTextColorResource(R.color.text_dark);
        pagerSlidingTabStrip.setIndicatorHeight(10);

        headerHeight = getResources().getDimensionPixelSize(R.dimen.header_height);
        float sliderTitleMinHeight = getResources().getDimensionPixelSize(R.dimen.slider_title_min_height);
        // Works out as -H + 2A + S; with header 300, action bar 56 and slider title 40 px it is
        // -(300 - 56 - 40) + 56 = -148, so the header may rise 148 px.
        minHeaderTranslation = -(headerHeight - getActionBarHeight() - sliderTitleMinHeight) + getActionBarHeight();
        mAlphaForegroundColorSpan = new AlphaForegroundColorSpan(ContextCompat.getColor(this, R.color.white));
    }

    @Override
    public void onPageSelected(int position) {
        ((ScrollTabFragment)pagerAdapter.getItem(position)).adjustScroll((int) (headerView.getHeight() + headerView.getTranslationY()), headerView.getHeight());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {
        // Only the current page drives the header, so scroll changes on offscreen pages leave it
        // alone.
        if (mainViewPager.getCurrentItem() == pagePosition) {
            final float scrollY = getScrollY(view);
            // Scroll of 100 px gives -100; scroll of 500 px gives -500, clamped to the limit of
            // -148.
            headerView.setTranslationY(Math.max(-scrollY, minHeaderTranslation));

            // Both values are negative, so the ratio runs from 0 at rest to 1 fully collapsed,
            // e.g. -100 / -148 ≈ 0.68.
            float ratio = clamp(headerView.getTranslationY() / minHeaderTranslation, 0.0f, 1.0f);
            interpolate(headerTextView, getActionBarIconView(), sSmoothInterpolator.getInterpolation(ratio));
            // Title alpha stays 0 until ratio ≈ 0.67 and reaches 1 at ratio 1 (0.8 gives 0.8);
            // toolbar alpha rises from 0 at ratio 0.4 to full at 0.5 (0.45 gives 0.5).
            setTitleAlpha(clamp(6.0F * ratio - 4.0F, 0.0F, 1.0F));
            setToolbarBackgroundAlpha(clamp(ratio * 10f - 4, 0f, 1f));
        }
    }

    @Override
    public void onScroll(ScrollView view, int x, int y, int oldX, int oldY, int pagePosition) {
        if (mainViewPager.getCurrentItem() == pagePosition) {
            // A ScrollView reports its offset directly, so no row-based estimate is needed.
            final float scrollY = view.getScrollY();
            headerView.setTranslationY(Math.max(-scrollY, minHeaderTranslation));

            float ratio = clamp(headerView.getTranslationY() / minHeaderTranslation, 0.0f, 1.0f);
            interpolate(headerTextView, getActionBarIconView(), sSmoothInterpolator.getInterpolation(ratio));
            setTitleAlpha(clamp(6.0F * ratio - 4.0F, 0.0F, 1.0F));
            setToolbarBackgroundAlpha(clamp(ratio * 10f - 4, 0f, 1f));
        }
    }

    /**
     * Estimates the list's scroll offset by treating every row as tall as the first visible child
     * and adding the header height once position 0 is off screen, e.g. first visible 2, row height
     * 100, top -30, header 300 gives 30 + 200 + 300 = 530; an empty list gives 0.
     */
    public float getScrollY(AbsListView listView) {
        final View c = listView.getChildAt(0);
        if (c == null) {
            return 0;
        }

        int firstVisiblePosition = listView.getFirstVisiblePosition();
        float headerHeightCalc = headerHeight;
        int top = c.getTop();

        // this is number of pixels to subtract from scroll to make header stay
        float headerHeight = 0;
        if (firstVisiblePosition >= 1) {
            headerHeight = headerHeightCalc;
        }

        return -top + firstVisiblePosition * c.getHeight() + headerHeight;
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(Math.min(value, max), min);
    }

    private void interpolate(TextView textView, View toView, float interpolation){
        getOnScreenRect(mRect1, textView);
        getOnScreenRect(mRect2, toView);

        // Scale moves from 1 toward the width ratio of the target view to the title, e.g. widths
        // 48 and 240 give 0.2, and interpolation 0.5 gives 1 + 0.5 * (0.2 - 1) = 0.6; the
        // rectangles are layout bounds inside each view's parent.
        float scaleX = 1.0F + interpolation * (mRect2.width() / mRect1.width() - 1.0F);

        // Scales of 0.6 or less are not applied, so the title keeps the last size set above that.
        if(scaleX > 0.6F) {
            headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX  , headerTitleSize * scaleX);
        }
    }

    private RectF getOnScreenRect(RectF rect, View view) {
        rect.set(view.getLeft(), view.getTop(), view.getRight() , view.getBottom());
        return rect;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public int getActionBarHeight() {
        // Resolved once, then served from the cache.
        if (mToolbarHeight != 0) {
            return mToolbarHeight;
        }

        // Newer platforms resolve the framework attribute, older ones the app's own actionBarSize
        // attribute.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
        } else {
            getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true);
        }

        mToolbarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        return mToolbarHeight;
    }

    private void setTitleAlpha(float alpha) {
        mAlphaForegroundColorSpan.setAlpha(alpha);
        // The span covers the whole title and is set again on each call, then reapplied with
        // setText so the new alpha is drawn.
        mSpannableString.setSpan(mAlphaForegroundColorSpan, 0, mSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(mSpannableString);
    }

    private void setToolbarBackgroundAlpha(float alpha) {
        // Maps 0 to 1 onto 0 to 255 with truncation, e.g. 0.5 gives 127.
        toolbar.getBackground().setAlpha((int) (alpha * 255));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private ImageView getActionBarIconView() {
        // The toolbar icon is the target whose width interpolate shrinks the header title toward.
        return icon;
    }

    @Override
    public View getHeaderView() {
        return headerView;
    }
}
