/*
 * Shows a deal's terms and conditions as one tab of the same scrolling-header host, reusing the
 * deal info layout and placing the terms in its description view. The position and deal come from
 * the arguments set by newInstance and are read in onCreate. Scroll events go to the host with the
 * position, and adjustScroll lets the host line this tab up with the shared header.
 */
package nz.co.zenteto.deals.details;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import nz.co.zenteto.R;
import nz.co.zenteto.deals.model.Deal;
import nz.co.zenteto.ui.NotifyingScrollView;
import nz.co.zenteto.ui.ScrollTabFragment;
import nz.co.zenteto.ui.ScrollTabFragmentInteraction;

public class DealTermsFragment extends Fragment implements
        NotifyingScrollView.OnScrollChangedListener, ScrollTabFragment {

    /**
     * Key for the tab position; the deal uses the literal key "deal" in both newInstance and
     * onCreate.
     */
    private static final String ARG_POSITION = "position";

    private int mPosition;
    private Deal deal;
    private ScrollTabFragmentInteraction activityInteractionCallback;
    private NotifyingScrollView scrollView;

    public static Fragment newInstance(int position, Deal deal) {
        DealTermsFragment f = new DealTermsFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        b.putParcelable("deal", deal);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The host must implement ScrollTabFragmentInteraction; otherwise attaching fails with
            // a message naming the host.
            activityInteractionCallback = (ScrollTabFragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ScrollTabFragmentInteraction");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPosition = getArguments().getInt(ARG_POSITION);
        deal = (Deal) getArguments().getParcelable("deal");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the deal info layout and fills only its description view with the terms; the
        // layout's other sections stay as the XML defines them.
        View root = inflater.inflate(R.layout.fragment_deal_info, container, false);
        scrollView = (NotifyingScrollView) root.findViewById(R.id.svMain);

        TextView desc = (TextView) root.findViewById(R.id.tvDescription);
        desc.setText(deal.getTermsAndConditions());

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // scrollView is set in onCreateView, which has already run, so the listener can be
        // attached here.
        scrollView.setOnScrollChangedListener(this);
    }

    @Override
    public void onScrollChanged(ScrollView who, int l, int t, int oldl,
                                int oldt) {
        // The position tells the host which tab produced the scroll.
        activityInteractionCallback.onScroll(who, l, t, oldl, oldt, mPosition);
    }

    @Override
    public String getTabTitle(Context c) {
        return c.getString(R.string.deal_terms);
    }

    @Override
    public void adjustScroll(int scrollHeight, int headerHeight) {
        // Ignored until the view exists; a header height of 400 and a scroll height of 150 scroll
        // to 250.
        if (scrollView != null) {
            scrollView.setScrollYx(headerHeight - scrollHeight);
        }
    }

}
