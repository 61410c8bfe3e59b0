/*
 * Renders PointOfInterest rows with name, address and a category icon drawn on a coloured
 * background, reusing inflated rows through a ResultHolder kept in each row's tag. The type string
 * switches on review mode. In that mode, rows whose main category does not allow comments show a
 * notice and a disabled colour, and isEnabled reports them as not clickable.
 * SimplePoiSearchResultsListAdapter builds on getView and reads the holder field straight after
 * calling it.
 */
package nz.co.zenteto.userinputs.search;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.category.Category;
import nz.co.zenteto.userinputs.addcontent.AddContentFlowActivity;

public class SimplePoiListAdapter extends ArrayAdapter<PointOfInterest> {

    /**
     * Reassigned on every getView to the holder of the row just bound. Subclasses read it right
     * after super.getView returns.
     */
    protected ResultHolder holder;
    private String type;


    public SimplePoiListAdapter(@NonNull Context context, @NonNull List<PointOfInterest> objects, String type) {
        // Passes 0 as the layout resource because getView inflates its own row layout.
        super(context, 0, objects);

        this.type = type;
    }


    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflated against the parent for layout parameters, but not attached, because
            // ListView adds the row itself.
            row = inflater.inflate(R.layout.row_simple_poi, parent, false);
            holder = new ResultHolder();
            holder.title = (TextView) row.findViewById(R.id.tvText);
            holder.subtitle = (TextView) row.findViewById(R.id.tvSubText);
            holder.icon = (ImageView) row.findViewById(R.id.ivCategroyIcon);
            holder.showOnMapButton = (ImageView) row.findViewById(R.id.btShowOnMap);
            row.setTag(holder);
        } else {
            holder = (ResultHolder) row.getTag();
        }

        PointOfInterest result = getItem(position);

        if (result != null) {
            holder.title.setText(result.getName());
            holder.subtitle.setText(result.getAddress());

            // Poi icon and color
            Category category = result.getMainCategory(getContext());
            // Without a main category no icon shows, so a recycled row keeps none of its last place's.
            holder.icon.setVisibility(category != null ? View.VISIBLE : View.INVISIBLE);
            if (category != null) {
                holder.icon.setImageResource(category.getIconResourceId());
                // Tints the current drawable of the icon background with the category colour,
                // parsed by Color.parseColor from a code such as "#RRGGBB".
                GradientDrawable background = (GradientDrawable) holder.icon.getBackground().getCurrent();
                background.setColor(Color.parseColor(category.getColorCode()));

                if (holder.icon.getDrawable() != null) {
                    // mutate gives this icon its own drawable state, so the white filter does not
                    // spread to other uses of the same resource.
                    holder.icon.getDrawable().mutate();
                    holder.icon.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.MULTIPLY);
                }
            }


            // Set the background color
            row.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background));

            if (this.type != null && this.type.equals(AddContentFlowActivity.ADD_CONTENT_REVIEW)) {
                // A place without a main category is treated as allowing comments.
                if (category != null && !category.canComment()) {
                    holder.subtitle.setText(getContext().getString(R.string.no_comment_allowed));
                    row.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.disabled));
                } else {
                    // Restores address and background explicitly because a recycled row may show
                    // the disabled notice.
                    holder.subtitle.setText(result.getAddress());
                    row.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background));
                }

            }
        }

        return row;
    }



    // In review mode, items whose category does not allow comments are disabled
    @Override
    public boolean isEnabled(int position) {
        // getItem throws for a position outside the list. That case falls back to the default
        // enabled state.
        try {
            PointOfInterest itemValue = this.getItem(position);
            if (this.type != null && this.type.equals(AddContentFlowActivity.ADD_CONTENT_REVIEW)) {
                // Disable the poi category if they are not allowed
                if (itemValue.getMainCategory(getContext()) != null && !itemValue.getMainCategory(getContext()).canComment()) {
                    return false;
                }
            }
        } catch (IndexOutOfBoundsException e) {}

        return super.isEnabled(position);
    }

    // VIEW HOLDER ///////////////////////////////////////
    static class ResultHolder {
        TextView title;
        TextView subtitle;
        ImageView icon;
        ImageView showOnMapButton;
    }


}
