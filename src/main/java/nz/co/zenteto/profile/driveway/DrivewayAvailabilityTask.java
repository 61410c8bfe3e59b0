/*
 * Fetches the availability list for one place off the main thread. doInBackground builds a GET
 * request from a URL template and parses the JSON array response into DrivewayAvailability
 * objects. It wraps them in a TaskResult with a success flag and, on failure, a user-facing error
 * message. onPostExecute then hands the result to the callback on the main thread.
 */
package nz.co.zenteto.profile.driveway;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import nz.co.zenteto.GeoZoneApplication;
import nz.co.zenteto.R;
import nz.co.zenteto.net.HTTPException;
import nz.co.zenteto.net.HttpURLRequest;
import nz.co.zenteto.tasks.TaskResult;
import nz.co.zenteto.util.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;

public class DrivewayAvailabilityTask extends AsyncTask<Long, Void, TaskResult<List<DrivewayAvailability>>> {
    private DrivewayAvailabilityTaskCallback callback;
    private Context context;

    public interface DrivewayAvailabilityTaskCallback {
        void drivewayAvailabilityTaskCompleete(TaskResult<List<DrivewayAvailability>> result);
    }

    public DrivewayAvailabilityTask(Context context, DrivewayAvailabilityTaskCallback callback) {
        this.callback = callback;
        this.context = context;
    }


    @Override
    protected TaskResult doInBackground(Long... params) {
        // The first execute argument is the place id. String.format substitutes it into the URL
        // template, so the template needs one placeholder that accepts a long, such as %d or %s.
        long poiId = params[0];
        HttpURLRequest request = new HttpURLRequest(AppSettings.getUserAgent(this.context));
        String host = String.format(AppSettings.getAPIDrivewayAvailability(this.context), poiId);
        List<DrivewayAvailability> result = new ArrayList<>();
        request.setHost(host);
        TaskResult<List<DrivewayAvailability>> taskResult = new TaskResult<>();
        try {
            String response = HttpURLRequest.parseHttpResponse(request.doGet());
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i ++) {
                result.add(new DrivewayAvailability(jsonArray.getJSONObject(i)));
            }
            taskResult.setSuccess(true);
        } catch (IOException | URISyntaxException | JSONException | HTTPException e) {
            e.printStackTrace();
            // Any failure first gets the chat_not_availalbe message; only an HTTP 400 response
            // replaces it with the no_availabiliyt message.
            taskResult.setErrorMessage(GeoZoneApplication.getAppContext().getString(R.string.chat_not_availalbe));
            if (e instanceof HTTPException) {
                HTTPException error = (HTTPException) e;
                if (error.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                    taskResult.setErrorMessage(GeoZoneApplication.getAppContext().getString(R.string.no_availabiliyt));
                }
            }
            taskResult.setSuccess(false);
        }
        // The list is attached even on failure, so it may be empty or may hold the entries parsed
        // before a JSON error stopped the loop.
        taskResult.setResult(result);
        return taskResult;
    }


    @Override
    protected void onPostExecute(TaskResult<List<DrivewayAvailability>> result) {
        super.onPostExecute(result);
        // A null callback is allowed; in that case the result is simply dropped.
        if (callback != null) {
            callback.drivewayAvailabilityTaskCompleete(result);
        }
    }
}
