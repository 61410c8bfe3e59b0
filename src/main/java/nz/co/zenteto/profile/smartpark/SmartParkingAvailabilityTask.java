/*
 * Fetches parking availability for one id in the background and hands the outcome to a callback on
 * the main thread. doInBackground puts the id into a URL template from settings, sends a GET, and
 * parses the response as a JSON array with one SmartParkingAvailability per element. Failures are
 * not thrown; they become a TaskResult with success false and an error message, which
 * onPostExecute passes on like a success.
 */
package nz.co.zenteto.profile.smartpark;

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

public class SmartParkingAvailabilityTask extends AsyncTask<Long, Void, TaskResult<List<SmartParkingAvailability>>> {
    private SmartParkingAvailabilityTaskCallback callback;
    private Context context;

    public SmartParkingAvailabilityTask(Context ctx,SmartParkingAvailabilityTaskCallback cb) {
        callback = cb;
        this.context=ctx;
    }

    @Override
    protected TaskResult doInBackground(Long... params) {
        // Only the first parameter is read, so execute must be given at least one id.
        long spId = params[0];
        HttpURLRequest http = new HttpURLRequest(AppSettings.getUserAgent(context));
        String url = AppSettings.getSmartParkingAvailability(context);
        // The settings URL is a format template, and String.format inserts spId into its
        // placeholder.
        url = String.format(url, spId);

        // The list exists before the request so the result always carries one: empty if the
        // request fails, or partly filled if a later element fails to parse.
        List<SmartParkingAvailability> sps = new ArrayList<>();
        http.setHost(url);
        TaskResult<List<SmartParkingAvailability>> result = new TaskResult<>();
        try {
            String json = HttpURLRequest.parseHttpResponse(http.doGet());
            JSONArray jo = new JSONArray(json);
            for (int i=0;i<jo.length();i++){
                sps.add(new SmartParkingAvailability(jo.getJSONObject(i)));
            }
            result.setSuccess(true);

        } catch (IOException | URISyntaxException | JSONException | HTTPException e) {
            e.printStackTrace();
            // A general message is set first; a 400 response then replaces it with the
            // no-availability message, and every other failure keeps the general one.
            result.setErrorMessage(GeoZoneApplication.getAppContext().getString(R.string.chat_not_availalbe));
            if (e instanceof HTTPException) {
                int code = ((HTTPException) e).getResponseCode();
                if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
                    result.setErrorMessage(GeoZoneApplication.getAppContext().getString(R.string.no_availabiliyt));
                }
            }
            result.setSuccess(false);
        }
        // Set after the try block so both the success and the failure paths return the list.
        result.setResult(sps);
        return result;
    }

    @Override
    protected void onPostExecute(TaskResult<List<SmartParkingAvailability>> taskResult) {
        super.onPostExecute(taskResult);
        // A null callback is allowed; the result is then dropped.
        if (callback != null)
            callback.smartParkingAvailabilityTaskCompleete(taskResult);
    }

    public interface SmartParkingAvailabilityTaskCallback {
        void smartParkingAvailabilityTaskCompleete(TaskResult<List<SmartParkingAvailability>> result);
    }
}
