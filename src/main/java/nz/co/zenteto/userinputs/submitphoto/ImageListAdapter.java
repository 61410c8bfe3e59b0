/*
 * Shows each UserInputPhoto as a grid cell with its image and a check indicator. getView reuses
 * recycled cells through a ResultHolder stored in the view tag. It loads the image file with
 * Universal Image Loader, then setSelectedState sets the indicator from the photo's selection
 * flag.
 */
package nz.co.zenteto.userinputs.submitphoto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import nz.co.zenteto.R;

public class ImageListAdapter extends ArrayAdapter<UserInputPhoto> {

    private ResultHolder holder;
    private Context context;

    public ImageListAdapter(@NonNull Context context, @NonNull List<UserInputPhoto> lst) {
        // Resource 0 is passed because getView inflates its own row layout.
        super(context, 0, lst);
        this.context = context;
    }

    static class ResultHolder {
        ImageView image;
        ImageView addIndicator;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_grid_image, parent, false);
            holder = new ResultHolder();
            holder.image = convertView.findViewById(R.id.ivImage);
            holder.addIndicator = convertView.findViewById(R.id.ivCheck);
            convertView.setTag(holder);
        } else  {
            // Recycled cells carry their holder in the tag, so their child views are not looked up
            // again.
            holder = (ResultHolder) convertView.getTag();
        }

        UserInputPhoto userInputPhoto = getItem(position);
        ImageLoader.getInstance().displayImage("file://" + userInputPhoto.getChosenImage().getOriginalPath(), holder.image);

        setSelectedState(userInputPhoto.isSelected());
        return convertView;
    }

    /**
     * Uses the holder field assigned by the current getView call, so it must run only after that
     * assignment. It shows a check icon when the photo is selected and an empty circle otherwise.
     */
    private void setSelectedState(boolean isSelected) {
        if(isSelected) {
            holder.addIndicator.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_circle));
        } else {
            holder.addIndicator.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_circle));
        }
    }
}
