/*
 * Reports whether the device's GPS location provider is currently enabled.
 */
package com.prineren.gps.tracker.library.gps;

import android.location.LocationManager;

public class GpsUtility {

    public static boolean checkGps(LocationManager manager) {
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

}
