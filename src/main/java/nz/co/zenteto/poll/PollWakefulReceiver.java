/*
 * Forwards a poll broadcast, such as the repeating alarm, to PollService by copying the location
 * and reason extras into a new intent and enqueuing it as job work.
 */
package nz.co.zenteto.poll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

public class PollWakefulReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Pollwakefull", "wakefull received");
        Intent startIntent = new Intent(context, PollService.class);
        // When the broadcast has no location, null is stored, and PollService then falls back to
        // the last fetched location.
        startIntent.putExtra(PollService.EXTRA_CURRENT_LOCATION, (Parcelable) intent.getParcelableExtra(PollService.EXTRA_CURRENT_LOCATION));
        startIntent.putExtra(PollService.EXTRA_POLL_REASON, intent.getStringExtra(PollService.EXTRA_POLL_REASON));

        PollService.enqueueWork(context, startIntent);
    }

}
