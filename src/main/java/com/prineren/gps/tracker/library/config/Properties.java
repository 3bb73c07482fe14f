/*
 * Key names for values kept in the settings SharedPreferences file, grouped by purpose.
 */
package com.prineren.gps.tracker.library.config;

public class Properties {
    /**
     * Name of the preferences file itself, not a key; AutostartReceiver opens it to read
     * IS_ENABLED and AUTOSTART.
     */
    public static final String SETTINGS_PREFERENCE = "settings_preference";
    // SETTINGS
    public static final String NOTIFICATION = "notification";
    public static final String IS_ENABLED = "is_enabled";
    public static final String GPS_QUERY_FREQUENCY = "gps_query_frequency";
    public static final String AUTOSTART = "autostart";
    // SYSTEM
    public static final String IS_DEVICE_REGISTERED = "is_user_registered";
    public static final String IS_INIT = "is_init";
    public static final String HAS_CHANGES = "has_changes";

    // TRACKING

    public static final String DATA_TO_SERVER_FREQUENCY = "data_to_server_frequency";
    public static final String DATA_STORAGE_TIME = "data_storage_time";

    // CURRENT
    public static final String STARTED_ON = "started_on";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ACCURACY = "accuracy";
    public static final String DISTANCE = "distance";
    public static final String LAST_ADDRESS = "last_address";

    // DEBUG
    public static final String DEBUG_STATE = "debug_state";
}
