/*
 * Turns each battery broadcast into a whole percentage kept for later reads; an intent lacking
 * level or scale leaves the last value in place.
 */
package com.prineren.gps.tracker.library.battery_level;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Registered for ACTION_BATTERY_CHANGED; keeps the last battery level, 0 before the first one.
 */
public class BatteryLevelReceiver extends BroadcastReceiver {

    private int mBatteryLevel;

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level >= 0 && scale > 0) {
            // Integer arithmetic truncates: level 37 of scale 50 gives 3700 / 50 = 74, and level 1
            // of scale 3 gives 33.
            mBatteryLevel = level * 100 / scale;
        }
    }

    /**
     * In percent.
     */
    public int getBatteryLevel() {
        return mBatteryLevel;
    }
}
