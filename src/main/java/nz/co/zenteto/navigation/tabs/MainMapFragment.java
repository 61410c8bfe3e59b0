/*
 * Connects a Google map with the POI database. onCreateView builds the category, map type and
 * search controls and asks for the map asynchronously. Once onMapReady has the map, it applies the
 * stored map type and moves the camera; every time the camera stops, refreshMarkers queries the
 * selected category inside the visible bounds and redraws the markers. Picking a category,
 * changing a filter or showing a search result changes the shared state (selectedCategory, the
 * adapters' lists, poiShownFromSearch), which the next marker refresh reads.
 */
package nz.co.zenteto.navigation.tabs;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.Suggestion.Suggestion;
import nz.co.zenteto.Suggestion.SuggestionDetailsDialogFragment;
import nz.co.zenteto.Suggestion.SuggestionInteractor;
import nz.co.zenteto.Suggestion.SuggestionTranslationUtil;
import nz.co.zenteto.map.MapType;
import nz.co.zenteto.map.offline.OfflineMapManager;
import nz.co.zenteto.map.offline.OfflineMapSettingsActivity;
import nz.co.zenteto.menu.SelectorWrapper;
import nz.co.zenteto.navigation.DrawerBaseFragment;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.PointOfInterestDAO;
import nz.co.zenteto.poi.PointOfInterestTranslationUtil;
import nz.co.zenteto.poi.category.Category;
import nz.co.zenteto.poi.category.CategoryDAO;
import nz.co.zenteto.poi.category.CategoryTranslationUtil;
import nz.co.zenteto.profile.ProfileActivity;
import nz.co.zenteto.search.Search;
import nz.co.zenteto.userinputs.createpoi.CategoryListAdapter;
import nz.co.zenteto.userinputs.search.SimplePoiSearchResultsListAdapter;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.CypherException;
import nz.co.zenteto.util.EventTracker;
import nz.co.zenteto.util.LocationException;
import nz.co.zenteto.util.LocationHelper;
import nz.co.zenteto.util.ResourceUtil;
import nz.co.zenteto.util.SharedConstants;
import nz.co.zenteto.util.StaticDataProvider;

/**
 * The map tab: the drawer screen with the map of the places of the chosen category, the category
 * chooser with the facility filters of accommodation categories, the map type chooser, the search
 * by name and a banner for a suggestion that comes up while the app is in the foreground.
 */
public class MainMapFragment extends DrawerBaseFragment implements OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener,
        SimplePoiSearchResultsListAdapter.SimplePoiSearchResultsListAdapterCallback {

    /**
     * Origin sent with the map tap event and with the intent that opens the profile screen.
     */
    public static final String ORIGIN_MAP = "map";

    /**
     * Google Maps zoom levels, where larger is closer: 6 for the wide view around the default
     * location, 12 around the last known position and 15 for a single place from the search.
     */
    private static final float ZOOM_DEFAULT_LOCATION = 6;
    private static final float ZOOM_LAST_LOCATION = 12;
    private static final float ZOOM_PLACE = 15;

    /**
     * Null until the map is ready; under it nothing is drawn, but the category, filters and map
     * type are still chosen and stored.
     */
    private GoogleMap map;
    /**
     * Non-null only while the offline type is applied; applyMapType removes it before applying a
     * type, so overlays never stack.
     */
    private TileOverlay offlineTileOverlay;
    /**
     * Only the markers this fragment added, kept so they can be removed one by one.
     */
    private List<Marker> markers = new ArrayList<>();
    /**
     * The place last shown from the search results; it keeps its marker whatever the category.
     */
    private PointOfInterest poiShownFromSearch;

    /**
     * Set by loadCategories inside onCreateView, before the map callback can trigger any marker
     * query or tap that reads it.
     */
    private Category selectedCategory;
    /**
     * The same list object the category adapter shows; it is cleared and refilled, never replaced.
     */
    private List<SelectorWrapper<Category>> selectableCategories = new ArrayList<>();
    private CategoryListAdapter categoryAdapter;
    private TextView tvCategory;
    private ListView lvCategories;

    private LinearLayout wrapperMapTypes;

    /**
     * Created once in initSearch; the category and term are set again on each submit.
     */
    private Search search;
    private List<PointOfInterest> searchResults = new ArrayList<>();
    private SimplePoiSearchResultsListAdapter searchResultsAdapter;
    private View searchResultsLayout;
    private TextView tvSearchResultsInfo;

    private TextView tvSuggestionBanner;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The child fragment manager restores the map fragment itself when the view is rebuilt.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapContainer);
        // A new map fragment is added only when none was restored, so a rebuilt view never holds
        // two maps.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.mapContainer, mapFragment)
                    .commit();
        }
        // onMapReady is called later with the map; until then map stays null.
        mapFragment.getMapAsync(this);

        // The category chooser runs loadCategories, so a category is already selected when the map
        // becomes ready.
        initCategoryChooser(view);
        initMapTypeChooser(view);
        initSearch(view);

        tvSuggestionBanner = view.findViewById(R.id.tvSuggestionBanner);
        return view;
    }

    @Override
    protected int getContentViewLayout() {
        return R.layout.fragment_main_map;
    }

    // MAP ///////////////////////////////////////

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        // Stored first, since applyMapType and refreshMarkers return early while it is null.
        map = googleMap;
        applyMapType();

        Location location;
        // Last fetched position at zoom 12; when there is none, LocationException switches to the
        // default location at the wider zoom 6.
        float zoom = ZOOM_LAST_LOCATION;
        try {
            location = AppSettings.getLastFetchedLocation(getContext());
        } catch (LocationException e) {
            location = SharedConstants.DEFAULT_LOCATION;
            zoom = ZOOM_DEFAULT_LOCATION;
        }
        // The listeners are set before the camera move, so the idle event that follows it is
        // caught.
        map.setOnCameraIdleListener(this);
        map.setOnMarkerClickListener(this);
        // The camera stops after this move, which loads the first markers.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LocationHelper.toLatLng(location), zoom));
    }

    @Override
    public void onCameraIdle() {
        // Each stop after a pan or zoom reloads the markers for the new bounds.
        refreshMarkers();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The tag is the POI that addMarker stored on the marker.
        openProfile((PointOfInterest) marker.getTag());
        // Returning true consumes the tap, so the map does not open its own info window or move
        // the camera.
        return true;
    }

    /**
     * The places of the selected category within the bounds (favourites and deals whatever the
     * bounds), with the category's facility filters applied.
     */
    public List<PointOfInterest> getPointsOfInterest(LatLngBounds bounds) {
        // Turns the bounds into a VisibleRegion whose corners are near-left south-west, near-right
        // (south lat, east lng), far-left (north lat, west lng) and far-right north-east. For
        // example, south-west (-46, 166) and north-east (-34, 179) give corners (-46, 166), (-46,
        // 179), (-34, 166) and (-34, 179).
        LatLng southWest = bounds.southwest;
        LatLng northEast = bounds.northeast;
        VisibleRegion visibleRegion = new VisibleRegion(southWest, new LatLng(southWest.latitude, northEast.longitude),
                new LatLng(northEast.latitude, southWest.longitude), northEast, bounds);
        try {
            return new PointOfInterestDAO(getContext()).getPointOfInterestByCategory(selectedCategory, visibleRegion);
        } catch (CypherException e) {
            // On a CypherException the map shows no places instead of failing.
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    private void refreshMarkers() {
        if (map == null) {
            return;
        }
        // The bounds of what is visible at this moment, so the query matches the current camera.
        List<PointOfInterest> pointOfInterests = getPointsOfInterest(map.getProjection().getVisibleRegion().latLngBounds);

        // The markers are removed one by one, since clearing the map would also drop the offline
        // tiles.
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        for (PointOfInterest poi : pointOfInterests) {
            // Each marker keeps its POI as its tag for onMarkerClick.
            addMarker(poi);
        }
        if (poiShownFromSearch != null) {
            // Added after the category's places, so the place chosen from the search stays on the
            // map after a category change.
            addMarker(poiShownFromSearch);
        }
    }

    private void addMarker(PointOfInterest poi) {
        // The pin image comes from the POI's icon id.
        Marker marker = map.addMarker(new MarkerOptions()
                .position(poi.getLatLang())
                .title(poi.getName())
                .icon(BitmapDescriptorFactory.fromBitmap(ResourceUtil.getPointerIconByIconId(getContext(), poi.getIconId()))));
        marker.setTag(poi);
        markers.add(marker);
    }

    private void openProfile(PointOfInterest poi) {
        // The event records the place's display language and the category selected when it was
        // tapped.
        EventTracker.trackDetailedPoiEvent(getContext(), "map_poi_tap", ORIGIN_MAP, poi.getId(),
                new PointOfInterestTranslationUtil(getContext(), poi).getPoiLanguage(), selectedCategory.getId(), poi.getIconId());
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra(SharedConstants.INTENT_EXTRA_KEY_POI_ID, poi.getId());
        intent.putExtra(SharedConstants.INTENT_EXTRA_KEY_ACTIVITY_ORIGIN, ORIGIN_MAP);
        startActivity(intent);
    }

    // CATEGORIES ///////////////////////////////////////

    private void initCategoryChooser(View view) {
        tvCategory = view.findViewById(R.id.tvCategory);
        lvCategories = view.findViewById(R.id.lvCategories);
        categoryAdapter = new CategoryListAdapter(getActivity(), selectableCategories, ResourceUtil.CATEGORY_ICON_TYPE_SLIDER, true);
        // The adapter has to be set before loadCategories, which calls notifyDataSetChanged on it.
        lvCategories.setAdapter(categoryAdapter);
        loadCategories();

        tvCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the label toggles the list; closing it this way keeps the category but
                // may still apply filter changes.
                if (lvCategories.getVisibility() == View.VISIBLE) {
                    closeCategoryChooser(false);
                } else {
                    // Reloaded on every opening, since a poll may have changed the categories.
                    loadCategories();
                    lvCategories.setVisibility(View.VISIBLE);
                }
            }
        });
        lvCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes selectableCategories directly, as the adapter shows that same
                // list.
                selectedCategory = selectableCategories.get(position).getBaseObject();
                // Stored so that loadCategories, and later starts, select this category again.
                AppSettings.setLastSelectedCategoryId(getContext(), selectedCategory.getId());
                EventTracker.trackCategoryEvent(getContext(), "menu_tap", selectedCategory);
                closeCategoryChooser(true);
            }
        });
    }

    /**
     * Everything, deals, favourites and the menu categories; the one chosen last is selected, or
     * everything when it is gone.
     */
    private void loadCategories() {
        List<Category> categories = new CategoryDAO(getContext()).getMenuCategoriesForMenu();
        // Starts at "everything", which is kept when the stored id matches no loaded category. For
        // example, a stored id 7 that a poll removed leaves "everything" selected. If ids repeat,
        // the last match wins.
        selectedCategory = StaticDataProvider.getEverythingCategory();
        for (Category category : categories) {
            if (category.getId() == AppSettings.getLastSelectedCategoryId(getContext())) {
                selectedCategory = category;
            }
        }
        // Rebuilt from the fresh categories, with only the selected one flagged.
        selectableCategories.clear();
        for (Category category : categories) {
            SelectorWrapper<Category> selectableCategory = new SelectorWrapper<>(category);
            selectableCategory.setSelected(category.equals(selectedCategory));
            selectableCategories.add(selectableCategory);
        }
        categoryAdapter.notifyDataSetChanged();
        // The label shows the selected category's translated name.
        tvCategory.setText(new CategoryTranslationUtil(getContext(), selectedCategory).getName());
    }

    /**
     * Hides the list and reloads the markers when the category or a facility filter (set through
     * a row's filter button while the list was open) changed.
     */
    private void closeCategoryChooser(boolean categoryChanged) {
        lvCategories.setVisibility(View.GONE);
        // Read and then reset, so a filter change leads to only one refresh.
        boolean filterChanged = categoryAdapter.getCategoryWithFilterChange() != null;
        categoryAdapter.setCategoryWithFilterChange(null);
        if (categoryChanged) {
            // Reloads so the selection flags and the label follow the new category.
            loadCategories();
        }
        if (categoryChanged || filterChanged) {
            refreshMarkers();
        }
    }

    // MAP TYPES ///////////////////////////////////////

    private void initMapTypeChooser(View view) {
        wrapperMapTypes = view.findViewById(R.id.wrapperMapTypes);
        view.findViewById(R.id.fabMapType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (wrapperMapTypes.getVisibility() == View.VISIBLE) {
                    wrapperMapTypes.setVisibility(View.GONE);
                } else {
                    showMapTypes();
                }
            }
        });
    }

    private void showMapTypes() {
        // Rebuilt on each opening, so the highlight follows the stored type.
        wrapperMapTypes.removeAllViews();
        for (final MapType mapType : MapType.getMapTypes(getContext())) {
            TextView mapTypeView = new TextView(getActivity());
            mapTypeView.setTextAppearance(getActivity(), R.style.CamperMateText_Light);
            mapTypeView.setText(mapType.getTypeName());
            mapTypeView.setCompoundDrawablesWithIntrinsicBounds(mapType.getImageResourceId(), 0, 0, 0);
            // setPadding and setCompoundDrawablePadding take raw pixels, so this is 16 px on every
            // screen density.
            int padding = 16;
            mapTypeView.setPadding(padding, padding, padding, padding);
            mapTypeView.setCompoundDrawablePadding(padding);
            if (mapType.getType() == AppSettings.getMapType(getContext())) {
                mapTypeView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.list_item_selected));
            }
            mapTypeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectMapType(mapType.getType());
                }
            });
            wrapperMapTypes.addView(mapTypeView);
        }
        wrapperMapTypes.setVisibility(View.VISIBLE);
    }

    private void selectMapType(MapType.Type type) {
        wrapperMapTypes.setVisibility(View.GONE);
        // Without a downloaded map the offline type would show nothing, so the screen to download
        // one opens instead.
        if (type == MapType.Type.OFFLINE && !OfflineMapManager.hasDownloadedOfflineMaps(getContext())) {
            startActivity(new Intent(getActivity(), OfflineMapSettingsActivity.class));
            return;
        }
        // Stored before applyMapType, which reads the type back from the settings.
        AppSettings.setMapType(getContext(), type);
        EventTracker.trackMapEvent(getContext(), "map_type_changed", type.toString());
        applyMapType();
    }

    private void applyMapType() {
        if (map == null) {
            return;
        }
        // Cleared first, so a switch away from offline removes the tiles and a repeated offline
        // choice does not add a second overlay.
        if (offlineTileOverlay != null) {
            offlineTileOverlay.remove();
            offlineTileOverlay = null;
        }
        // Any type other than SATELLITE or OFFLINE gives the normal map.
        switch (AppSettings.getMapType(getContext())) {
            case SATELLITE:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case OFFLINE:
                // The offline tiles are laid over an empty base map.
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                offlineTileOverlay = map.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(OfflineMapManager.getOfflineTileProvider(getContext())));
                break;
            default:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
        }
    }

    // SEARCH ///////////////////////////////////////

    private void initSearch(View view) {
        searchResultsLayout = view.findViewById(R.id.searchResultsLayout);
        tvSearchResultsInfo = view.findViewById(R.id.tvSearchResultsInfo);
        // The adapter holds searchResults itself, so searchTaskComplete refills that list.
        searchResultsAdapter = new SimplePoiSearchResultsListAdapter(getActivity(), searchResults, null, this);
        ((ListView) view.findViewById(R.id.lvSearchResults)).setAdapter(searchResultsAdapter);

        // Results come back to searchTaskComplete through this fragment as the callback.
        search = new Search(StaticDataProvider.getEverythingCategory(), null, this, Search.SearchType.COMPLEX);
        // The search is limited to the countries stored as supported.
        search.setCountriesSelection(AppSettings.getSupportedCountries(getContext()));

        SearchView searchView = view.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Deals and favourites are no categories of places, so with them chosen the
                // search covers every category.
                search.setCategory(selectedCategory.getId() > 0 ? selectedCategory : null);
                search.setSearchTerm(query);
                EventTracker.trackSearchEvent(getContext(), search);
                search.execute();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the field cancels a running search and hides the results. Returning
                // false leaves the SearchView's own handling in place.
                if (newText.isEmpty()) {
                    search.cancel();
                    searchResultsLayout.setVisibility(View.GONE);
                }
                return false;
            }
        });
    }

    @Override
    public void searchTaskComplete(List<PointOfInterest> pointOfInterests) {
        // The list is refilled in place, because the adapter holds this same list.
        searchResults.clear();
        searchResults.addAll(pointOfInterests);
        // The first category searched becomes the adapter's category; this needs at least one
        // category in the list.
        searchResultsAdapter.category = search.getCategoriesToSearch().get(0);
        // Any count above the result limit asks the user to refine the search; otherwise the
        // number found is shown.
        if (pointOfInterests.size() > search.getResultLimit()) {
            tvSearchResultsInfo.setText(getString(R.string.search_result_info_refine));
        } else {
            tvSearchResultsInfo.setText(String.format(getString(R.string.search_result_info_count), pointOfInterests.size()));
        }
        searchResultsAdapter.notifyDataSetChanged();
        searchResultsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showOnMapButtonPressed(PointOfInterest poi) {
        searchResultsLayout.setVisibility(View.GONE);
        // Kept even before the map is ready, so the first marker refresh draws it.
        poiShownFromSearch = poi;
        if (map != null) {
            // When the animation ends, the camera becomes idle and refreshMarkers adds this
            // place's marker.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(poi.getLatLang(), ZOOM_PLACE));
        }
    }

    // SUGGESTIONS ///////////////////////////////////////

    /**
     * Shows the suggestion's title in a banner of its colour. A tap hides the banner and shows the
     * suggestion's details, or opens its target when it has no details.
     */
    public void showSuggestionBanner(final Suggestion suggestion) {
        // Final so the click listener below can use the same translation.
        final SuggestionTranslationUtil translationUtil = new SuggestionTranslationUtil(getContext(), suggestion);
        tvSuggestionBanner.setText(translationUtil.getBannerDisplayTitle());
        tvSuggestionBanner.setBackgroundColor(ContextCompat.getColor(getContext(), suggestion.getColorResource()));
        tvSuggestionBanner.setVisibility(View.VISIBLE);
        // The listener is replaced on each call, so a tap acts on the latest suggestion.
        tvSuggestionBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvSuggestionBanner.setVisibility(View.GONE);
                // With no translated details there is nothing to show in the dialog, so the tap
                // goes straight to the suggestion's target.
                if (!translationUtil.getDetails().isEmpty()) {
                    SuggestionDetailsDialogFragment.newInstance(suggestion).show(getChildFragmentManager(), "SuggestionDialog");
                } else {
                    SuggestionInteractor.startActivityClickEvent(getActivity(), suggestion);
                }
            }
        });
    }
}
