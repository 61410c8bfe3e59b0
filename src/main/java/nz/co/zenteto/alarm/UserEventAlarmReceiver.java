/*
 * Receives the daily alarm broadcast and records a "midnight_location" event through EventTracker,
 * ignoring the incoming intent.
 */
package nz.co.zenteto.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nz.co.zenteto.util.EventTracker;

public class UserEventAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EventTracker.trackSimpeleEvent(context, "midnight_location");
    }
}
