/*
 * Builds the details tab for one point of interest that is passed in the fragment arguments,
 * filling a single inflated layout with its description, fees, hours, categories, deals, videos
 * and links, and hiding each section whose data is empty. The host activity must implement
 * ScrollTabFragmentInteraction: the fragment reads the header height from it to set the starting
 * scroll offset and reports each scroll change back to it with the tab position. For driveway or
 * smart-parking places, background tasks fetch availability and their callbacks later fill the
 * availability view and relabel the booking button through the root view kept in a field.
 * Subclasses supply the directions action and the booking button setup.
 */
package nz.co.zenteto.profile.details;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import br.tiagohm.markdownview.MarkdownView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.takeiteasy.materialexpansionpanel.panel.MaterialExpansionPanelView;

import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.deals.PoiDealListActivity;
import nz.co.zenteto.deals.details.DealActivity;
import nz.co.zenteto.deals.model.Deal;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.PointOfInterestDAO;
import nz.co.zenteto.poi.PointOfInterestTranslationUtil;
import nz.co.zenteto.poi.category.Category;
import nz.co.zenteto.poi.category.CategoryTranslationUtil;
import nz.co.zenteto.profile.ProfileActivity;
import nz.co.zenteto.profile.SuperProfileActivity;
import nz.co.zenteto.profile.driveway.DrivewayAvailability;
import nz.co.zenteto.profile.driveway.DrivewayAvailabilityTask;
import nz.co.zenteto.profile.driveway.ParkingAvailabilityView;
import nz.co.zenteto.profile.smartpark.SmartParkingAvailability;
import nz.co.zenteto.profile.smartpark.SmartParkingAvailabilityTask;
import nz.co.zenteto.tasks.TaskResult;
import nz.co.zenteto.ui.MarkdownStyle;
import nz.co.zenteto.ui.NotifyingScrollView;
import nz.co.zenteto.ui.ScrollTabFragment;
import nz.co.zenteto.ui.ScrollTabFragmentInteraction;
import nz.co.zenteto.userinputs.reportproblem.ReportProblemDialogFragement;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.CountryUtil;
import nz.co.zenteto.util.CypherException;
import nz.co.zenteto.util.EventTracker;
import nz.co.zenteto.util.LanguageUtil;
import nz.co.zenteto.util.LocationException;
import nz.co.zenteto.util.TintUtil;
import nz.co.zenteto.util.UriUtil;

public abstract class SuperPoiDetailsFragment extends Fragment implements NotifyingScrollView.OnScrollChangedListener, ScrollTabFragment, DrivewayAvailabilityTask.DrivewayAvailabilityTaskCallback {

    /**
     * Argument key under which the tab index is stored; onCreate reads it back into mPosition.
     */
    protected static final String ARG_POSITION = "position";
    /**
     * Tab index of this fragment, passed with every scroll event so the host can tell which tab
     * scrolled.
     */
    protected int mPosition;

    protected ScrollTabFragmentInteraction activityInteractionCallback;


    protected PointOfInterest poi;
    /**
     * Root view from onCreateView, kept so the asynchronous availability callbacks can look up
     * views after creation has returned.
     */
    private View v;


    protected NotifyingScrollView scrollView;
    private Button bookingButon;


    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            activityInteractionCallback = (ScrollTabFragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ScrollTabFragmentInteraction");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPosition = getArguments().getInt(ARG_POSITION);
        poi = getArguments().getParcelable("poi");

    }

    @Override    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds every section in one pass; the scroll view is looked up before adjustScroll so
        // that call can apply the offset at once.
        super.onCreateView(inflater, container, savedInstanceState);
        v = inflater.inflate(R.layout.fragment_poi_details, container, false);

        scrollView = (NotifyingScrollView) v.findViewById(R.id.svDetails);

        // Passes the visible header height (height plus translationY) and the full height; with
        // height 300 and translationY -120 the scroll view starts at 300 - 180 = 120, matching how
        // far the header is pushed up.
        adjustScroll((int) (activityInteractionCallback.getHeaderView().getHeight() + activityInteractionCallback.getHeaderView().getTranslationY()), activityInteractionCallback.getHeaderView().getHeight());

        bookingButon = (Button) v.findViewById(R.id.btCheckAvailability);

        PointOfInterestTranslationUtil poiTranslation = new PointOfInterestTranslationUtil(getContext(), poi);
        Category mainCategory = poi.getMainCategory(getContext());

        // Three cases: no details and no comment hides the whole description block; no details but
        // a comment hides only the markdown view so the notes still show; otherwise the details
        // are rendered as markdown.
        if (poiTranslation.getDetails().isEmpty() && poi.getComment().isEmpty()) {
            v.findViewById(R.id.wrapperDescription).setVisibility(View.GONE);
        } else if (poiTranslation.getDetails().isEmpty()) {
            v.findViewById(R.id.tvDescription).setVisibility(View.GONE);
        } else {
            MarkdownView webView = (MarkdownView) v.findViewById(R.id.tvDescription);
            webView.addStyleSheet(new MarkdownStyle(getActivity()));

            webView.loadMarkdown(
                    poiTranslation.getDetails());
            // Serves cached content before going to the network, with an app cache capped at 8 *
            // 1024 * 1024 = 8,388,608 bytes stored in the activity's cache directory.
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
            webView.getSettings().setAppCachePath(getActivity().getCacheDir().getAbsolutePath());
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAppCacheEnabled(true);
        }

        if (poi.getComment().isEmpty()) {
            v.findViewById(R.id.tvNotes).setVisibility(View.GONE);
        } else {
            TextView notesTextView = (TextView) v.findViewById(R.id.tvNotes);
            notesTextView.setText(poi.getComment());
        }

        //// FEES AND HOURS
        if (poi.getFees().isEmpty()) {
            v.findViewById(R.id.wrapperFees).setVisibility(View.GONE);
        } else {
            ((ImageView) v.findViewById(R.id.tvFeesTitle)).getDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.icon_dark), PorterDuff.Mode.MULTIPLY);
            TextView feesTextView = (TextView) v.findViewById(R.id.tvFees);
            feesTextView.setText(String.valueOf(poi.getFees()));
            // The fee note is shown only when the main category id is 114 or 4, and hidden for
            // every other category.
            if (mainCategory.getId() == 114 || mainCategory.getId() == 4) {
                v.findViewById(R.id.tvFeeNote).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.tvFeeNote).setVisibility(View.GONE);
            }
        }
        if (poi.getHours().isEmpty()) {
            v.findViewById(R.id.wrapperHours).setVisibility(View.GONE);
        } else {

            ((ImageView) v.findViewById(R.id.tvHoursTitle)).getDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.icon_dark), PorterDuff.Mode.MULTIPLY);
            TextView hoursTextView = (TextView) v.findViewById(R.id.tvHours);
            hoursTextView.setText(String.valueOf(poi.getHours()));
        }

        // Coordinates and directory number start hidden and are shown only when the app-settings
        // check passes and the directory id is positive.
        v.findViewById(R.id.tvCoordinates).setVisibility(View.GONE);
        v.findViewById(R.id.tvNzmcaDirectoryId).setVisibility(View.GONE);

        if (AppSettings.isNZMCAApp(getContext()) && poi.getNzmcaDirectoryId() > 0) {
            v.findViewById(R.id.tvCoordinates).setVisibility(View.VISIBLE);
            TextView coordinates = (TextView) v.findViewById(R.id.tvCoordinates);
            // String.format uses the default locale with five decimals, so a latitude of -41.2865
            // and longitude of 174.7762 appear as the label, then "-41.28650   174.77620" with
            // three spaces between them.
            coordinates.setText(getString(R.string.coordinate) + ": " + String.format("%.5f", poi.getLatitude()) + "   " + String.format("%.5f", poi.getLongitude()));
            TextView nzmcaDirectoryId = (TextView) v.findViewById(R.id.tvNzmcaDirectoryId);
            nzmcaDirectoryId.setText("Travel Directory #" + poi.getNzmcaDirectoryId());
            v.findViewById(R.id.tvNzmcaDirectoryId).setVisibility(View.VISIBLE);

        }



        // Availability is fetched only for driveway main categories that allow booking; the result
        // arrives later in drivewayAvailabilityTaskCompleete.
        if (mainCategory.isDriveway() && poi.isShowBooking()) {
            DrivewayAvailabilityTask task = new DrivewayAvailabilityTask(getContext(), this);
            task.execute(poi.getId());
        }


        // Places in category 233 leave the booking button to the smart-parking callback; all
        // others set it up right away, and a driveway task may still relabel and set it up again
        // when it succeeds.
        if(poi.containsCategoryId(getContext(),233)){
            SmartParkingAvailabilityTask smartpaktask = new SmartParkingAvailabilityTask(getContext(), smartParkingCallback);
            smartpaktask.execute(poi.getId());
        }else {
            setupBookinButton(bookingButon);
        }
        v.findViewById(R.id.btDirections).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The tap is tracked before the subclass handles it, so tracking happens even if
                // onDirectionsClick fails.
                EventTracker.trackPoiEvent(getContext(),"profile_directions",null, poi.getId(),null);
                onDirectionsClick();
            }
        });


        // An empty address falls back to the generic directions text, so this line is never left
        // blank.
        if (!poi.getAddress().isEmpty()) {
            TextView directions = (TextView) v.findViewById(R.id.tvDirectionsAddress);
            directions.setText(poi.getAddress());
        } else {
            TextView directions = (TextView) v.findViewById(R.id.tvDirectionsAddress);
            directions.setText(R.string.directions);
        }
        // Extra directions text is made visible only when present; otherwise the view keeps its
        // layout default.
        if (!poi.getDirections().isEmpty()) {
            TextView directions = (TextView) v.findViewById(R.id.tvDirectionsInfo);
            directions.setVisibility(View.VISIBLE);
            directions.setText(poi.getDirections());
        }

        if (mainCategory.getCustom() != null) {
                // Custom categories are handed to the host, which must be a SuperProfileActivity
                // or this cast throws.
                SuperProfileActivity activity = (SuperProfileActivity) getActivity();
                activity.handleCustomCategory(mainCategory);
        }

        ///// INITIALISE CATEGOTRY
        final MaterialExpansionPanelView mep = (MaterialExpansionPanelView) v.findViewById(R.id.categoryExpansionPanel);
        mep.hideButtons();
        mep.enableMarginAdjustment(false);
        mep.collapse();
        LinearLayout categories = (LinearLayout) v.findViewById(R.id.lvCategories);
        LinearLayout facilities = (LinearLayout) v.findViewById(R.id.llFacilitiesIcons);
        List<Category> secondaryCategories = poi.getSecondaryCategories(getContext());
        List<Category> poiFacilities = poi.getFacilities(getContext());

        // The panel is hidden when there are no secondary categories and no facilities; this check
        // runs before the maximum-stay entry below is added.
        if (secondaryCategories.size() == 0 && poiFacilities.size() == 0) {
            mep.setVisibility(View.GONE);
        }

        if (poi.getMaximumStay() != null) {
            // Builds a stand-alone category for the maximum stay, with icon id 2011 and a name
            // such as the stay value followed by the translated "maximum stay" text, drawn in the
            // plain style.
            Category category = new Category();
            category.setIconId(2011);
            category.setNameEn(poi.getMaximumStay() + " " + getString(R.string.maximum_stay));
            addCategoryIconsToLayout(category, inflater, facilities, false);
            addCategoryRowToLayout(category, inflater, categories, false);
        }


        // Secondary categories are drawn in the main style with a coloured round background;
        // entries with icon id 0 are skipped and custom ones go to the host instead of the
        // layouts.
        for (Category category : secondaryCategories) {
            if (category.getCustom() == null) {
                if (category.getIconId() != 0) {
                    addCategoryIconsToLayout(category, inflater, facilities, true);
                    addCategoryRowToLayout(category, inflater, categories, true);

                }

            } else {
                    SuperProfileActivity activity = (SuperProfileActivity) getActivity();
                activity.handleCustomCategory(category);
            }
        }

        // Facilities follow the same rules as secondary categories but use the plain, dark-tinted
        // style.
        for (final Category category : poiFacilities) {
            if (category.getCustom() == null) {
                if (category.getIconId() != 0) {
                    addCategoryIconsToLayout(category, inflater, facilities, false);
                    addCategoryRowToLayout(category, inflater, categories, false);

                }

            } else {
                    SuperProfileActivity activity = (SuperProfileActivity) getActivity();
                activity.handleCustomCategory(category);
            }
        }


        v.findViewById(R.id.btReportProblem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The report dialog is shown in the child fragment manager so it is tied to this
                // fragment.
                ReportProblemDialogFragement.newInstance(poi).show(getChildFragmentManager(), "Report problem");
            }
        });

        View cvCampResponsible = v.findViewById(R.id.cvCampResponsible);
        // The video card appears only when the setting allows it, the main category id is 5 and
        // the place's country matches the id CountryUtil gives for NZ.
        if (AppSettings.showCampResponsibleVideo(getContext()) && mainCategory.getId() == 5 && poi.getCountryId() == CountryUtil.getCountryIdByName(CountryUtil.NZ)) {
            cvCampResponsible.setVisibility(View.VISIBLE);
        } else {
            cvCampResponsible.setVisibility(View.GONE);
        }
        cvCampResponsible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://www.youtube.com/watch?v=iJqWuJyffCU";
                // Picks the video by app language: German, French and Chinese codes get their own
                // link and any other code keeps the default one.
                String languageCode = LanguageUtil.getLanguage(getContext());
                if (languageCode.equals("de")) {
                    url = "https://www.youtube.com/watch?v=bqluqPbpur8";
                } else if (languageCode.equals("fr")) {
                    url = "https://www.youtube.com/watch?v=IZJPY8TO87c";
                } else if (languageCode.equals("zh")) {
                    url = "https://www.youtube.com/watch?v=7ISGXVGeiVQ";
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });

        View wrapperOpenDeal = v.findViewById(R.id.wrapperOpenDeal);
        Button buttonViewDeals = (Button) v.findViewById(R.id.btViewDeals);
        final List<Deal> deals = poi.getDeals(getContext());
        // The deals block is hidden when there are no deals or when the profile was opened from a
        // deal screen, which avoids linking back to where the user came from.
        if (deals != null && !getActivity().getIntent().getStringExtra("origin").equals("deal")) {
            // One deal opens it directly and shows its title; otherwise the text shows the first
            // deal's discounted price and the button opens the list of all deals for this place.
            if (deals.size() == 1) {
                buttonViewDeals.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), DealActivity.class);
                        intent.putExtra("deal", deals.get(0));
                        intent.putExtra("origin", "profile");

                        startActivity(intent);
                    }
                });
                ((TextView) v.findViewById(R.id.tvDealName)).setText(deals.get(0).getTitle());


            } else {
                ((TextView) v.findViewById(R.id.tvDealName)).setText(String.format(getString(R.string.deals_from), deals.get(0).getDiscountedPriceFormattedWithoutCurrency()));
                buttonViewDeals.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), PoiDealListActivity.class);
                        intent.putExtra("poi", poi);
                        startActivity(intent);
                    }
                });
                buttonViewDeals.setText(getString(R.string.deals));
            }
        } else {
            wrapperOpenDeal.setVisibility(View.GONE);
        }

        View btnProfileVideo = v.findViewById(R.id.btnProfileVideo);

        // The listener is attached even when the button is hidden; it opens the profile video URL
        // in an external viewer.
        if(poi.isShowProfileVideo()){
            btnProfileVideo.setVisibility(View.VISIBLE);
        }
        else
        {
            btnProfileVideo.setVisibility(View.GONE);
        }



        btnProfileVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, UriUtil.webSiteURI(poi.getProfileVideoUrl()));
                startActivity(intent);
            }
        });


        // Places on the free plan also show up to two nearby premium places; a lookup failure is
        // only printed, and the section is made visible only when at least one place is found.
        if (poi.isFreePlanBusiness(getContext())) {
            try {
                PointOfInterestDAO pointOfInterestDAO = new PointOfInterestDAO(getActivity());

                Location location = AppSettings.getLastFetchedLocation(getContext());
                List<PointOfInterest> nearestPremiumPois = pointOfInterestDAO.getNearestPremiumPois(location, poi);

                if (nearestPremiumPois.size() > 0) {
                    v.findViewById(R.id.wrapperCampgroundAds).setVisibility(View.VISIBLE);

                    // i counts shown entries and prev holds the first one; with places A (category
                    // 5), B (category 5) and C (category 7), A is shown, B is skipped and C is
                    // shown, then count reaches 2 and the loop ends.
                    int i = 1;
                    int count = 0;
                    PointOfInterest prev = null;
                    LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.wrapperNearby);
                    for (final PointOfInterest placeOfInterest : nearestPremiumPois) {
                        if (count == 2) {
                            break;
                        }
                        // Skip entries sharing the main category of the first shown one
                        if (i > 1 && placeOfInterest.getMainCategory(getContext()).getId() == prev.getMainCategory(getContext()).getId()) {
                            continue;
                        }
                        if (i == 1) {
                            prev = placeOfInterest;
                        }
                        View item = inflater.inflate(R.layout.collection_item, linearLayout, false);

                        // The image is loaded only when the place has one; otherwise the item
                        // keeps its layout's default image.
                        if (!placeOfInterest.getImage().isEmpty()) {
                            ImageLoader.getInstance()
                                    .displayImage(placeOfInterest.getImageUrl(), ((ImageView) item.findViewById(R.id.ivImage)));
                        }
                        TextView nameTextView = ((TextView) item.findViewById(R.id.tvName));
                        nameTextView.setText(placeOfInterest.getName());
                        linearLayout.addView(item);

                        item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The tapped place opens in a new profile screen marked with
                                // origin "competitor".
                                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                                intent.putExtra("poiId", placeOfInterest.getId());
                                intent.putExtra("origin", "competitor");
                                startActivity(intent);
                            }
                        });
                        count++;
                        i++;

                    }


                }
            }
            catch (CypherException e) {
                e.printStackTrace();
            } catch (LocationException e) {
                e.printStackTrace();

            }
        }


        return v;
    }


    private void addCategoryIconsToLayout(final Category category, LayoutInflater inflater, LinearLayout facilities, boolean main) {

        ImageView facility = (ImageView) inflater.inflate(R.layout.button_category, facilities, false);
        facility.setImageResource(category.getIconResourceId());
        TintUtil.tintCategoryIconView(getActivity(), facility.getDrawable(), category.getIconId());
        // Multiplies the tinted icon with the dark icon colour so plain icons read as dark glyphs.
        facility.getDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.icon_dark), PorterDuff.Mode.MULTIPLY);
        if (main) {
            facility.setBackgroundResource(R.drawable.icon_round);
            GradientDrawable sd = (GradientDrawable) facility.getBackground().getCurrent();
            sd.setColor(Color.parseColor(category.getColorCode()));
            facility.getDrawable().setColorFilter(null);
        }

        facility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap shows the translated category name in a short toast near the bottom, 15
                // pixels up from the edge.
                CategoryTranslationUtil categoryTranslationUtil = new CategoryTranslationUtil(getContext(), category);

                Toast toast = Toast.makeText(getActivity(), categoryTranslationUtil.getName(), Toast.LENGTH_SHORT);
                // The toast's text colour is changed through its default view, where the toast
                // has one.
                if (toast.getView() != null) {
                    TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                    v.setTextColor(getResources().getColor(R.color.secondaryColor));
                }
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 15);
                toast.show();
            }
        });
        facilities.addView(facility);

    }

    private void addCategoryRowToLayout(Category category, LayoutInflater inflater, LinearLayout categories, boolean main) {
        // Adds one row with the translated name and tinted icon to the category list; the main
        // style matches the icon strip.
        View item = inflater.inflate(R.layout.row_facility, categories, false);
        CategoryTranslationUtil categoryTranslationUtil = new CategoryTranslationUtil(getContext(), category);
        TextView categroyName = ((TextView) item.findViewById(R.id.tvCategroyName));
        categroyName.setText(categoryTranslationUtil.getName());
        ImageView imageView = ((ImageView) item.findViewById(R.id.ivCategroyIcon));
        imageView.setImageResource(category.getIconResourceId());
        TintUtil.tintCategoryIconView(getActivity(), imageView.getDrawable(), category.getIconId());

        if (main) {
            imageView.setBackgroundResource(R.drawable.icon_round);
            GradientDrawable sd = (GradientDrawable) imageView.getBackground().getCurrent();
            sd.setColor(Color.parseColor(category.getColorCode()));
            // mutate() gives this drawable its own state, so clearing the filter does not reach
            // other drawables loaded from the same resource.
            imageView.getDrawable().mutate();
            imageView.getDrawable().setColorFilter(null);
        }

        categories.addView(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The scroll listener is attached once the activity exists; scrolling before this is not
        // reported to the host.
        super.onActivityCreated(savedInstanceState);

        scrollView.setOnScrollChangedListener(this);
    }


    @Override
    public void onScrollChanged(ScrollView view, int l, int t, int oldl, int oldt) {
        // Forwards every scroll change, tagged with this tab's position, so the host can move the
        // shared header.
        activityInteractionCallback.onScroll(view, l, t, oldl, oldt, mPosition);
    }

    @Override
    public String getTabTitle(Context context) {
        return context.getString(R.string.details);
    }

    @Override
	public void adjustScroll(int scrollHeight, int headerHeight) {
        // Does nothing until onCreateView has set scrollView, so the host may call this for tabs
        // whose view is not built yet.
        if (scrollView != null) {
            scrollView.setScrollYx(headerHeight - scrollHeight );
        }
	}


    @Override
    public void drivewayAvailabilityTaskCompleete(TaskResult<List<DrivewayAvailability>> result) {
        // Reveals the availability area in both cases; on failure, or when the fragment is no
        // longer added, it shows the task's error message and hides the booking button.
        ParkingAvailabilityView parkingAvailabilityView = (ParkingAvailabilityView) v.findViewById(R.id.DrivewayAvailability);
        v.findViewById(R.id.wrapperDriveway).setVisibility(View.VISIBLE);
        if (!isAdded() || !result.isSuccess()) {
            parkingAvailabilityView.displayError(result.getErrorMessage());
            bookingButon.setVisibility(View.GONE);
        } else {
            // On success the button is relabelled "book now", set up by the subclass and given an
            // 8 pixel top margin before the availability list is drawn.
            bookingButon.setText(getString(R.string.book_now));
            setupBookinButton(bookingButon);
            ((ViewGroup.MarginLayoutParams) bookingButon.getLayoutParams()).topMargin = 8;

            parkingAvailabilityView.displayDrivewayAvailabilities(result.getResult());
        }
    }


    /**
     * Smart-parking counterpart of the driveway callback: a failure only hides the booking button
     * and shows no error, and success labels it "check availability".
     */
    protected SmartParkingAvailabilityTask.SmartParkingAvailabilityTaskCallback smartParkingCallback = new SmartParkingAvailabilityTask.SmartParkingAvailabilityTaskCallback() {
        @Override
        public void smartParkingAvailabilityTaskCompleete(TaskResult<List<SmartParkingAvailability>> result) {
            ParkingAvailabilityView parkingAvailabilityView = (ParkingAvailabilityView) v.findViewById(R.id.DrivewayAvailability);
            v.findViewById(R.id.wrapperDriveway).setVisibility(View.VISIBLE);
            if (!isAdded() || !result.isSuccess()) {
                bookingButon.setVisibility(View.GONE);
            } else {
                bookingButon.setText(getString(R.string.check_availability));
                setupBookinButton(bookingButon);
                ((ViewGroup.MarginLayoutParams) bookingButon.getLayoutParams()).topMargin = 8;

                parkingAvailabilityView.displaySmartParkingAvailabilities(result.getResult());
            }
        }
    };

    /**
     * Called after the directions tap is tracked; subclasses decide how to start navigation.
     */
    protected abstract void onDirectionsClick();


    /**
     * Configures the booking button; it is called during view creation or from an availability
     * callback after a successful fetch.
     */
    protected abstract void setupBookinButton(Button bookingButon);
}
