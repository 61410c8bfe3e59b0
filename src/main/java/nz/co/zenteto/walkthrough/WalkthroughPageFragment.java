/*
 * Renders one walkthrough page. The create factory stores the page index in the fragment's
 * arguments, and onCreate reads it back. onCreateView then asks the host activity, cast to the
 * interaction interface in onAttach, for that index's image, title and details resources. A page
 * whose details and title are both 0 shows only its image, stretched to fill the layout. The intro
 * text stays visible on page 0 and is made invisible on later pages.
 */
package nz.co.zenteto.walkthrough;

import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import nz.co.zenteto.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link WalkthroughPageFragment.WalkthroughFragmentInteraction} interface
 * to handle interaction events.
 * Use the {@link WalkthroughPageFragment#create} factory method to
 * create an instance of this fragment.
 */
public class WalkthroughPageFragment extends Fragment {
    public static final String ARG_PAGE = "page";

    private int mPageNumber;
    private WalkthroughFragmentInteraction activityInteractionCallback;

    public WalkthroughPageFragment() {
        // Required empty public constructor
    }

    /**
     * The index goes into the arguments Bundle rather than a field, so it is restored when the
     * framework recreates the fragment.
     */
    public static WalkthroughPageFragment create(int pageNumber) {
        WalkthroughPageFragment fragment = new WalkthroughPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // onAttach runs before onCreate and onCreateView, so the callback is set before any
            // lookup. A host that does not implement the interface fails here with a
            // ClassCastException that names the host context.
            activityInteractionCallback = (WalkthroughFragmentInteraction) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement WalkthroughFragmentInteraction");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the instance having been built through create, which puts ARG_PAGE into the
        // arguments.
        mPageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.walkthrough_fragment, container, false);

        // INVISIBLE rather than GONE, so the intro's space stays reserved and the layout does not
        // shift between pages.
        if (getPageNumber() > 0)
            rootView.findViewById(R.id.tvIntro).setVisibility(View.INVISIBLE);

        ImageView img = (ImageView) rootView.findViewById(R.id.ivWalkthroughPage);
        img.setImageResource(activityInteractionCallback.getImageResource(getPageNumber()));


        // keep imageView full screen if Title and Details are 0
        if (activityInteractionCallback.getDetailsStringRessource(getPageNumber()) == 0 &&
                activityInteractionCallback.getTitleStringResource(getPageNumber()) == 0) {
            // Both text views are removed from the layout, and the image gets new match-parent
            // params that replace whatever params it had from the inflated layout.
            rootView.findViewById(R.id.ivDetails).setVisibility(View.GONE);
            rootView.findViewById(R.id.tvTitle).setVisibility(View.GONE);
            img.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        } else {
            ((TextView) rootView.findViewById(R.id.ivDetails)).setMovementMethod(new ScrollingMovementMethod());
            ((TextView) rootView.findViewById(R.id.ivDetails)).setText(activityInteractionCallback.getDetailsStringRessource(getPageNumber()));
            ((TextView) rootView.findViewById(R.id.tvTitle)).setText(activityInteractionCallback.getTitleStringResource(getPageNumber()));
        }

        return rootView;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    /**
     * Each method takes the 0-based page index and returns a resource id. A title and details both
     * equal to 0 signal an image-only page.
     */
    public interface WalkthroughFragmentInteraction {
        int getImageResource(int pageNumber);

        int getTitleStringResource(int pageNumber);

        int getDetailsStringRessource(int pageNumber);
    }
}
