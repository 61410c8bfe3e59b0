/*
 * Loads the review summary for one id in the background and hands it to a callback on the main
 * thread. doInBackground sends a GET to the endpoint from settings, with the id as the "id" query
 * parameter, and parses the response object into a TripAdvisorReview.
 */
package nz.co.zenteto.profile.tripadvisor;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.URISyntaxException;

import nz.co.zenteto.net.HTTPException;
import nz.co.zenteto.net.HttpURLRequest;
import nz.co.zenteto.tasks.TaskCallback;
import nz.co.zenteto.tasks.TaskResult;
import nz.co.zenteto.util.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTripAdvisorReviesTask extends AsyncTask<Long,Integer,TaskResult<TripAdvisorReview>> {


    private TaskCallback callback;
    private Context context;

    public GetTripAdvisorReviesTask(Context ctx,TaskCallback cb) {
        this.callback =cb;
        this.context=ctx;
    }

    @Override
    protected TaskResult doInBackground(Long... params) {
        // Only the first parameter is read; execute needs at least one id.
        long id=params[0];
            TaskResult result = new TaskResult();
        HttpURLRequest http = new HttpURLRequest(AppSettings.getUserAgent(context));
        http.setHost(AppSettings.getAPITripAdvisor(context));
        http.addParameter("id", String.valueOf(id));

        try {
            String resp = HttpURLRequest.parseHttpResponse(http.doGet());
            JSONObject jo= new JSONObject(resp);
            TripAdvisorReview review=new TripAdvisorReview(jo);
            result.setSuccess(true);
            result.setResult(review);
        } catch (HTTPException | IOException | URISyntaxException | JSONException e) {
            e.printStackTrace();
            result.setSuccess(false);
        }
        return result;
    }

    @Override
    protected void onPostExecute(TaskResult<TripAdvisorReview> result) {
        super.onPostExecute(result);
        // The callback is not null-checked, so one must be passed to the constructor.
        callback.taskComplete(result);
    }
}
