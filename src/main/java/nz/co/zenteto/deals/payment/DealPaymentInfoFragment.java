/*
 * Shows a fixed payment-information text as one scrollable tab of a tabbed deal screen. It is
 * built through newInstance with its tab position in the arguments and requires the host to
 * implement ScrollTabFragmentInteraction. It forwards every scroll of its NotifyingScrollView to
 * the host tagged with that position, and accepts scroll positions pushed back by the host through
 * adjustScroll.
 */
package nz.co.zenteto.deals.payment;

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

public class DealPaymentInfoFragment extends Fragment implements NotifyingScrollView.OnScrollChangedListener, ScrollTabFragment {

    private static final String ARG_POSITION = "position";
    private ScrollTabFragmentInteraction activityInteractionCallback;
    private int mPosition;
    private NotifyingScrollView scrollView;

    /**
     * Position and deal travel in the arguments Bundle, so they survive the system recreating the
     * fragment.
     */
    public static Fragment newInstance(int position, Deal deal) {
        DealPaymentInfoFragment f = new DealPaymentInfoFragment();
        Bundle b = new Bundle();

        b.putInt(ARG_POSITION, position);
        b.putParcelable("deal", deal);
        f.setArguments(b);

        return f;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {

            // A host that does not implement the interface fails here at attach time rather than
            // later, on the first scroll.
            activityInteractionCallback = (ScrollTabFragmentInteraction) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement ScrollTabFragmentInteraction");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPosition = getArguments().getInt(ARG_POSITION);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_deal_info, container, false);
        scrollView = view.findViewById(R.id.svMain);

        TextView tvDescription = view.findViewById(R.id.tvDescription);
        tvDescription.setText(R.string.deal_payment_info_txt);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is set here, once onCreateView has assigned scrollView.
        scrollView.setOnScrollChangedListener(this);
    }


    @Override
    public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
        // mPosition lets the host tell which tab's scroll view moved.
        activityInteractionCallback.onScroll(who, l, t, oldl, oldt, mPosition);
    }


    @Override
    public String getTabTitle(Context context) {
        return context.getString(R.string.deal_payment_info_heading);
    }

    @Override
    public void adjustScroll(int scrollHeight, int headerHeight) {
        // Before onCreateView has run, scrollView is still null and the call is ignored.
        if (scrollView != null) {
            // For example, a header of 300 with a scrollHeight of 120 gives a scroll offset of
            // 180.
            scrollView.setScrollYx(headerHeight - scrollHeight);
        }
    }


}
