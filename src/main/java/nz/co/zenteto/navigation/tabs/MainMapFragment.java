package nz.co.zenteto.navigation.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.SupportMapFragment;

import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.Suggestion.Suggestion;
import nz.co.zenteto.Suggestion.SuggestionDetailsDialogFragment;
import nz.co.zenteto.Suggestion.SuggestionInteractor;
import nz.co.zenteto.Suggestion.SuggestionTranslationUtil;
import nz.co.zenteto.navigation.DrawerBaseFragment;
import nz.co.zenteto.poi.PointOfInterest;

/**
 * The map tab: the drawer screen with the map, and a banner for a suggestion that comes up while
 * the app is in the foreground.
 */
public class MainMapFragment extends DrawerBaseFragment {

    private TextView tvSuggestionBanner;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The child fragment manager restores the map fragment itself when the view is rebuilt.
        if (getChildFragmentManager().findFragmentById(R.id.mapContainer) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.mapContainer, SupportMapFragment.newInstance())
                    .commit();
        }

        tvSuggestionBanner = view.findViewById(R.id.tvSuggestionBanner);
        return view;
    }

    @Override
    protected int getContentViewLayout() {
        return R.layout.fragment_main_map;
    }

    @Override
    public void searchTaskComplete(List<PointOfInterest> pointOfInterests) {
        // The map search has no results view on this tab yet.
    }

    /**
     * Shows the suggestion's title in a banner of its colour. A tap hides the banner and shows the
     * suggestion's details, or opens its target when it has no details.
     */
    public void showSuggestionBanner(final Suggestion suggestion) {
        final SuggestionTranslationUtil translationUtil = new SuggestionTranslationUtil(getContext(), suggestion);
        tvSuggestionBanner.setText(translationUtil.getBannerDisplayTitle());
        tvSuggestionBanner.setBackgroundColor(ContextCompat.getColor(getContext(), suggestion.getColorResource()));
        tvSuggestionBanner.setVisibility(View.VISIBLE);
        tvSuggestionBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvSuggestionBanner.setVisibility(View.GONE);
                if (!translationUtil.getDetails().isEmpty()) {
                    SuggestionDetailsDialogFragment.newInstance(suggestion).show(getChildFragmentManager(), "SuggestionDialog");
                } else {
                    SuggestionInteractor.startActivityClickEvent(getActivity(), suggestion);
                }
            }
        });
    }
}
