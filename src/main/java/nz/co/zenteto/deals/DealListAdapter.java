/*
 * Binds a list of deals to row_deal rows. Each row shows a title, a discounted price and a
 * struck-through original price, both prefixed with "$", and a claimed marker. When the deal
 * resolves to a point of interest, the row also shows its name, an image or category placeholder,
 * a category icon on a background tinted with the category colour, and a distance. ResultHolder
 * looks up each row's views once, so binding only sets their contents. Tapping a row opens
 * DealActivity with the deal and the origin "list".
 */
package nz.co.zenteto.deals;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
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
import nz.co.zenteto.deals.details.DealActivity;
import nz.co.zenteto.deals.model.Deal;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.PointOfInterestTranslationUtil;
import nz.co.zenteto.poi.category.Category;
import nz.co.zenteto.util.ImageLoaderConfig;

public class DealListAdapter extends RecyclerView.Adapter<DealListAdapter.ResultHolder> {

    /**
     * Assigned by reference in the constructor, with no copy made. getItemCount and
     * onBindViewHolder read it directly.
     */
    List<Deal> deals;
    ImageLoader loader = ImageLoader.getInstance();

    public DealListAdapter(List<Deal> deals) {
        this.deals = deals;
    }

    @Override
    public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_deal, parent, false);
        // This empty listener is always replaced by the one that onBindViewHolder sets on each
        // bind.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return new ResultHolder(view);
    }

    /**
     *  Init rows with data etc ..
     */
    @Override
    public void onBindViewHolder(ResultHolder holder, final int position) {
        Deal deal = deals.get(position);

        // Set again on every bind because rows are recycled. The click re-reads deals at the
        // captured position, so it opens whatever deal is at that index when tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Deal selectedDeal = deals.get(position);

                Intent intent = new Intent(v.getContext(), DealActivity.class);
                intent.putExtra("deal", selectedDeal);
                intent.putExtra("origin", "list");
                v.getContext().startActivity(intent);
            }
        });

        // Both branches are needed, since a recycled row may still show the marker from a claimed
        // deal bound earlier.
        if (deal.isClaimed()) {
            holder.claimed.setVisibility(View.VISIBLE);
        } else {
            holder.claimed.setVisibility(View.GONE);
        }
        holder.title.setText(deal.getTitle());
        holder.price.setText("$" + deal.getDiscountedPriceFormattedWithoutCurrency());
        // OR-ing keeps the TextView's existing paint flags. Adding the strike-through bit again on
        // a recycled row leaves it unchanged.
        holder.priceOriginal.setPaintFlags(holder.priceOriginal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        holder.priceOriginal.setText("$" + deal.getOriginalPriceFormattedWithoutCurrency());

        PointOfInterest poi = deal.getPointOfInterest(holder.itemView.getContext());
        PointOfInterestTranslationUtil translationUtil = new PointOfInterestTranslationUtil(holder.itemView.getContext(), poi);
        // The main category is looked up only when poi is not null. Every view that depends on the
        // point of interest is set only inside the null check below.
        Category mainCategory = poi != null ? poi.getMainCategory(holder.itemView.getContext()) : null;

        if (poi != null) {
            holder.poiName.setText(poi.getName());
            // With no POI image, the main category's placeholder is used; with neither, the image
            // is left untouched.
            if (!poi.getImage().isEmpty()) {
                loader.displayImage(poi.getImageUrl(), holder.image, ImageLoaderConfig.getOptions());
            } else if (mainCategory != null) {
                holder.image.setImageResource(mainCategory.getPlaceholderImageId());
            }
            if (mainCategory != null) {
                holder.categoryIcon.setImageResource(mainCategory.getIconResourceId());
                // getCurrent gives the drawable the background is showing now. It is cast to
                // GradientDrawable so its fill colour can be set to the category's colour code,
                // for example "#FF8800".
                GradientDrawable drawable = (GradientDrawable) holder.categoryIcon.getBackground().getCurrent();
                drawable.setColor(Color.parseColor(mainCategory.getColorCode()));
            }

            holder.distance.setText(translationUtil.getDistanceCrow());
        }
    }

    @Override
    public int getItemCount() {
        // Reads the current size of the shared list each time it is called.
        return deals.size();
    }

    /**
     * A row in the list of deals
     */
    static class ResultHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView poiName;
        TextView price;
        TextView priceOriginal;
        TextView distance;
        ImageView image;
        ImageView categoryIcon;
        View claimed;

        /**
         * Every child view is found once, when the holder is created, so later binds only change
         * contents.
         */
        public ResultHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tvDealName);
            poiName = (TextView) itemView.findViewById(R.id.tvPoiDescription);
            image = (ImageView) itemView.findViewById(R.id.ivImage);
            price = (TextView) itemView.findViewById(R.id.tvPrice);
            priceOriginal = (TextView) itemView.findViewById(R.id.tvPriceOriginal);
            distance = (TextView) itemView.findViewById(R.id.tvDistance);
            categoryIcon = (ImageView) itemView.findViewById(R.id.ivCategroyIcon);
            // Held as a plain View because only its visibility is ever changed.
            claimed = itemView.findViewById(R.id.claimedV);
        }

    }
}
