/*
 * Wraps two server calls in TaskResult objects: reserving deal vouchers and emailing an order
 * receipt. Each method builds an HttpURLRequest with the stored user agent and sends it. It reads
 * the body through HttpURLRequest.parseHttpResponse and parses it as JSON into a result or an
 * error message. A reply other than HTTP 200 reaches these methods as an HTTPException; the
 * reservation call turns the error body into a message for the user. Both methods block on the
 * network, so Android needs them to run off the main thread.
 */
package nz.co.zenteto.net;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import nz.co.zenteto.GeoZoneApplication;
import nz.co.zenteto.R;
import nz.co.zenteto.deals.payment.ProductOrder;
import nz.co.zenteto.deals.payment.Reservation;
import nz.co.zenteto.tasks.TaskResult;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class APIClient {

    /**
     * Posts the deal id, stored user id, session key and requested count as a form body. Then
     * fills a Reservation from the "order" and "reserved" objects and from top-level flags.
     * Success returns early with success true; every failure path falls through to the shared
     * setSuccess(false) at the end.
     */
    public static TaskResult<Reservation> requestReserveVoucherForDeal(Context context, long dealId, int amount) {
        TaskResult<Reservation> taskResult = new TaskResult<>();

        HttpURLRequest httpURLRequest = new HttpURLRequest(AppSettings.getUserAgent(context));
        httpURLRequest.setHost(AppSettings.getAPIPathDealReserve(context));

        Reservation reservation = new Reservation();

        List<BasicNameValuePair> parameterNameValuePairs = new ArrayList<>();
        parameterNameValuePairs.add(new BasicNameValuePair("id", String.valueOf(dealId)));
        parameterNameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(AppSettings.getUserId(context))));
        parameterNameValuePairs.add(new BasicNameValuePair("session_key", AppSettings.getSessionKey(context)));
        parameterNameValuePairs.add(new BasicNameValuePair("required", String.valueOf(amount)));

        try {
            String result = HttpURLRequest.parseHttpResponse(httpURLRequest.doPost(parameterNameValuePairs));

            JSONObject jsonObject = new JSONObject(result);
            JSONObject orderJSON = JSONHelper.getJsonObjectSafe(jsonObject, "order");
            reservation.setOrderId(JSONHelper.getLongSafe(orderJSON, "id"));
            reservation.setTotalFormatted(JSONHelper.getStringSafe(orderJSON, "total"));

            JSONObject reservedJSON = JSONHelper.getJsonObjectSafe(jsonObject, "reserved");

            // The reserved "for" value is scaled by 1000, so 900 from the server is stored as a
            // duration of 900000.
            reservation.setDuration(JSONHelper.getLongSafe(reservedJSON, "for") * 1000);
            reservation.setEnds(JSONHelper.getDateTimeWithTimeZoneSafe(reservedJSON, "until"));
            reservation.setSavedCardDetails(JSONHelper.getBooleanSafe(jsonObject, "has_saved_details"));
            // Amount and deal id come from the arguments, not the response, so the reservation
            // records what was asked for.
            reservation.setAmount(amount);
            reservation.setDealId(dealId);
            reservation.setPaymentUrl(JSONHelper.getStringSafe(jsonObject, "webview_url"));
            taskResult.setSuccess(true);
            taskResult.setResult(reservation);

            return taskResult;

        } catch (IOException | JSONException | URISyntaxException e) {
            e.printStackTrace();
            taskResult.setErrorMessage(TaskResult.ERROR_MESSAGE_GENERAL);

        } catch (HTTPException e) {
            try {
                JSONObject jsonObject = new JSONObject(e.getResponse());
                String error = JSONHelper.getStringSafe(jsonObject, "error");

                if (error != null) {
                    String resultError = null;
                    if (error.equalsIgnoreCase("NOT_ENOUGH_AVAILABLE")) {
                        int available = JSONHelper.getIntSafe(jsonObject, "available");
                        // The count still available picks the wording: 0 and 1 have their own
                        // strings, and any other count is formatted into the plural string, so 3
                        // fills the format with 3.
                        switch (available) {
                            case 0:
                                resultError = GeoZoneApplication.getAppContext().getResources().getString(R.string.not_enough_available0);
                                break;
                            case 1:
                                resultError = GeoZoneApplication.getAppContext().getResources().getString(R.string.not_enough_available1);
                                break;
                            default:
                                resultError = String.format(
                                        GeoZoneApplication.getAppContext().getResources().getString(R.string.not_enough_available),
                                        available);
                                break;
                        }
                    } else if (error.equalsIgnoreCase("DEAL_EXPIRED")) {
                        resultError = GeoZoneApplication.getAppContext().getResources().getString(R.string.deal_expired);
                    } else {
                        // Any other error code shows the server's own "message" text.
                        resultError = JSONHelper.getStringSafe(jsonObject, "message");
                    }

                    taskResult.setErrorMessage(resultError);
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
                taskResult.setErrorMessage(TaskResult.ERROR_MESSAGE_GENERAL);
            }
        }
        taskResult.setSuccess(false);
        return taskResult;
    }

    /**
     * Requests the order's receipt URL with the order's email added, and records on the order
     * whether the server reports the receipt as sent. The same order object is changed in place
     * and returned as the result.
     */
    public static TaskResult<ProductOrder> sendReceiptEmail(Context context, ProductOrder order) {

        HttpURLRequest httpURLRequest = new HttpURLRequest(AppSettings.getUserAgent(context));
        // The email is appended encoded, and "&" assumes the receipt URL already has a query
        // string.
        String url = order.getReceiptUrl() + "&email=" + Uri.encode(order.getEmail());
        httpURLRequest.setHost(url);
        TaskResult<ProductOrder> taskResult = new TaskResult<>();

        try {
            String result = HttpURLRequest.parseHttpResponse(httpURLRequest.doGet());

            JSONObject jsonObject = new JSONObject(result);

            // When the reply has no "sent" key, neither success nor an error message is set here
            // before the order is returned.
            if (jsonObject.has("sent")) {
                // The receipt-sent flag is written only while it is still false, so once it is
                // true a later reply cannot clear it.
                if (!order.isReceiptSent()) {
                    order.setReceiptSent(JSONHelper.getBooleanSafe(jsonObject, "sent"));
                }
                if (JSONHelper.getBooleanSafe(jsonObject, "sent")) {
                    order.setEmailReceiptSuccessfullySent(JSONHelper.getBooleanSafe(jsonObject, "sent"));
                    taskResult.setSuccess(true);


                } else {
                    taskResult.setSuccess(false);
                    taskResult.setErrorMessage(TaskResult.ERROR_MESSAGE_GENERAL);
                }
            }

            taskResult.setResult(order);

            return taskResult;

        } catch (IOException | URISyntaxException | JSONException e) {
            e.printStackTrace();

        } catch (HTTPException e) {
            e.printStackTrace();
        }

        taskResult.setErrorMessage(TaskResult.ERROR_MESSAGE_GENERAL);
        taskResult.setSuccess(false);
        return taskResult;
    }

}
