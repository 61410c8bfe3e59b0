/*
 * Fetches the offline vector map catalogue over HTTP on a background thread and flattens it into
 * one list of MapsforgeMapSource entries, one per map across all countries. doInBackground builds
 * the request from AppSettings, parses the response and packs the list with a success flag into a
 * TaskResult. onPostExecute then passes that result to the callback on the main thread.
 */
package nz.co.zenteto.map.offline;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import nz.co.zenteto.net.HTTPException;
import nz.co.zenteto.net.HttpURLRequest;
import nz.co.zenteto.tasks.TaskResult;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.JSONHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineMapRequestTask extends AsyncTask<Void, Integer, TaskResult<List<MapsforgeMapSource>>> {

    /**
     * Receives the result once the task finishes, whether it succeeded or failed.
     */
    public interface OfflineMapRequestTaskCallback {
        public void taskComplete(TaskResult<List<MapsforgeMapSource>> result);
    }

    private OfflineMapRequestTaskCallback callback;

    private Context context;

    public OfflineMapRequestTask(Context c, OfflineMapRequestTaskCallback callback) {
        this.callback = callback;
        this.context = c;
    }

    @Override
    protected TaskResult<List<MapsforgeMapSource>> doInBackground(Void... voids) {
        HttpURLRequest httpURLRequest = new HttpURLRequest(AppSettings.getUserAgent(context));

        httpURLRequest.setHost(AppSettings.getAPIPathOfflineMaps(context) + "/android_vector.json");

        TaskResult<List<MapsforgeMapSource>> result = new TaskResult<>();
        List<MapsforgeMapSource> maps = new ArrayList<>();

        try {
            String responseText = HttpURLRequest.parseHttpResponse(httpURLRequest.doGet());
            JSONObject response = new JSONObject(responseText);
            JSONArray countries = JSONHelper.getArraySafe(response, "countries");

            for (int i = 0; i < countries.length(); i++){
                JSONArray tempMaps = JSONHelper.getArraySafe(countries.getJSONObject(i), "maps");
                for (int j = 0; j < tempMaps.length(); j++) {
                    // Each map gets both its own JSON object and its parent country object, so
                    // country details can be read per map.
                    maps.add(new MapsforgeMapSource(tempMaps.getJSONObject(j), countries.getJSONObject(i)));
                }
            }
            result.setSuccess(true);
        } catch (IOException | URISyntaxException | JSONException | HTTPException e) {
            e.printStackTrace();
            // Maps parsed before the failure stay in the list, so a failed result can still carry
            // a partial list and the success flag must be checked first.
            result.setSuccess(false);
        }

        result.setResult(maps);
        return result;
    }

    protected void onPostExecute(TaskResult<List<MapsforgeMapSource>> result) {
        // The callback must be non-null here, since it is called before the superclass hook.
        this.callback.taskComplete(result);
        super.onPostExecute(result);
    }
}
