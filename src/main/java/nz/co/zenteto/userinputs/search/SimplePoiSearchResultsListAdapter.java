/*
 * After the base class binds a row, the icon and colour are replaced using the poi's own icon id
 * and colour code. A map button is shown that reports the poi to a callback, and a click on the
 * whole row opens ProfileActivity for that poi. A null type goes to the base class, so no rows are
 * disabled for comments.
 */
package nz.co.zenteto.userinputs.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.category.Category;
import nz.co.zenteto.profile.ProfileActivity;
import nz.co.zenteto.util.ResourceUtil;

/**
 * Adapter for POI search results.
 *
 * This class extends the SimplePoiListAdapter and adds the "showOnMap" button functionality
 */
public class SimplePoiSearchResultsListAdapter extends SimplePoiListAdapter {

    /**
     * Called with the row's poi when its map button is pressed.
     */
    private SimplePoiSearchResultsListAdapterCallback callback;
    /**
     * When set and isUsePoiMapIcon is true, rows use each poi's map icon and its main category
     * colour.
     */
    public Category category;


    public SimplePoiSearchResultsListAdapter(@NonNull Context context, @NonNull List<PointOfInterest> objects, Category category, SimplePoiSearchResultsListAdapterCallback callback) {
        super(context, objects, null);
        this.category = category;
        this.callback = callback;
    }


    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // super.getView binds the row and points holder at it. The code below relies on that
        // holder.
        View row = super.getView(position, convertView, parent);

        final PointOfInterest poi = getItem(position);

        // Poi icon and color
        int iconId = poi.getCategoryIcon();
        if (poi.getMainCategory(getContext()) != null) {
            // Colour order: a non-empty poi colour code wins over the main category colour. Both
            // give way below when the category uses map icons. For example, a poi colour of
            // "#00AA00" is shown unless isUsePoiMapIcon is set.
            String colorCode = poi.getMainCategory(getContext()).getColorCode();
            if (poi.getCategroyColorCode() != null && !poi.getCategroyColorCode().isEmpty()) {
                colorCode = poi.getCategroyColorCode();
            }

            if (category != null && category.isUsePoiMapIcon()) {
                iconId = poi.getIconId();
                colorCode = poi.getMainCategory(getContext()).getColorCode();
            }



            // Both kinds of icon id are mapped through ResourceUtil.getSliderIconResourceId before
            // display.
            holder.icon.setImageResource(ResourceUtil.getSliderIconResourceId(iconId));
            GradientDrawable background = (GradientDrawable) holder.icon.getBackground().getCurrent();
            background.setColor(Color.parseColor(colorCode));

            if (holder.icon.getDrawable() != null) {
                holder.icon.getDrawable().mutate();
                holder.icon.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.MULTIPLY);
            }


            // Show on map button
            holder.showOnMapButton.setVisibility(View.VISIBLE);
            // A new listener is made on every bind and captures the final poi, so a recycled row
            // always reports the place it currently shows.
            holder.showOnMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.showOnMapButtonPressed(poi);
                }
            });


        } else {
            // A recycled row may still show the button of the place it showed before.
            holder.showOnMapButton.setVisibility(View.GONE);
        }

        // Click on the list item opens a ProfileActivity
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                intent.putExtra("poiId", poi.getId());
                intent.putExtra("origin", "list");
                view.getContext().startActivity(intent);
            }
        });

        return row;
    }



    /**
     * Hosts implement this to react to the map button.
     */
    public interface SimplePoiSearchResultsListAdapterCallback {
        void showOnMapButtonPressed(PointOfInterest poi);
    }

}
