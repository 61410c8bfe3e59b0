/*
 * Loads the featured points of interest for the location stored by
 * AppSettings.getLastFetchedLocation on a background thread and wraps them in a TaskResult whose
 * success flag records whether loading worked. The result is then passed to the supplied
 * TaskCallback on the UI thread, for success and failure alike.
 */
package nz.co.zenteto.recommendation;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import nz.co.zenteto.GeoZoneApplication;
import nz.co.zenteto.poi.PointOfInterest;
import nz.co.zenteto.poi.PointOfInterestDAO;
import nz.co.zenteto.tasks.TaskCallback;
import nz.co.zenteto.tasks.TaskResult;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.CypherException;
import nz.co.zenteto.util.LocationException;

public class GetRecommendationsAsyncTask extends AsyncTask<Void, Void, TaskResult<List<PointOfInterest>>> {
    private TaskCallback callback;
    private Context context;

    public GetRecommendationsAsyncTask(Context context, TaskCallback callback) {
        this.callback=callback;
        this.context = context;
    }

    @Override
    protected TaskResult<List<PointOfInterest>> doInBackground(Void... voids) {
        TaskResult<List<PointOfInterest>> taskResult = new TaskResult<>();

        try {
            // The DAO is built from the application context, not from the context passed to the
            // constructor, which is only used for the location lookup.
            PointOfInterestDAO poiDAO = new PointOfInterestDAO(GeoZoneApplication.getAppContext());
            List<PointOfInterest> featuredPOIs = poiDAO.getFeaturedPointOfInterests(AppSettings.getLastFetchedLocation(context));
            taskResult.setResult(featuredPOIs);
            taskResult.setSuccess(true);
        } catch (CypherException | LocationException e) {
            taskResult.setSuccess(false);
        }

        return taskResult;
    }

    @Override
    protected void onPostExecute(TaskResult<List<PointOfInterest>> pointOfInterests) {
        super.onPostExecute(pointOfInterests);
        callback.taskComplete(pointOfInterests);
    }
}
