/*
 * Loads the user's claimed deals from DealDAO, grouped by point of interest, and shows them in a
 * vertical list through PagedDealListAdapter. The data is read once in onCreate. The calls must
 * run in this order: the DAO is created first, then setupListAdapter fills deals, then
 * setPlaceholder reads it. The message line is shown only when the map has no entries.
 */
package nz.co.zenteto.deals;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.List;

import nz.co.zenteto.BaseActivity;
import nz.co.zenteto.R;
import nz.co.zenteto.deals.details.PagedDealListAdapter;
import nz.co.zenteto.deals.model.Deal;
import nz.co.zenteto.deals.model.DealDAO;
import nz.co.zenteto.poi.PointOfInterest;

/**
 * An activity that shows a list of claimed deals grouped by POI.
 */
public class DealClaimedListActivity extends BaseActivity {

    private RecyclerView recyclerList;
    private PagedDealListAdapter adapter;
    private DealDAO dealDAO;
    /**
     * Assigned in setupListAdapter and read by setPlaceholder. As a LinkedHashMap, it iterates
     * points of interest in the order the DAO inserted them.
     */
    private LinkedHashMap<PointOfInterest, List<Deal>> deals;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_deal_new_list);
        dealDAO = new DealDAO(this);
        //Setup list adapter
        recyclerList = (RecyclerView) findViewById(R.id.lvDealList);
        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerList.setLayoutManager(layoutManager);
        // Must come before setPlaceholder, which reads the deals field assigned here. If the order
        // were reversed, deals would still be null there.
        setupListAdapter();
        setPlaceholder();

        ((TextView) findViewById(R.id.tvDealManaged)).setText(String.format(getResources().getString(R.string.deal_manage_info), getResources().getString(R.string.app_name)));
        ((TextView) findViewById(R.id.tvDealListHeading)).setText(getResources().getString(R.string.claimed_deals));

    }

    /**
     * Setup the adapter for the deal list on this activity
     */
    private void setupListAdapter() {
        // The map is read only here. A deal claimed elsewhere appears only when this activity is
        // created again.
        deals = dealDAO.getDealsPerPoi(true);
        adapter = new PagedDealListAdapter(deals);
        recyclerList.setAdapter(adapter);
    }

    private void setPlaceholder() {

        TextView infoMessage = (TextView) findViewById(R.id.tvDealInfo);

        // Counts points of interest, not individual deals, because size is the number of map keys.
        if (deals.size() == 0) {
            infoMessage.setText(R.string.no_claimed_deals);
            infoMessage.setVisibility(View.VISIBLE);
        } else {
            infoMessage.setVisibility(View.GONE);
        }
    }
}
