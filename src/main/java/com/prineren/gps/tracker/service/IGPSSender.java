/*
 * Single-method contract for handling one received point, so a lambda can implement it; the
 * returned subscription is the reverse-geocoding request that the sender currently tracks.
 */
package com.prineren.gps.tracker.service;

import android.content.Context;

import com.prineren.gps.tracker.library.battery_level.BatteryLevelReceiver;
import com.prineren.gps.tracker.library.gps.GpsPointEntity;
import com.prineren.gps.tracker.library.signal_level.PhoneSignalStateListener;

import rx.Subscription;

@FunctionalInterface
public interface IGPSSender {
    Subscription sendData(
            Context context,
            GpsPointEntity gps,
            BatteryLevelReceiver batteryLevel,
            PhoneSignalStateListener myPhoneStateListener
            );
}
