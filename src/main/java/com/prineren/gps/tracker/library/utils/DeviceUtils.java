/*
 * Reads a device identifier and checks or lists the runtime permissions the tracker asks for.
 * getPermissionValues builds the same set that areCommonPermissionsGranted checks, and
 * arePermissionsGrant compares a grant result array against that list's length, so a change to one
 * of these needs matching changes in the others.
 */
package com.prineren.gps.tracker.library.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class DeviceUtils {

    /**
     * Picks the source by API level: below 26 getDeviceId, 26 to 28 getImei with getMeid as
     * fallback, 29 and up a value built from Build fields. Any exception is logged and the method
     * returns whatever id held at that point, the initial empty string if nothing was read.
     */
    public static String getIMEI(Context context) {
        String id = "";
        try {
            if (Build.VERSION.SDK_INT < 29) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    if (Build.VERSION.SDK_INT < 26) {
                        id = tm.getDeviceId();
                    } else {
                        id = tm.getImei();
                        if (id == null) {
                            id = tm.getMeid();
                        }
                    }
                }
            } else {
                id = getPseudoID();
            }
        } catch (Exception e) {
            Log.e("Error obtaining device ID: " + e.getMessage());
        }
        return id;
    }

    /**
     * Joins the last decimal digit of the length of each of twelve Build strings into a
     * twelve-digit string. The leading empty string makes the + operators concatenate instead of
     * adding. For example, a BRAND of "google" (length 6) contributes 6 and a MODEL of length 12
     * contributes 2. Devices whose fields have the same lengths get the same value.
     */
    private static String getPseudoID() {
        return "" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                Build.DEVICE.length() % 10 +
                Build.DISPLAY.length() % 10 +
                Build.HOST.length() % 10 +
                Build.ID.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 +
                Build.TYPE.length() % 10 +
                Build.USER.length() % 10;
    }

    private static boolean isReadPhoneStatePermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isAccessFineLocationPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isAccessBackgroundLocationPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean areCommonPermissionsGranted(Context context) {
        // Despite the variable's name this requires both phone-state and fine-location permission.
        final boolean isLocationPermissionGranted = isReadPhoneStatePermissionGranted(context) && isAccessFineLocationPermissionGranted(context);
        // Background location is a separate permission from API 29 on, so it is only checked
        // there.
        if (Build.VERSION.SDK_INT >= 29) {
            return isLocationPermissionGranted && isAccessBackgroundLocationPermissionGranted(context);
        } else {
            return isLocationPermissionGranted;
        }
    }

    public static String[] getPermissionValues() {
        List<String> values = new ArrayList<String>();
        values.add(Manifest.permission.READ_PHONE_STATE);
        values.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= 29) {
            values.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        return values.toArray(new String[0]);
    }

    /**
     * Fewer results than requested permissions, such as an empty array, counts as not granted.
     * Otherwise every entry must be PERMISSION_GRANTED.
     */
    public static boolean arePermissionsGrant(int[] grantResults) {
        if (grantResults.length < getPermissionValues().length) return false;
        boolean result = true;
        for (int i : grantResults) {
            result = result && i == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }
}
