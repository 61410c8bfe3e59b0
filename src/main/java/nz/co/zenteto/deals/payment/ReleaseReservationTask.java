/*
 * Tells the server to release a reservation, off the main thread. doInBackground uses only the
 * first Reservation given to execute, posts the current user's id and session key with that
 * reservation's deal and order ids to the release path from AppSettings, and discards the parsed
 * reply.
 */
package nz.co.zenteto.deals.payment;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import nz.co.zenteto.net.BasicNameValuePair;
import nz.co.zenteto.net.HTTPException;
import nz.co.zenteto.net.HttpURLRequest;
import nz.co.zenteto.util.AppSettings;

public class ReleaseReservationTask extends AsyncTask<Reservation, Integer, Void> {

    private Context context;

    public ReleaseReservationTask(Context context) {
        super();
        this.context = context;
    }

    /**
     * Network and HTTP errors are printed and dropped, and the method returns null, so nothing
     * about the outcome reaches the caller.
     */
    protected Void doInBackground(Reservation... reservations) {
        Reservation reservation = reservations[0];
        HttpURLRequest request = new HttpURLRequest(AppSettings.getUserAgent(context));
        request.setHost(AppSettings.getAPIPathDealRelease(context));
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("user_id", String.valueOf(AppSettings.getUserId(context))));
        params.add(new BasicNameValuePair("session_key", AppSettings.getSessionKey(context)));
        params.add(new BasicNameValuePair("id", String.valueOf(reservation.getDealId())));
        params.add(new BasicNameValuePair("order_id", String.valueOf(reservation.getOrderId())));
        try {
            HttpURLRequest.parseHttpResponse(request.doPost(params));
        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
        } catch (HTTPException e) {
            e.printStackTrace();
        }

        return null;
    }

}
