/*
 * Thin wrapper that sends messages to Android's log under one fixed tag, either at error level or
 * at ASSERT priority.
 */
package com.prineren.gps.tracker.library.utils;

public class Log {
    public static final String TAG = "lardi.gps.tracker";

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }


    public static void _assert(String message) {
        android.util.Log.println(android.util.Log.ASSERT, TAG, message);
    }
}
