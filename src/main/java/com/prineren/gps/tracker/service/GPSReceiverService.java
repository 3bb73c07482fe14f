/*
 * Variant of the location receiver for the started GpsService. It builds the same filtered and
 * converted location stream, but posts each GpsPointEntity on the default EventBus instead of
 * calling a sender, so the sender, battery and signal arguments are ignored. It keeps no
 * reverse-geocoding subscription, and getSubscribeReverseGeocoding returns null.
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

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.Subscription;

public class GPSReceiverService implements IGPSReceiver {

    private Subscription locationSubscription;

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
        if (looper == null) {
            observable = RxLocations.createLocationObservable(context, minDistance, minTime);
        } else {
            observable = RxLocations.createLocationObservable(context, minDistance, minTime, looper);
        }

        // Kept in a field and also returned, so the caller can unsubscribe it.
        locationSubscription = observable
                .filter(location -> location.getAccuracy() <= accuracy)
                .map(GpsPointConvertor::convert)
                .subscribe(gps -> {
                    // GpsService.onEvent receives these on the main thread once GpsService is
                    // registered.
                    EventBus.getDefault().post(gps);
                }, (error -> {
                    Log.e("Error receiving point", String.valueOf(error.getMessage()));
                }));
        return locationSubscription;
    }

    @Override
    public Subscription getSubscribeReverseGeocoding() {
        return null;
    }

}
