/*
 * Renders one page of the terms screen, picking its text and extra views from a DisclaimerType
 * held in the fragment's arguments. It is built through newInstance, since onCreate and
 * getTabTitle both read the type back from those arguments. onCreateView inflates one shared
 * layout and sets the body text for the type, and the INFO page also reveals an intro and button
 * examples. The enum maps each type to a localized tab title for the pager's tab strip.
 */
package nz.co.zenteto.disclaimer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import nz.co.zenteto.R;
import nz.co.zenteto.ui.ScrollTabFragment;

public class DisclaimerContentFragment extends Fragment implements ScrollTabFragment {
    private static final String ARG_TYPE = "type";
    private static final String ARG_POSITION = "position";


    private DisclaimerType type;

    /**
     * Position and type go into the arguments Bundle so they come back when the system recreates
     * the fragment. The enum is stored as a Serializable.
     */
    public static Fragment newInstance(int position, DisclaimerType type) {

        DisclaimerContentFragment fragment = new DisclaimerContentFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putSerializable(ARG_TYPE, type);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for onCreateView. If the arguments hold no type this is null, no branch below
        // matches, and the layout keeps its default text.
        type = (DisclaimerType) getArguments().getSerializable(ARG_TYPE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_disclaimer_content, container, false);
        // Only INFO shows the intro and button example views. Every other type leaves them at the
        // layout's own visibility.
        if (type == DisclaimerType.INFO) {
            view.findViewById(R.id.llButtonExamples).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvDisclaimerIntro).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tvDisclaimeerText)).setText(R.string.terms_intro);
        }
        if (type == DisclaimerType.DISCLAIMER) {
            ((TextView) view.findViewById(R.id.tvDisclaimeerText)).setText(R.string.disclaimer_body);
        }
        if (type == DisclaimerType.COPYRIGHT) {
            ((TextView) view.findViewById(R.id.tvDisclaimeerText)).setText(R.string.copyright_body);
        }
        if (type == DisclaimerType.PRIVACY) {
            ((TextView) view.findViewById(R.id.tvDisclaimeerText)).setText(R.string.privacy_body);
        }
        return view;
    }

    @Override
    public String getTabTitle(Context context) {
        // Reads the type from the arguments again instead of using the field, so a title can be
        // produced even if onCreate has not run yet.
        type = (DisclaimerType) getArguments().getSerializable(ARG_TYPE);
        return type.tabName(context);
    }

    /**
     * Left empty, so these pages do not react to the host's scroll or toolbar height.
     */
    @Override
    public void adjustScroll(int scrollHeight, int toolbarHeight) {}

    public enum DisclaimerType {
        INFO("info"), DISCLAIMER("disclaimer"), COPYRIGHT("copyright"), PRIVACY("privacy");
        private final String tabName;

        DisclaimerType(String tabName) {
            this.tabName = tabName;
        }

        /**
         * Looks the title up as a string resource, so it follows the device locale.
         */
        String tabName(Context context) {
            switch (this) {
                case INFO:
                    return context.getResources().getString(R.string.info);
                case DISCLAIMER:
                    return context.getResources().getString(R.string.disclaimer);
                case PRIVACY:
                    return context.getResources().getString(R.string.privacy);
                case COPYRIGHT:
                    return context.getResources().getString(R.string.copyright);
                default:
                    return "NA";
            }
        }
    }
}
