/*
 * Schedules and cancels a repeating broadcast to a given receiver class through AlarmManager. Both
 * methods build a matching PendingIntent (request code 0, same target class), so stopAlarm cancels
 * what startAlarmRepeating set.
 */
package com.prineren.gps.tracker.library.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AlarmUtils {

    public static void startAlarmRepeating(Context context, Class cls, final long frequency) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, cls);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Clears any alarm already set for this receiver before scheduling; the first fire comes
        // one second from now on the elapsed-time clock, which does not wake the device.
        alarmMgr.cancel(alarmIntent);
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000, frequency, alarmIntent);
    }

    public static void stopAlarm(Context context, Class cls) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, cls);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        alarmMgr.cancel(alarmIntent);
    }

}
