/*
 * Stores each received point and keeps the current address up to date for the worker-based path.
 * sendData reads saved settings and the stored position, builds a GpsEntity with battery and
 * signal levels, inserts it on a background task, and then calls calcDistance. calcDistance asks
 * GPSServiceUtils for the distance from the stored position, and when the move is large enough, or
 * no address is known yet, it starts a reverse geocode or builds an address from the raw
 * coordinates. The fields are overwritten on each call, so one instance tracks a single stream of
 * points.
 */
package com.prineren.gps.tracker.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;

import com.prineren.gps.tracker.library.battery_level.BatteryLevelReceiver;
import com.prineren.gps.tracker.library.gps.GpsPointEntity;
import com.prineren.gps.tracker.library.room_database.GpsDB;
import com.prineren.gps.tracker.library.room_database.entity.GpsEntity;
import com.prineren.gps.tracker.library.rx_location.RxLocations;
import com.prineren.gps.tracker.library.signal_level.PhoneSignalStateListener;
import com.prineren.gps.tracker.library.utils.BackgroundTaskUtils;
import com.prineren.gps.tracker.library.utils.GPSPositionAddress;
import com.prineren.gps.tracker.library.utils.GPSServiceUtils;
import com.prineren.gps.tracker.library.utils.LocaleUtils;
import com.prineren.gps.tracker.library.utils.Log;
import com.prineren.gps.tracker.library.utils.ServiceUtils;
import com.prineren.gps.tracker.library.utils.Waiter;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class GPSSender implements IGPSSender {

    /**
     * Reference position passed to GPSServiceUtils.getDistance; replaced with what that call
     * returns.
     */
    private Double currentLatitude = 0.0;
    private Double currentLongitude = 0.0;
    private String currentAddress;
    private SharedPreferences mSettings;
    /**
     * Latest reverse-geocoding request; returned from sendData and cancelled before a new one
     * starts.
     */
    private Subscription subscribeReverseGeocoding;

    public GPSSender (){

    }

    public Subscription sendData(Context context, GpsPointEntity gps, BatteryLevelReceiver batteryLevel, PhoneSignalStateListener myPhoneStateListener) {
        // Reloaded on every point, so settings changes take effect on the next point.
        mSettings = context.getSharedPreferences("settings_preference", Context.MODE_PRIVATE);

        GPSPositionAddress positionAddress = GPSServiceUtils.getPositionAddress(mSettings);
        this.currentLatitude = positionAddress.getCurrentLatitude();
        this.currentLongitude = positionAddress.getCurrentLongitude();
        this.currentAddress = positionAddress.getCurrentAddress();

        // Missing listeners are recorded as 0 instead of failing.
        int gsmSignal = (myPhoneStateListener != null) ? myPhoneStateListener.getSignalLevel() : 0;
        int battery = (batteryLevel != null) ? batteryLevel.getBatteryLevel() : 0;
        Log._assert("Move to " + gps.toString() + " bat=" + battery + "% sign=" + gsmSignal);

        GpsEntity entity = new GpsEntity(
                gps.getTime(),
                gps.getLatitude(),
                gps.getLongitude(),
                gps.getSpeed(),
                gps.getBearing(),
                gps.getAltitude(),
                gps.getSatCount(),
                gps.getAccuracy(),
                battery,
                gsmSignal
        );
        // The insert runs off the calling thread; entity is final, so the lambda sees the values
        // read above.
        BackgroundTaskUtils.execute(() -> {
            Log._assert(entity.toString());
            GpsDB.getInstance(context).getGpsDao().insert( entity );
        });
        Waiter.do1();
        calcDistance(gps, context);

        // May still be the previous request, or null, when this point did not start a new geocode.
        return subscribeReverseGeocoding;
    }

    /**
     * Example: a move of 3 with a known address does nothing; a move of 8, or any move with
     * currentAddress still null, updates the address.
     */
    private void calcDistance(GpsPointEntity gps, Context context) {
        float distance = getDistance(gps.getLatitude(), gps.getLongitude());
        if (distance > 5.0 || currentAddress == null) {
            if (ServiceUtils.isConnected(context)) {
                // Cancels the older request so its late result cannot overwrite the newer address.
                if ( subscribeReverseGeocoding != null && !subscribeReverseGeocoding.isUnsubscribed() ) {
                    subscribeReverseGeocoding.unsubscribe();
                }
                // The lookup runs on the io scheduler and results arrive on the main thread; the
                // last argument asks for at most one address.
                subscribeReverseGeocoding =
                        RxLocations.createReverseGeocodeObservable(
                                context,
                                LocaleUtils.getInstance().getLocale(),
                                gps.getLatitude(),
                                gps.getLongitude(),
                                1)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        this::convertAddressByPoint,
                                        error -> {
                                            // On failure the error is recorded and the address
                                            // falls back to the raw coordinates.
                                            GPSServiceUtils.error(error ,context);
                                            convertEmptyAddress(gps.getLatitude(), gps.getLongitude());
                                        }
                                );
            } else {
                // Offline, the address is built from the coordinates without a lookup.
                convertEmptyAddress(gps.getLatitude(), gps.getLongitude());
            }
        }
    }

    /**
     * A null result from GPSServiceUtils keeps the previous address.
     */
    private void convertAddressByPoint(List<Address> addressList) {
        String address = GPSServiceUtils.convertAddressByPoint(addressList, mSettings);
        if (address != null) {
            this.currentAddress = address;
        }
    }

    private void convertEmptyAddress(double latitude, double longitude) {
        this.currentAddress = GPSServiceUtils.convertEmptyAddress(latitude, longitude, mSettings);
    }

    /**
     * Updates the reference position as a side effect, so each call measures from what the
     * previous call stored.
     */
    private float getDistance(double latitude, double longitude) {
        GPSPositionAddress positionAddress = GPSServiceUtils.getDistance(latitude, longitude, currentLatitude, currentLongitude, mSettings);
        this.currentLongitude = positionAddress.getCurrentLongitude();
        this.currentLatitude = positionAddress.getCurrentLatitude();
        return positionAddress.getDistance();
    }

}
