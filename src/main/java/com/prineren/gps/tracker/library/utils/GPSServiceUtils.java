/*
 * Keeps the tracker's last position, last address and enabled and has-changes flags in
 * SharedPreferences. Geocoder results or raw coordinates are turned into an address string that is
 * saved and posted on the EventBus as ChangeAddress. getDistance filters small movements before
 * saving a position. Errors are logged and written to GpsDB's exception table on a background
 * thread. Coordinates are stored as raw double bits in long preferences, so savePosition and
 * getPositionAddress must stay paired.
 */
package com.prineren.gps.tracker.library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;

import com.prineren.gps.tracker.library.events.log.ChangeAddress;
import com.prineren.gps.tracker.library.room_database.GpsDB;
import com.prineren.gps.tracker.library.room_database.entity.ExceptionEntity;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public final class GPSServiceUtils {

    public static GPSPositionAddress getPositionAddress(SharedPreferences sharedPreferences) {
        // SharedPreferences has no double type, so the bits are kept as a long; a missing key
        // gives bits 0, which decode to 0.0.
        Double latitude = Double.longBitsToDouble(sharedPreferences.getLong("latitude", 0));
        Double longitude = Double.longBitsToDouble(sharedPreferences.getLong("longitude", 0));
        String lastAddress = sharedPreferences.getString("last_address", null);
        return new GPSPositionAddress(latitude, longitude, lastAddress);
    }

    public static void saveIsEnabled(SharedPreferences sharedPreferences, boolean isEnabled) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("is_enabled", isEnabled);
        editor.apply();
    }

    public static boolean isEnabled(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("is_enabled", false);
    }

    public static void saveHasChanges(SharedPreferences sharedPreferences, boolean hasChanges) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("has_changes", hasChanges);
        editor.apply();
    }

    public static boolean hasChanges(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("has_changes", false);
    }

    /**
     * Clears only position and address; is_enabled and has_changes stay.
     */
    public static void dropData(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("latitude");
        editor.remove("longitude");
        editor.remove("last_address");
        editor.apply();
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when id is not below the array's length.
     */
    public static int getValueById(Context context, int id, int arrayResource) {
        return context.getResources().getIntArray(arrayResource)[id];
    }

    /**
     * Only file name and line number of each frame are kept, not class or method names. The insert
     * runs through BackgroundTaskUtils, so this returns before the row is written and does not
     * block the caller's thread.
     */
    public static void error(Throwable error, final Context context) {
        Log._assert("ERROR " + error.getClass().getName() + " " + error.getMessage() + " ");
        StringBuilder builder = new StringBuilder();
        builder.append("\n");
        for (StackTraceElement element : error.getStackTrace()) {
            builder.append(element.getFileName()).append(" ").append(element.getLineNumber()).append("\n");
        }
        BackgroundTaskUtils.execute(() -> {
            GpsDB.getInstance(context).getExceptionDao()
                    .insert(new ExceptionEntity(System.currentTimeMillis(),
                            error.getClass().getName(), error.getMessage() + builder.toString()));
        });
    }

    public static void saveLastAddress(SharedPreferences sharedPreferences, String lastAddress) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("last_address", lastAddress);
        editor.apply();
    }

    public static void savePosition(SharedPreferences sharedPreferences, Double latitude, Double longitude) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Raw bits keep the exact value; getPositionAddress reverses this with longBitsToDouble.
        editor.putLong("latitude", Double.doubleToRawLongBits(latitude));
        editor.putLong("longitude", Double.doubleToRawLongBits(longitude));
        editor.apply();
    }

    public static String convertAddressByPoint(List<Address> addresses, SharedPreferences sharedPreferences) {
        String strAdd = null;
        if (!addresses.isEmpty()) {
            Address returnedAddress = addresses.get(0);
            int maxAddress = returnedAddress.getMaxAddressLineIndex();
            StringBuilder strReturnedAddress = new StringBuilder();
            for (int i = 0; i <= maxAddress; i++) {
                strReturnedAddress.append(returnedAddress.getAddressLine(i)).append(" ");
            }
            strAdd = strReturnedAddress.toString();
            saveLastAddress(sharedPreferences, strAdd);
            EventBus.getDefault().post(new ChangeAddress(strAdd));
        }
        return strAdd;
    }

    public static String convertEmptyAddress(double latitude, double longitude, SharedPreferences sharedPreferences) {
        // Six decimal places in the app locale: in English, 50.4501 and 30.5234 become "50.450100,
        // 30.523400", while locales using a decimal comma format the numbers differently.
        String address = String.format(LocaleUtils.getInstance().getLocale(), "%.6f, %.6f", latitude, longitude);
        saveLastAddress(sharedPreferences, address);
        EventBus.getDefault().post(new ChangeAddress(address));
        return address;
    }

    /**
     * A zero latitude or longitude is treated as no fix: the distance stays 0 and the previous
     * point is saved and returned. Otherwise the distance from the new fix to the previous one is
     * measured. At 12.3 m the result has distance 12.3 and keeps the previous coordinates. At 3 m
     * the result has distance 0, and the new coordinates are saved and returned.
     */
    public static GPSPositionAddress getDistance(double previousLatitude, double previousLongitude, double latitude, double longitude, SharedPreferences sharedPreferences) {
        float distance = 0;
        if (latitude != 0 && longitude != 0) {
            float results[] = new float[1];
            Location.distanceBetween(latitude, longitude, previousLatitude, previousLongitude, results);
            // movements of 5 meters or less keep the stored point
            if (results[0] > 5.0F) {
                distance = results[0];
            } else {
                previousLatitude = latitude;
                previousLongitude = longitude;
            }
        }
        // Saved in every case, so the preferences always hold the coordinates that are returned.
        GPSServiceUtils.savePosition(sharedPreferences, previousLatitude, previousLongitude);
        return new GPSPositionAddress(previousLatitude, previousLongitude, distance);
    }
}
