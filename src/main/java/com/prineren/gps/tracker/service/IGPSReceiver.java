/*
 * Contract for components that turn location updates into points. startRxLocation returns the
 * location subscription, which the caller must unsubscribe; getSubscribeReverseGeocoding exposes
 * any address lookup the receiver tracks, which may be null.
 */
package com.prineren.gps.tracker.service;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prineren.gps.tracker.library.battery_level.BatteryLevelReceiver;
import com.prineren.gps.tracker.library.signal_level.PhoneSignalStateListener;

import rx.Subscription;

public interface IGPSReceiver {
    /**
     * A null looper selects the default location observable; points less accurate than accuracy
     * are dropped.
     */
    Subscription startRxLocation(
            @NonNull Context context,
            @Nullable Looper looper,
            @Nullable IGPSSender sender,
            float minDistance,
            long minTime,
            int accuracy,
            @Nullable BatteryLevelReceiver batteryLevel,
            @Nullable PhoneSignalStateListener myPhoneStateListener
    );

    Subscription getSubscribeReverseGeocoding();
}
