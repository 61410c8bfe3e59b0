/*
 * Add-content tab: chooses a background image from the supported countries and puts the app name
 * into the subline. It tags four buttons with add-content types and gives them one shared
 * listener, which starts AddContentFlowActivity with the tapped button's type.
 */
package nz.co.zenteto.navigation.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.userinputs.addcontent.AddContentFlowActivity;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.CountryUtil;

public class AddContentMainFragment extends BottomNavigationTabBaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_add_content, container, false);
        List<String> countries = AppSettings.getSupportedCountries(getContext());
        ImageView imageView = v.findViewById(R.id.imageView);
        // Both AU and NZ get the combined image and AU alone gets the AU image. Any other set,
        // including one with neither country, falls back to the NZ image.
        if (countries.contains(CountryUtil.AU) && countries.contains(CountryUtil.NZ)) {
            imageView.setImageResource(R.drawable.add_content_background_nz_au);
        } else if (countries.contains(CountryUtil.AU)) {
            imageView.setImageResource(R.drawable.add_content_background_au);
        } else {
            imageView.setImageResource(R.drawable.add_content_background_nz);
        }
        final TextView tvSubline = v.findViewById(R.id.addSubline);
        // The subline string takes the app name as its format argument.
        tvSubline.setText(getResources().getString(R.string.add_content_subline, getString(R.string.app_name)));

        // The tag holds the type string that the shared listener reads back when the button is
        // tapped.
        v.findViewById(R.id.btAddReview).setTag(AddContentFlowActivity.ADD_CONTENT_REVIEW);
        v.findViewById(R.id.btAddReview).setOnClickListener(addContentOnClickListener);

        v.findViewById(R.id.btPhoto).setTag(AddContentFlowActivity.ADD_CONTENT_PHOTO);
        v.findViewById(R.id.btPhoto).setOnClickListener(addContentOnClickListener);

        v.findViewById(R.id.btAddPoi).setTag(AddContentFlowActivity.ADD_CONTENT_POI);
        v.findViewById(R.id.btAddPoi).setOnClickListener(addContentOnClickListener);

        v.findViewById(R.id.btShout).setTag(AddContentFlowActivity.ADD_CONTENT_SHOUTOUT);
        v.findViewById(R.id.btShout).setOnClickListener(addContentOnClickListener);

        return v;
    }

    /**
     * Reads the tapped view's tag as a String and passes it as the ADD_CONTENT_KEY extra, so every
     * button using this listener needs a String tag.
     */
    View.OnClickListener addContentOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Intent intent = new Intent(getActivity(), AddContentFlowActivity.class);
            intent.putExtra(AddContentFlowActivity.ADD_CONTENT_KEY, (String) view.getTag());
            getActivity().startActivity(intent);
        }
    };
}
