/*
 * Fills a list of category rows, each wrapped with a selected flag, into row_category views. Each
 * row shows a translated name and optional subtitle, an icon of the configured type and a
 * background marking selection. When enabled, accommodation categories also get a filter button
 * whose badge counts their saved filters. Tapping that button opens CategoryFilterDialogFragment
 * with this adapter as its listener; a positive click redraws the list and records the category,
 * which the host can read through getCategoryWithFilterChange. Row views are recycled through a
 * ResultHolder kept in each view's tag.
 */
package nz.co.zenteto.userinputs.createpoi;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.menu.SelectorWrapper;
import nz.co.zenteto.menu.filter.CategoryFilterDialogFragment;
import nz.co.zenteto.poi.category.Category;
import nz.co.zenteto.poi.category.CategoryFilterDAO;
import nz.co.zenteto.poi.category.CategoryTranslationUtil;
import nz.co.zenteto.util.ResourceUtil;
import nz.co.zenteto.util.TintUtil;

public class CategoryListAdapter extends ArrayAdapter<SelectorWrapper<Category>>
        implements CategoryFilterDialogFragment.CategoryFilterDialogListener {

    /**
     * Used for resource lookups, translations and the filter database. On filter taps it is cast
     * to FragmentActivity to reach the support fragment manager, so it must be one whenever filter
     * buttons are shown.
     */
    private Context context;
    /**
     * Holds the views of the row most recently bound by getView, since it is reassigned on every
     * call; updateFilterBadge reads it while that same row is being bound.
     */
    private ResultHolder holder;
    private int categoryIconType;
    /**
     * Last category whose filter dialog was confirmed; it stays null until then and changes
     * otherwise only through the setter.
     */
    private Category categoryWithFilterChange;
    private boolean showFilterOption = false;

    /**
     * With this constructor filter buttons stay hidden, since showFilterOption keeps its false
     * default.
     */
    public CategoryListAdapter(Context context, List<SelectorWrapper<Category>> data, int categoryIconType) {
        super(context, 0, data);
        this.context = context;
        this.categoryIconType = categoryIconType;
    }

    public CategoryListAdapter(Context context, List<SelectorWrapper<Category>> data, int categoryIconType, boolean showFilterOption) {
        super(context, 0, data);
        this.context = context;
        this.categoryIconType = categoryIconType;
        this.showFilterOption = showFilterOption;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View item = convertView;

        // A recycled row already carries its ResultHolder as tag, so the view lookups and the
        // filter icon tint run once per inflated row, not once per bind.
        if (item == null) {
            item = LayoutInflater.from(getContext()).inflate(R.layout.row_category, parent, false);
            holder = new ResultHolder();
            holder.title = (TextView) item.findViewById(R.id.tvCategroyName);
            holder.subtitle = (TextView) item.findViewById(R.id.tvCategorySubtitle);
            holder.icon = (ImageView) item.findViewById(R.id.ivCategroyIcon);
        	holder.filterButton = (RelativeLayout) item.findViewById(R.id.btFilter);
        	holder.filter = (ImageView) item.findViewById(R.id.ivFilter);
        	holder.filter.getDrawable().setColorFilter(ContextCompat.getColor(context, R.color.icon_dark), PorterDuff.Mode.MULTIPLY);
        	holder.filterBadge = (TextView) item.findViewById(R.id.badge_filter);
            item.setTag(holder);
        } else {
            holder = (ResultHolder) item.getTag();
        }

        final Category category = getItem(position).getBaseObject();

        // A null category leaves the row as returned, including any content it showed for an
        // earlier position.
        if(category != null){

            CategoryTranslationUtil ctu = new CategoryTranslationUtil(context, category);

            holder.title.setText(ctu.getName());
            holder.subtitle.setText(ctu.getSubtitle());

            // An empty subtitle is hidden with GONE; the VISIBLE branch is needed because a
            // recycled row may have hidden it before.
            if(ctu.getSubtitle().length() <= 0){
                holder.subtitle.setVisibility(View.GONE);
            } else {
                holder.subtitle.setVisibility(View.VISIBLE);
            }

            // 0: map marker icons, 1: category list icons
            if(categoryIconType == ResourceUtil.CATEGORY_ICON_TYPE_POINTER){
                holder.icon.setImageResource(ResourceUtil.getPointerIconResourceId(category.getIconId()));
            } else if(categoryIconType == ResourceUtil.CATEGORY_ICON_TYPE_SLIDER){
                holder.icon.setImageResource(ResourceUtil.getSliderIconResourceId(category.getIconId()));
            }

            // If categoryIconType matches neither constant, the icon keeps whatever the recycled
            // row showed; tinting is skipped when no drawable is set.
            if(holder.icon.getDrawable() != null) {
                TintUtil.tintCategoryIconView(context, holder.icon.getDrawable(), category.getIconId());
            }

            // Both branches set the background so a recycled row does not keep the previous
            // position's selection color.
            if(getItem(position).isSelected()){
                selectRow(item);
            } else {
                deselctRow(item);
            }

            if(showFilterOption && category.isAccomodationCagetory()) {
                updateFilterBadge(holder.filterBadge, category);
                holder.filterButton.setVisibility(View.VISIBLE);

                // The listener is replaced on every bind so the dialog opens for the category now
                // in this row; the adapter receives the positive click through clickListener.
                holder.filterButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CategoryFilterDialogFragment dialogFragment = CategoryFilterDialogFragment.newInstance(category);
                        dialogFragment.clickListener = CategoryListAdapter.this;
                        dialogFragment.show(((FragmentActivity)context).getSupportFragmentManager(), "CategoryFilterDialog");
                    }
                });
            } else {
                // INVISIBLE keeps the button's space in the row layout, unlike GONE.
                holder.filterButton.setVisibility(View.INVISIBLE);
            }
        }

        return item;
    }

    public void selectRow(View view){
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_selected));
    }

    public void deselctRow(View view){
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.background));
    }

    /**
     * Queries CategoryFilterDAO on every bind of an accommodation row; for example, 3 stored
     * filters show the badge with text 3, while 0 hides it.
     */
    private void updateFilterBadge(TextView badge, Category category) {

        CategoryFilterDAO filterDao = new CategoryFilterDAO(context);
        int numFilters = filterDao.countFilters(category);

        if(numFilters > 0){
            badge.setText(String.valueOf(numFilters));
            badge.setVisibility(View.VISIBLE);
        } else {
            holder.filterBadge.setVisibility(View.INVISIBLE);
        }
    }



    /**
     * Redraws all rows so each badge re-queries its filter count, then remembers the category for
     * the host.
     */
    @Override
    public void onCategoryFilterDialogPositiveClick(DialogFragment dialog, Category category) {
        notifyDataSetChanged();
        this.categoryWithFilterChange = category;
    }

    static class ResultHolder {
        TextView title;
        TextView subtitle;
        ImageView icon;
    	RelativeLayout filterButton;
    	ImageView filter;
    	TextView filterBadge;
    }



    public Category getCategoryWithFilterChange() {
        return categoryWithFilterChange;
    }

    public void setCategoryWithFilterChange(Category categoryWithFilterChange) {
        this.categoryWithFilterChange = categoryWithFilterChange;
    }
}
