/*
 * Lists deals grouped by point of interest: each RecyclerView row holds a ViewPager that pages
 * through one point of interest's deals, with a circle indicator below it. Row order and count
 * come from the LinkedHashMap, whose keys are copied to a list on each bind to find the point of
 * interest for a position. Each bind gives the row's pager a new DealPageViewAdapter, which
 * inflates one deal card per page, fills in prices, the claimed badge, the point of interest's
 * name, image, category icon and distance, and opens DealActivity when the card is tapped.
 */
package nz.co.zenteto.deals.details;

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
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.deals.model.Deal;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.PointOfInterestTranslationUtil;
import nz.co.zenteto.poi.category.Category;
import nz.co.zenteto.util.ImageLoaderConfig;

public class PagedDealListAdapter extends RecyclerView.Adapter<PagedDealListAdapter.ResultHolder> {

    /**
     * Shared image loader singleton used for every card's point of interest image.
     */
    ImageLoader loader = ImageLoader.getInstance();
    /**
     * Maps each point of interest to its deals; insertion order sets row order and its size sets
     * the row count.
     */
    LinkedHashMap<PointOfInterest, List<Deal>> dealsMap;

    public PagedDealListAdapter(LinkedHashMap<PointOfInterest, List<Deal>> deals) {
        dealsMap = deals;
    }


    @Override
    public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_deals_pager, parent, false);
                    itemLayoutView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
        return new ResultHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(ResultHolder holder, int position) {


        // The keys are copied into a list on every bind so position p picks the p-th inserted
        // point of interest; with keys A, B and C, position 1 binds B.
        final List<PointOfInterest> pointsOfInterest = new ArrayList<>(dealsMap.keySet());
        PointOfInterest pointOfInterest = pointsOfInterest.get(position);
        List<Deal> deals = dealsMap.get(pointOfInterest);
        // A new pager adapter replaces whatever a recycled row held, and the indicator is
        // reattached so it picks up the new page count.
        DealPageViewAdapter adapter = new DealPageViewAdapter(deals);
        holder.viewPager.setAdapter(adapter);
        holder.indicator.setViewPager(holder.viewPager);
    }

    @Override
    public int getItemCount() {
        return dealsMap.size();
    }


    /**
     * Pages over one point of interest's deals; each page view is added to the container here,
     * removed in destroyItem, and serves as its own key for isViewFromObject.
     */
    private class DealPageViewAdapter extends PagerAdapter {

        private List<Deal> deals;

        public DealPageViewAdapter(List<Deal> deals) {
            this.deals = deals;
        }


        @Override
        public Object instantiateItem(final ViewGroup parent, final int position) {
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_deal, parent, false);
            // Refers to the page-level ResultHolder declared inside this adapter, which hides the
            // row-level one.
            ResultHolder holder = new ResultHolder(itemLayoutView);
            final Deal deal = deals.get(position);

            itemLayoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Deal deal = deals.get(position);
                    Intent i = new Intent(v.getContext(), DealActivity.class);
                    // The tapped deal goes to DealActivity as an extra, along with the origin
                    // "list".
                    i.putExtra("deal", deal);
                    i.putExtra("origin", "list");
                    v.getContext().startActivity(i);
                }
            });

            if (deal.isClaimed()) {
                holder.claimed.setVisibility(View.VISIBLE);
            } else {
                holder.claimed.setVisibility(View.GONE);
            }

            holder.title.setText(deal.getTitle());
            // The formatted prices carry no currency, so a literal "$" is prepended.
            holder.price.setText("$" + deal.getDiscountedPriceFormattedWithoutCurrency());


            // OR-ing in the strike-through flag keeps the paint flags the view already has.
            holder.priceOriginal.setPaintFlags(holder.priceOriginal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.priceOriginal.setText("$" + deal.getOriginalPriceFormattedWithoutCurrency());

            // The point of interest is resolved from the deal; when it is null, the name, image,
            // icon and distance keep the layout's contents.
            PointOfInterest poi = deal.getPointOfInterest(itemLayoutView.getContext());
            PointOfInterestTranslationUtil poi_trnaslation = new PointOfInterestTranslationUtil(itemLayoutView.getContext(), poi);

            if (poi != null) {
                Category poiCategory = poi.getMainCategory(itemLayoutView.getContext());
                holder.poiName.setText(poi.getName());
                // A non-empty image name loads the remote image; otherwise the category
                // placeholder is used, and with neither the layout's image stays.
                if (!poi.getImage().isEmpty()) {
                    loader.displayImage(poi.getImageUrl(), holder.image, ImageLoaderConfig.getOptions());
                } else if (poiCategory != null) {
                    holder.image.setImageResource(poiCategory.getPlaceholderImageId());
                }

                if (poiCategory != null) {
                    // Expects the icon background's current drawable to be a GradientDrawable,
                    // tinted with the category's colour code through Color.parseColor.
                    holder.categoryIcon.setImageResource(poiCategory.getIconResourceId());
                    ((GradientDrawable) holder.categoryIcon.getBackground().getCurrent()).setColor(Color.parseColor(poiCategory.getColorCode()));
                }
                holder.distance.setText(poi_trnaslation.getDistanceCrow());
            }

            // A PagerAdapter must add the page to the container itself; the returned view is the
            // key later passed to destroyItem.
            parent.addView(itemLayoutView);
            return itemLayoutView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem returned as the key.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return deals.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Since each page's key is its own view, an identity check is enough.
            return view == object;
        }

        /**
         * Caches one deal card's view lookups, done once when the page is created.
         */
        private class ResultHolder {
            TextView title;
            TextView poiName;
            ImageView image;
            TextView distance;
            TextView price;
            ImageView categoryIcon;
            TextView priceOriginal;
            View claimed;

            public ResultHolder(View itemLayoutView) {
                title = (TextView) itemLayoutView.findViewById(R.id.tvDealName);
                poiName = (TextView) itemLayoutView.findViewById(R.id.tvPoiDescription);
                image = (ImageView) itemLayoutView.findViewById(R.id.ivImage);
                price = (TextView) itemLayoutView.findViewById(R.id.tvPrice);
                priceOriginal = (TextView) itemLayoutView.findViewById(R.id.tvPriceOriginal);
                distance = (TextView) itemLayoutView.findViewById(R.id.tvDistance);
                categoryIcon = (ImageView) itemLayoutView.findViewById(R.id.ivCategroyIcon);
                claimed = itemLayoutView.findViewById(R.id.claimedV);
            }
        }

    }

    /**
     * Row holder caching the deals pager and its page indicator.
     */
    static class ResultHolder extends RecyclerView.ViewHolder {

        ViewPager viewPager;
        CirclePageIndicator indicator;

        public ResultHolder(View itemLayoutView) {
            super(itemLayoutView);
            viewPager = (ViewPager) itemLayoutView.findViewById(R.id.dealsPager);
            indicator = (CirclePageIndicator) itemLayoutView.findViewById(R.id.indicator);
        }
    }
}
