/*
 * Starts GPS tracking once the device finishes booting, but only when the saved settings have both
 * tracking enabled and autostart switched on; any other broadcast is ignored.
 */
package com.prineren.gps.tracker.activity.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.prineren.gps.tracker.service.GPSStarter;

import static com.prineren.gps.tracker.library.config.Properties.AUTOSTART;
import static com.prineren.gps.tracker.library.config.Properties.IS_ENABLED;
import static com.prineren.gps.tracker.library.config.Properties.SETTINGS_PREFERENCE;

public class AutostartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preference = context.getSharedPreferences(SETTINGS_PREFERENCE, Context.MODE_PRIVATE);

        // Both preference flags default to false, so a device that never saved settings does not
        // start tracking on boot.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) &&
                preference.getBoolean(IS_ENABLED, false) &&
                preference.getBoolean(AUTOSTART, false)) {
            GPSStarter.start(context);
        }
    }

}
