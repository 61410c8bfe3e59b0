/*
 * Deals tab: lists deals grouped by point of interest in a RecyclerView. The adapter is built over
 * the deals map, and loadDeals clears and refills that same map from DealDAO so the adapter sees
 * the new contents. loadDeals runs when the view is created, on every resume, and whenever the tab
 * becomes visible. When the tab becomes visible, all deals are also marked seen and the event is
 * tracked. A placeholder text shows when there is nothing to list.
 */
package nz.co.zenteto.navigation.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.deals.details.PagedDealListAdapter;
import nz.co.zenteto.deals.model.Deal;
import nz.co.zenteto.deals.model.DealDAO;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.util.EventTracker;

public class DealsFragment extends BottomNavigationTabBaseFragment {

    private View v;
    private RecyclerView recyclerList;
    /**
     * Shared with the adapter and never reassigned, only cleared and refilled. Insertion order
     * sets the order of the groups.
     */
    private LinkedHashMap<PointOfInterest, List<Deal>> deals = new LinkedHashMap<>();
    private DealDAO dealDAO;

    private PagedDealListAdapter adapter;

    /**
     * Returns a new instance with an empty arguments bundle.
     */
    public static Fragment newInstance() {

        Fragment f = new DealsFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.fragment_deal_new_list, container, false);
        dealDAO = new DealDAO(getActivity());
        recyclerList = v.findViewById(R.id.lvDealList);
        final LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerList.setLayoutManager(llm);
        adapter = new PagedDealListAdapter(deals);
        recyclerList.setAdapter(adapter);
        // Needs dealDAO and the adapter assigned above, because loadDeals uses both.
        loadDeals();

        final TextView dealinfo = v.findViewById(R.id.tvDealManaged);
        dealinfo.setText(String.format(getResources().getString(R.string.deal_manage_info), getResources().getString(R.string.app_name)));

        final TextView dealListHeading = v.findViewById(R.id.tvDealListHeading);
        dealListHeading.setText(getResources().getString(R.string.deals_near_you));
        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);
        if (!hidden) {
            EventTracker.trackSimpeleEvent(getContext(), "deal_list_shown");
            // Marks every deal seen before the list is reloaded, each time the tab is shown.
            new DealDAO(getActivity()).setAllDealsSeen();
            loadDeals();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        loadDeals();
    }

    private void setPlaceholder() {

        TextView tvDealInfo = v.findViewById(R.id.tvDealInfo);
        // Counts point-of-interest groups, not single deals. An empty map shows the "no current
        // deals" text.
        if (deals.size() == 0) {
            tvDealInfo.setText(R.string.no_current_deals);
            tvDealInfo.setVisibility(View.VISIBLE);
        } else {
            tvDealInfo.setVisibility(View.GONE);
        }
    }

    private void loadDeals() {

        deals.clear();
        // Refills in place rather than swapping maps, because the adapter holds this exact map
        // instance.
        deals.putAll(dealDAO.getDealsPerPoi(false));
        adapter.notifyDataSetChanged();
        setPlaceholder();
    }
}
