/*
 * Provides an add-content step in which the user searches for a point of interest and picks one.
 * SearchView events feed terms into a SIMPLE Search object and start it. Results come back through
 * searchTaskComplete, which refills the searchResults list that the adapter wraps. A row tap
 * records the chosen poi id with setUserInputId and calls finish(false). The Search object, the
 * expanded state and the results are saved in onSaveInstanceState and restored in onCreateView
 * before the adapter is built.
 */
package nz.co.zenteto.userinputs.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;
import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.search.Search;
import nz.co.zenteto.userinputs.addcontent.AddContentBaseFragment;
import nz.co.zenteto.userinputs.addcontent.AddContentFlowActivity;

public class AddContentSearchFragment extends AddContentBaseFragment implements Search.SearchTaskCallback {

    private ListView listView;
    private ProgressBar progressBar;
    private TextView searchResultInfo;
    private SimplePoiListAdapter adapter;
    /**
     * The adapter wraps this exact list instance. searchTaskComplete therefore changes it in place
     * instead of replacing it.
     */
    private List<PointOfInterest> searchResults = new ArrayList<>();

    private Search search;
    private SearchView searchView;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_content_search, container, false);
        listView = (ListView) view.findViewById(R.id.lvSearchResults);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        searchResultInfo = (TextView) view.findViewById(R.id.tvSearchResultsInfo);
        searchView = view.findViewById(R.id.search);

        // Search object /////////////////////////////////////////////////////////////////////
        search = new Search(null, null, this, Search.SearchType.SIMPLE);

        // RESTORE

        if (savedInstanceState != null) {
            search = savedInstanceState.getParcelable("search");
            // The callback is pointed at this fragment instance so that results from the restored
            // Search reach the current view.
            search.setCallback(this);
            searchView.setIconified(savedInstanceState.getBoolean("isSearchIconified", true));
            // Restored before the adapter is created, so the adapter wraps the restored list.
            searchResults = savedInstanceState.getParcelableArrayList("searchResults");
        }

        // SEARCH ////////////////////////////////////////////

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the collapsed SearchView expands it for typing.
                searchView.setIconified(false);
            }
        });

        // Search view on query text change listener
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                searchSubmit(s);
                // Returning false lets the SearchView also carry out its default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                searchTextChanged(s);
                return false;
            }
        });

        if (search.getSearchTerm() != null && !search.getSearchTerm().isEmpty()) {
            // Puts the restored term back without submitting it, so no new search starts on
            // recreation.
            searchView.setQuery(search.getSearchTerm(), false);
        }

        searchView.setIconified(false);

        String addContentType = null;
        // Only review mode is passed to the adapter, which then disables places that cannot take
        // comments. Every other mode passes null.
        if (getActivity().getIntent().getStringExtra(AddContentFlowActivity.ADD_CONTENT_KEY).equals(AddContentFlowActivity.ADD_CONTENT_REVIEW)) {
            addContentType = AddContentFlowActivity.ADD_CONTENT_REVIEW;
        }


        adapter = new SimplePoiListAdapter(getActivity(), searchResults, addContentType);
        listView.setAdapter(adapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes searchResults, the same list the adapter shows, so the id
                // matches the tapped row.
                setUserInputId(searchResults.get(position).getId());
                finish(false);
            }
        });



        return view;

    }


    private void searchTextChanged(String newText) {
        if (search != null) {
            // While typing, only search once the term is longer than 15 characters
            if (newText.length() > 15) {
                search.setSearchTerm(newText);
                startSearch();
            } else if (newText.length() == 0) {
            }
        }
    }

    private void searchSubmit(String searchText) {
        if (search != null) {
            // Submitted terms need at least 3 characters: "ab" is ignored, "abc" starts a search.
            if (searchText.length() >= 3) {
                search.setSearchTerm(searchText);
                startSearch();
            }
        }
    }

    private void startSearch() {
        // The spinner stays visible until searchTaskComplete hides it.
        progressBar.setVisibility(View.VISIBLE);
        search.execute();
    }

    @Override
    public void searchTaskComplete(List<PointOfInterest> results) {
        searchResults.clear();
        searchResults.addAll(results);
        searchResultInfo.setVisibility(View.VISIBLE);
        // For example, with a limit of 50, 51 results show the refine message, while 12 results
        // show the formatted count 12.
        if (results.size() > search.getResultLimit()) {
            searchResultInfo.setText(getString(R.string.search_result_info_refine));
        } else {
            searchResultInfo.setText(String.format(getString(R.string.search_result_info_count), results.size()));
        }

        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the state of the currently configured Search so it can be restored.
        outState.putParcelable("search", search);
        outState.putBoolean("isSearchIconified", searchView.isIconified());
        // Copied into a new ArrayList because putParcelableArrayList takes an ArrayList.
        outState.putParcelableArrayList("searchResults", new ArrayList<>(searchResults));
    }


}
