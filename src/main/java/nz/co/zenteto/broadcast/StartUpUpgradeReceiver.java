/*
 * When a broadcast arrives, queues a DatabaseUpdater job, but only if the user is already
 * registered; otherwise it does nothing.
 */
package nz.co.zenteto.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nz.co.zenteto.db.update.DatabaseUpdater;
import nz.co.zenteto.util.AppSettings;

public class StartUpUpgradeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppSettings.isUserAlreadyRegistered(context)) {
            Intent i = new Intent(context, DatabaseUpdater.class);
            DatabaseUpdater.enqueueWork(context,i);

        }
    }

}
