/*
 * Schedules and cancels a daily wake-up alarm whose broadcast reaches UserEventAlarmReceiver. Both
 * public methods build their PendingIntent through createAlarmPendingIntent, so cancelAlarm
 * matches the alarm that scheduleMidnightAlarm set.
 */
package nz.co.zenteto.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class GeozoneAlarmManager {

    public static void scheduleMidnightAlarm(Context context) {

        Calendar calendar = Calendar.getInstance();
        // The first trigger is 23:59:59 of the current day, because only hour, minute and second
        // are changed and the date stays today.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);

        PendingIntent pendingIntent = createAlarmPendingIntent(context);

        AlarmManager manager = (AlarmManager)context.getApplicationContext().getSystemService(context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device, and INTERVAL_DAY repeats the alarm
        // every 24 hours.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

    }

    public static void cancelAlarm(Context context) {

        PendingIntent pendingIntent = createAlarmPendingIntent(context);

        AlarmManager manager = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
        manager.cancel(pendingIntent);
    }

    private static PendingIntent createAlarmPendingIntent(Context context) {
        Intent intent = new Intent(context, UserEventAlarmReceiver.class);
        // The same explicit intent and request code 0 give an equal PendingIntent on each call,
        // which is how cancel finds the scheduled alarm.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
}
