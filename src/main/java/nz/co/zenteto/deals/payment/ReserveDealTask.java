/*
 * Reserves vouchers for a deal through APIClient on a background thread and hands the TaskResult
 * to the callback on the main thread. The Long arguments are positional: index 0 is the deal id
 * and index 2 the voucher count.
 */
package nz.co.zenteto.deals.payment;

import android.content.Context;
import android.os.AsyncTask;

import nz.co.zenteto.net.APIClient;
import nz.co.zenteto.tasks.TaskCallback;
import nz.co.zenteto.tasks.TaskResult;

public class ReserveDealTask extends AsyncTask<Long,Integer,TaskResult> {

    TaskCallback callback;
    private Context context;
    public ReserveDealTask(Context context,TaskCallback callback){
        this.callback = callback;
        this.context = context;
    }

    @Override
    protected TaskResult<Reservation> doInBackground(Long... params) {
        long dealId = params[0];
        int voucherCount = params[2].intValue();
        return APIClient.requestReserveVoucherForDeal(context,dealId,voucherCount);
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        // With no callback the result is dropped.
        if(callback!=null){
            callback.taskComplete(result);
        }
        super.onPostExecute(result);
    }
}
