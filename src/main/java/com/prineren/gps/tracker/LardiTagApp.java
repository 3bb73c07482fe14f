/*
 * Loads the app's shared fonts through FontUtils once at startup, before any activity is created.
 */
package com.prineren.gps.tracker;

import android.app.Application;

import com.prineren.gps.tracker.activity.utils.FontUtils;

public class LardiTagApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FontUtils.initFonts(this);
    }
}
