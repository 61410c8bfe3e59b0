package nz.co.zenteto.deals;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nz.co.zenteto.BaseActivity;
import nz.co.zenteto.R;
import nz.co.zenteto.deals.model.Deal;
import nz.co.zenteto.deals.model.DealDAO;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.PointOfInterestDAO;
import nz.co.zenteto.util.EventTracker;

/**
 * An activity that shows a list of deals for a given POI.
 */
public class PoiDealListActivity extends BaseActivity {

    private RecyclerView recyclerList;
    private DealListAdapter adapter;
    private DealDAO dealDAO;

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
        //The POI can either be in as a parcelable if it had been loaded already (e.g. PoiActivity)
        //Or it just has an ID that we will use to load the POI
        PointOfInterest poi;
        // A POI already loaded arrives as a parcelable; otherwise it is looked up by "poiId",
        // defaulting to 0 when that extra is missing.
        if (getIntent().hasExtra("poi")) {
            poi = getIntent().getParcelableExtra("poi");
        } else {
            poi = new PointOfInterestDAO(this).getPointOfInterestById(getIntent().getLongExtra("poiId", 0));
        }

        // poi is dereferenced with no null check, so an ID that matches no POI makes this throw.
        List<Deal> deals = dealDAO.getDealsByPoiId(poi.getId());
        adapter = new DealListAdapter(deals);
        recyclerList.setAdapter(adapter);
        ((TextView) findViewById(R.id.tvDealManaged)).setText(String.format(getResources().getString(R.string.deal_manage_info), getResources().getString(R.string.app_name)));
        ((TextView) findViewById(R.id.tvDealListHeading)).setText(poi.getName() + " " + getResources().getString(R.string.deals).toLowerCase());

        EventTracker.trackPoiEvent(this, "deal_list_shown", "profile", poi.getId(), null);
    }
}
