/*
 * Turns device location updates into GpsPointEntity values and hands each one to an IGPSSender.
 * Fixes whose accuracy radius is above the limit are dropped. Each sendData result is stored so
 * getSubscribeReverseGeocoding can expose the sender's latest reverse-geocoding subscription. The
 * returned location subscription belongs to the caller, who must unsubscribe it.
 */
package com.prineren.gps.tracker.service;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prineren.gps.tracker.library.battery_level.BatteryLevelReceiver;
import com.prineren.gps.tracker.library.gps.GpsPointConvertor;
import com.prineren.gps.tracker.library.rx_location.RxLocations;
import com.prineren.gps.tracker.library.signal_level.PhoneSignalStateListener;

import rx.Observable;
import rx.Subscription;

public class GPSReceiver implements IGPSReceiver {

    private Subscription subscribeReverseGeocoding;

    @Override
    public Subscription startRxLocation(
            @NonNull Context context,
            @Nullable Looper looper,
            @Nullable IGPSSender sender,
            float minDistance,
            long minTime,
            int accuracy,
            @Nullable BatteryLevelReceiver batteryLevel,
            @Nullable PhoneSignalStateListener myPhoneStateListener
    ) {
        Observable<Location> observable;
        // Without a looper, the observable is built by the overload that takes no looper.
        if (looper == null) {
            observable = RxLocations.createLocationObservable(context, minDistance, minTime);
        } else {
            observable = RxLocations.createLocationObservable(context, minDistance, minTime, looper);
        }

        // Location.getAccuracy is a radius in meters, so with accuracy 20 a fix of 35 m is dropped
        // and one of 12 m is passed on.
        return observable
                .filter(location -> location.getAccuracy() <= accuracy)
                .map(GpsPointConvertor::convert)
                .subscribe(gps -> {
                    // Overwritten on every point, so only the latest reverse-geocoding
                    // subscription is kept.
                    this.subscribeReverseGeocoding =
                            sender.sendData(context, gps, batteryLevel, myPhoneStateListener);
                }, (error -> {
                    Log.e("Error receiving point", String.valueOf(error.getMessage()));
                }));
    }

    @Override
    public Subscription getSubscribeReverseGeocoding() {
        return subscribeReverseGeocoding;
    }

}
