/*
 * Binds a list of points of interest into RecyclerView rows that show an image, name, details
 * text, crow-flies distance, main-category icon and a featured marker. Each row is inflated once
 * into a ResultHolder that caches its child views, and onBindViewHolder refills those views for
 * whichever item the row now shows. Tapping a row starts ProfileActivity with the item's id and
 * the adapter's origin string as extras. The list is stored as passed, so the adapter reads
 * whatever the caller's list holds at bind and click time.
 */
package nz.co.zenteto.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.PointOfInterestTranslationUtil;
import nz.co.zenteto.profile.ProfileActivity;
import nz.co.zenteto.util.ImageLoaderConfig;

public class PoiListAdapter extends RecyclerView.Adapter<PoiListAdapter.ResultHolder> {
    /**
     * Values meant for the origin constructor argument, which every row click copies unchanged
     * into the "origin" intent extra.
     */
    public static String ORIGIN_RECOMMENDATION = "recommendation";
    public static String ORIGIN_LIST = "list";
    public static String ORIGIN_FAVOURITE = "favourite_list";
    private List<PointOfInterest> pois;
    private PoiListAdapterCallback callback;
    private String origin;
    private Context context;

    @Override
    public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_poi, parent, false);
        return new ResultHolder(view);
    }

    @Override
    public void onBindViewHolder(ResultHolder holder, final int position) {
        // getImage() must not return null; an empty string is what selects the placeholder branch.
        PointOfInterest poi = pois.get(position);
        // A row bound without an image drops any load still running for its recycled view and
        // shows the layout's placeholder again.
        if(!poi.getImage().isEmpty()) {
            ImageLoader.getInstance().displayImage(poi.getImageUrl(), holder.image, ImageLoaderConfig.getOptions());
        } else {
            ImageLoader.getInstance().cancelDisplayTask(holder.image);
            holder.image.setImageResource(R.drawable.layout_image);
        }
        holder.title.setText(poi.getName());
        // A new translation helper is built on every bind and supplies both the details text and
        // the distance string for this row.
        PointOfInterestTranslationUtil manager = new PointOfInterestTranslationUtil(context, poi);

        // Empty or missing details collapse the description view so the row does not keep a blank
        // line.
        if(manager.getDetails() == null || manager.getDetails().length() == 0) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setVisibility(View.VISIBLE);
        }

        // Line separators are stripped so the details read as one run of text, e.g. "Open
        // daily\nFree entry" becomes "Open dailyFree entry"; the separator string is used as a
        // regex by replaceAll.
        holder.description.setText(manager.getDetails().replaceAll(System.getProperty("line.separator"), ""));
        holder.distance.setText(manager.getDistanceCrow());

        // The listener looks up the item again by the position captured at bind time and starts
        // the activity from the clicked view's context.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PointOfInterest selectedPointOfInterest = pois.get(position);
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("poiId", selectedPointOfInterest.getId());
                intent.putExtra("origin", origin);
                v.getContext().startActivity(intent);
            }
        });

        // The icon background must be a GradientDrawable (getCurrent() picks the active state of a
        // state-list drawable); its fill comes from the category's colour code parsed by
        // Color.parseColor, e.g. "#FF8800".
        if(poi.getMainCategory(context) != null) {
            holder.categoryIcon.setImageResource(poi.getMainCategory(context).getIconResourceId());
            ((GradientDrawable) holder.categoryIcon.getBackground().getCurrent()).setColor(Color.parseColor(poi.getMainCategory(context).getColorCode()));
        }

        // Both branches set visibility so a recycled row never keeps the featured marker of the
        // item it showed before.
        if(poi.isFeatured()) {
            holder.featured.setVisibility(View.VISIBLE);
        } else {
            holder.featured.setVisibility(View.GONE);
        }

    }

    /**
     * The list, callback, origin and context are stored by reference; the list must be non-null
     * because getItemCount reads its size directly.
     */
    public PoiListAdapter(List<PointOfInterest> pois, PoiListAdapterCallback callback, String origin, Context context) {
        super();
        this.pois = pois;
        this.callback = callback;
        this.origin = origin;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return pois.size();
    }

    /**
     * Looks up each child view once per inflated row so binding does not repeat findViewById for
     * recycled rows.
     */
    static class ResultHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView description;
        ImageView image;
        TextView distance;
        ImageView categoryIcon;
        TextView featured;

        public ResultHolder(View v) {
            super(v);
            title = v.findViewById(R.id.tvPoiName);
            description = v.findViewById(R.id.tvPoiDescription);
            image = v.findViewById(R.id.ivPoiImage);
            distance = v.findViewById(R.id.tvDistance);
            categoryIcon = v.findViewById(R.id.ivCategroyIcon);
            featured = v.findViewById(R.id.tvFeatured);
        }
    }

    public interface PoiListAdapterCallback {
        void showOnMapButtonPressed(PointOfInterest poi);
    }
}
