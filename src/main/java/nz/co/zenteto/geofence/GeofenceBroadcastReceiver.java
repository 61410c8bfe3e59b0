/*
 * Hands each geofence transition broadcast, unchanged, to GeofenceTransitionsJobIntentService,
 * which processes it as queued background work.
 */
package nz.co.zenteto.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofenceTransitionsJobIntentService.enqueueWork(context, intent);
    }
}
