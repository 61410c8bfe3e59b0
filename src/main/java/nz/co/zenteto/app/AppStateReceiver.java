/*
 * Reacts to the app-state broadcast by switching the poll alarm period between its background and
 * foreground values. It also queues location work that carries the same state.
 */
package nz.co.zenteto.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nz.co.zenteto.db.update.DatabaseUpdater;
import nz.co.zenteto.location.FusedLocationProvider;
import nz.co.zenteto.poll.PollService;
import nz.co.zenteto.util.AppSettings;

public class AppStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing happens before the terms are agreed, nor while a database update runs or an
        // upgrade is pending.
        if (intent.hasExtra(AppStateObserver.EXTRA_STATE) && AppSettings.isTermsAgreedTo(context) && !DatabaseUpdater.isUpdateRunning(context) && !DatabaseUpdater.needsUpgrade(context)) {
            // The default 0 is never used, because the extra was checked above.
            int state = intent.getIntExtra(AppStateObserver.EXTRA_STATE, 0);

            if (state == AppStateObserver.STATE_BACKGROUND) {
                PollService.setAlarmFreq(PollService.BACKGROUND_USAGE_POLL_PERIOD);
            } else if (state == AppStateObserver.STATE_FOREGROUND) {
                PollService.setAlarmFreq(PollService.FOREGROUND_USAGE_POLL_PERIOD);
            }

            Intent i = new Intent(context, FusedLocationProvider.class);
            i.putExtra(AppStateObserver.EXTRA_STATE, state);

            FusedLocationProvider.enqueueWork(context, i);
        }
    }
}
