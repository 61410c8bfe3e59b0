/*
 * Registers the device with the user-registration API on a background thread. It posts form
 * parameters built from an AppRegistration and stores the user id and session key that the server
 * returns. It then reports success or failure to the TaskCallback on the main thread.
 */
package nz.co.zenteto.app;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import nz.co.zenteto.net.BasicNameValuePair;
import nz.co.zenteto.net.HTTPException;
import nz.co.zenteto.net.HttpURLRequest;
import nz.co.zenteto.tasks.TaskCallback;
import nz.co.zenteto.tasks.TaskResult;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.LanguageUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AppRegistrationTask extends AsyncTask<AppRegistration, Boolean, Boolean> {
    private final TaskCallback callback;
    private final Context context;

    public AppRegistrationTask(Context context, TaskCallback callback) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(AppRegistration... params) {
        // Only the first registration is used, so execute must be given at least one.
        AppRegistration registration = params[0];

        HttpURLRequest request = new HttpURLRequest(AppSettings.getUserAgent(context));
        request.setHost(AppSettings.getAPIPathUserRegistration(context));

        List<BasicNameValuePair> postParams = new ArrayList<>();

        // An empty session key is left out, and the key must not be null because isEmpty is called
        // on it.
        if (!registration.getSessionKey().isEmpty())
            postParams.add(new BasicNameValuePair("session_key", registration.getSessionKey()));

        if (registration.getDeviceToken() != null && !registration.getDeviceToken().isEmpty())
            postParams.add(new BasicNameValuePair("notification_address", registration.getDeviceToken() + "@android"));

        // A user id of 0 is treated as no user yet and is not sent.
        if (registration.getUserId() != 0)
            postParams.add(new BasicNameValuePair("user_id", String.valueOf(registration.getUserId())));

        // The check reads the booking id from settings again, while the value posted is the one
        // captured in the registration.
        if (AppSettings.getTHLBookingId(context) != null && !AppSettings.getTHLBookingId(context).isEmpty())
            postParams.add(new BasicNameValuePair("thl_rental_id", registration.getThlBookingId()));

        postParams.add(new BasicNameValuePair("secure_key", AppSettings.getAPIKey(context)));
        postParams.add(new BasicNameValuePair("language", LanguageUtil.getLanguageLocale(context)));

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(HttpURLRequest.parseHttpResponse(request.doPost(postParams)));

            // A missing user_id or session_key throws JSONException and makes the task return
            // false; the push token is saved only when both were read.
            AppSettings.setUserId(context, jsonObject.getLong("user_id"));
            AppSettings.setSessionKey(context, jsonObject.getString("session_key"));
            AppSettings.setPushToken(context, registration.getDeviceToken());

        } catch (URISyntaxException | IOException | JSONException | HTTPException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // The boolean outcome is passed as both constructor arguments.
        TaskResult<Boolean> taskResult = new TaskResult<Boolean>(result, result);
        callback.taskComplete(taskResult);
    }
}
