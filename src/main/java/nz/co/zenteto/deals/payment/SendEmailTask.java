/*
 * Asks the server, through APIClient, to email an order's receipt, using the first ProductOrder
 * given to execute. The call runs in the background, and onPostExecute passes the TaskResult to
 * the callback on the main thread, skipping that step when no callback was given.
 */
package nz.co.zenteto.deals.payment;

import android.content.Context;
import android.os.AsyncTask;

import nz.co.zenteto.net.APIClient;
import nz.co.zenteto.tasks.TaskCallback;
import nz.co.zenteto.tasks.TaskResult;

public class SendEmailTask extends AsyncTask<ProductOrder, Integer, TaskResult<ProductOrder>> {

    TaskCallback callback;
    private Context context;

    public SendEmailTask(Context context, TaskCallback callback) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    protected TaskResult<ProductOrder> doInBackground(ProductOrder... productOrders) {
        ProductOrder productOrder = productOrders[0];
        return APIClient.sendReceiptEmail(context,productOrder);
    }

    @Override
    protected void onPostExecute(TaskResult<ProductOrder> result) {
        if (callback != null) {
            callback.taskComplete(result);
        }
        super.onPostExecute(result);
    }
}
