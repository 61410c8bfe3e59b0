/*
 * Lists the user's favourited points of interest, loaded once in onCreate through
 * PointOfInterestDAO. A non-empty list is shown in a vertical RecyclerView via PoiListAdapter,
 * tagged with the favourites origin. An empty list leaves the RecyclerView without an adapter and
 * reveals an info message instead.
 */
package nz.co.zenteto.favourite;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nz.co.zenteto.BaseActivity;
import nz.co.zenteto.R;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.PointOfInterestDAO;
import nz.co.zenteto.search.PoiListAdapter;

public class FavouritesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_favourites);

        // Read only at creation, so favourites changed elsewhere show up here only after the
        // activity is created again.
        List<PointOfInterest> pois = new PointOfInterestDAO(this).getPointOfInterestForFavourites();
        if (pois.size() > 0) {
            RecyclerView recyclerView = findViewById(R.id.lvPoiList);
            PoiListAdapter adapter = new PoiListAdapter(pois, null, PoiListAdapter.ORIGIN_FAVOURITE, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        } else {
            // With no favourites, this message is the only content made visible.
            findViewById(R.id.tvInfo).setVisibility(View.VISIBLE);
        }
    }
}
