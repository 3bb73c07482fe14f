/*
 * On each broadcast, reads the chosen data storage time from settings_preference and removes
 * stored fixes whose time lies before now minus that span.
 */
package com.prineren.gps.tracker.library.room_database.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.prineren.gps.tracker.R;
import com.prineren.gps.tracker.library.room_database.GpsDB;
import com.prineren.gps.tracker.library.utils.BackgroundTaskUtils;
import com.prineren.gps.tracker.library.utils.GPSServiceUtils;
import com.prineren.gps.tracker.library.utils.Log;

/**
 * Fired by the alarm that GpsService and CoordinatesSendWorker set: deletes the fixes older than
 * the data storage time. A storage time of 0 keeps everything.
 */
public class DbAutoClear extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences settings = context.getSharedPreferences("settings_preference", Context.MODE_PRIVATE);
        // An unset data_storage_time reads as choice 2; the span comes from that choice together
        // with the DataStorageValue array.
        long dataStorageTime = GPSServiceUtils.getValueById(
                context,
                settings.getInt("data_storage_time", 2),
                R.array.DataStorageValue);
        Log._assert("DbAutoClear " + dataStorageTime);
        if (dataStorageTime > 0) {
            // The cut-off is fixed here, before the background task runs: a span of 86,400,000
            // removes every fix stamped more than one day before this moment.
            long border = System.currentTimeMillis() - dataStorageTime;
            BackgroundTaskUtils.execute(() -> GpsDB.getInstance(context).getGpsDao().deleteOlderThan(border));
        }
    }
}
