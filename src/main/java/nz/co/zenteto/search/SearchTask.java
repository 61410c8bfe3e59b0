/*
 * Runs one Search on a background thread: a COMPLEX search queries points of interest sorted by
 * location, and any other type, null included, runs the simple query. The resulting list is handed
 * to the Search's callback on the UI thread unless the task was cancelled.
 */
package nz.co.zenteto.search;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import nz.co.zenteto.GeoZoneApplication;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.PointOfInterestDAO;
import nz.co.zenteto.util.CypherException;

class SearchTask extends AsyncTask<Search, Integer, List<PointOfInterest>> {

    private Search.SearchTaskCallback callback;

    @Override
    protected List<PointOfInterest> doInBackground(Search... params) {
        Search search = params[0];
        List<PointOfInterest> resultPois = new ArrayList<>();

        if(isCancelled()) {
            return resultPois;
        }

        // The callback is captured here, so a setCallback on the Search after this point does not
        // reach this task.
        this.callback = search.getCallback();


        if(isCancelled()) {
            return resultPois;
        }

        try {
            if(search.getType() == Search.SearchType.COMPLEX) {
                if(isCancelled()) {
                    return resultPois;
                }
                PointOfInterestDAO poiDAO = new PointOfInterestDAO(GeoZoneApplication.getAppContext());
                resultPois = poiDAO.searchPointOfInterestSortedByLocation(search);
            } else {
                if(isCancelled()) {
                    return  resultPois;
                }
                PointOfInterestDAO poiDAO = new PointOfInterestDAO(GeoZoneApplication.getAppContext());
                resultPois = poiDAO.searchSimplePointOfInterests(search);
            }

        } catch (CypherException e) {
            e.printStackTrace();
        }

        return resultPois;
    }

    @Override
    protected void onPostExecute(List<PointOfInterest> pointOfInterests) {
        if(callback != null) {
            callback.searchTaskComplete(pointOfInterests);
        }

    }
}
