/*
 * Loads the photo list for one place in the background. It sends a GET to the photos API path with
 * a "list?poi_id=" segment and parses the JSON array into GalleryImage objects. These are returned
 * in a TaskResult whose success flag reports whether the request and parsing finished. The
 * callback receives the result on the main thread.
 */
package nz.co.zenteto.profile.gallery;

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

import org.json.JSONArray;
import org.json.JSONException;

public class GetGalleryTask extends AsyncTask<Long, Integer, TaskResult<List<GalleryImage>>> {
    private Context context;
    private GalleryTaskCallback callback;

    public interface GalleryTaskCallback {
        void galleryTaskComplete(TaskResult<List<GalleryImage>> result);
    }
    public GetGalleryTask(Context c, GalleryTaskCallback callback) {
        this.callback = callback;
        this.context = c;
    }
    @Override
    protected TaskResult<List<GalleryImage>> doInBackground(Long... params) {
        long poiId = params[0];
        TaskResult<List<GalleryImage>> taskResult = new TaskResult<List<GalleryImage>>();
        HttpURLRequest request = new HttpURLRequest(AppSettings.getUserAgent(this.context));
        String host = AppSettings.getAPIPathPhotos(this.context);
        List<GalleryImage> result = new ArrayList<>();
        request.setHost(host);
        // The place id from the first execute argument goes into the appended segment, for example
        // id 42 gives "list?poi_id=42".
        request.appendPath("list?poi_id=" + poiId);
        try {
             String response = HttpURLRequest.parseHttpResponse(request.doGet());
             JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(new GalleryImage(jsonArray.getJSONObject(i)));
            }
            taskResult.setSuccess(true);
        } catch (IOException | URISyntaxException | JSONException | HTTPException e) {
            e.printStackTrace();
            taskResult.setSuccess(false);
        }
        // No error message is set in either case. The list is still attached and may be empty or
        // only partly filled after a failure.
        taskResult.setResult(result);
        return taskResult;
    }

    @Override
    protected void onPostExecute(TaskResult<List<GalleryImage>> result) {
        // The callback is invoked without a null check, so the constructor needs a non-null
        // callback.
        this.callback.galleryTaskComplete(result);
        super.onPostExecute(result);
    }
}
