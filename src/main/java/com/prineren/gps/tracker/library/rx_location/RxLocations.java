package com.prineren.gps.tracker.library.rx_location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.subscriptions.Subscriptions;

/**
 * Location updates and reverse geocoding as Observables.
 */
public class RxLocations {

    /**
     * GPS updates delivered on the subscribing thread's looper.
     */
    public static Observable<Location> createLocationObservable(Context context, float minDistance, long minTime) {
        return createLocationObservable(context, minDistance, minTime, null);
    }

    /**
     * GPS updates delivered on the given looper (or the subscribing thread's, when null). The
     * updates are removed again on unsubscribe.
     */
    @SuppressWarnings("MissingPermission")
    public static Observable<Location> createLocationObservable(Context context, float minDistance, long minTime, Looper looper) {
        return Observable.create(subscriber -> {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    subscriber.onNext(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, listener, looper);
            subscriber.add(Subscriptions.create(() -> locationManager.removeUpdates(listener)));
        });
    }

    /**
     * The addresses Geocoder finds for the point; its failure comes as onError.
     */
    public static Observable<List<Address>> createReverseGeocodeObservable(Context context, Locale locale, double latitude, double longitude, int maxResults) {
        return Observable.fromCallable(() -> new Geocoder(context, locale).getFromLocation(latitude, longitude, maxResults));
    }
}
