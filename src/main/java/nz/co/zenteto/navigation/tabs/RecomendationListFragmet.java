/*
 * Recommendations tab: a RecyclerView lists points of interest fetched by
 * GetRecommendationsAsyncTask. A fetch runs whenever the tab becomes visible, or in onStart if the
 * tab is already visible. The pois list is shared with the adapter and refilled in place after a
 * successful fetch. It is saved under "pois" and restored in onCreateView. A spinner shows during
 * the fetch, and an info text shows when it fails.
 */
package nz.co.zenteto.navigation.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.recommendation.GetRecommendationsAsyncTask;
import nz.co.zenteto.search.PoiListAdapter;
import nz.co.zenteto.tasks.TaskCallback;
import nz.co.zenteto.tasks.TaskResult;
import nz.co.zenteto.util.EventTracker;

public class RecomendationListFragmet extends BottomNavigationTabBaseFragment {

	private View v;
	private RecyclerView recommendationsList;
	/**
	 * Handed to the adapter in onCreateView; later loads change its contents without replacing it.
	 */
	private List<PointOfInterest> pois = new ArrayList<>();

	private PoiListAdapter recommendationsAdapter;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.fragment_recommendation, container, false);

		if (savedInstanceState != null) {
			// The restored list replaces the field before the adapter is built, so the adapter
			// receives the restored contents.
			pois = savedInstanceState.getParcelableArrayList("pois");
		}

		recommendationsList = v.findViewById(R.id.lvRecommendations);
		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		recommendationsList.setLayoutManager(llm);
		recommendationsAdapter = new PoiListAdapter(pois, null, PoiListAdapter.ORIGIN_RECOMMENDATION, getActivity());
		recommendationsList.setAdapter(recommendationsAdapter);

		// A non-empty restored list hides the info text; otherwise the layout's own visibility
		// stands.
		if (pois.size() > 0) {
			v.findViewById(R.id.tvRecommendationInfo).setVisibility(View.GONE);
		}
		return v;
	}

	@Override
	public void onStart() {

		super.onStart();
		// A main screen opened on this tab shows it from the start, so it never changes from hidden.
		if (!isHidden()) {
			loadRecommendations();
		}
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {

		super.onHiddenChanged(hidden);
		if (!hidden) {
			EventTracker.trackSimpeleEvent(getContext(), "recommendation_list_shown");
			loadRecommendations();
		}
	}

	private void loadRecommendations() {

		// Shows the spinner and hides the info text while the fetch runs.
		v.findViewById(R.id.pbRecommendationLoading).setVisibility(View.VISIBLE);
		v.findViewById(R.id.tvRecommendationInfo).setVisibility(View.GONE);

		// On success the list contents are replaced and the adapter is told. On failure the info
		// text shows and the old items stay in the list.
		GetRecommendationsAsyncTask task = new GetRecommendationsAsyncTask(getContext(), new TaskCallback() {
			@Override
			public <E> void taskComplete(TaskResult<E> result) {

				v.findViewById(R.id.pbRecommendationLoading).setVisibility(View.GONE);
				if (result.isSuccess()) {
					v.findViewById(R.id.tvRecommendationInfo).setVisibility(View.GONE);
					pois.clear();
					// Unchecked cast: the task's result is taken to be a list of points of
					// interest.
					pois.addAll((List<PointOfInterest>) result.getResult());
					recommendationsAdapter.notifyDataSetChanged();

				} else {
					v.findViewById(R.id.tvRecommendationInfo).setVisibility(View.VISIBLE);
				}
			}
		});
		task.execute();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Copied into a new ArrayList because the bundle needs an ArrayList and the field is typed
		// as List.
		outState.putParcelableArrayList("pois", new ArrayList<>(pois));
	}
}
