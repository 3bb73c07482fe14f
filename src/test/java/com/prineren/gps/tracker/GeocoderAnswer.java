package com.prineren.gps.tracker;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The host's geocoding service: answers every Geocoder the app makes with the address a test
 * gives, or fails the way the network service does.
 */
@Implements(Geocoder.class)
public class GeocoderAnswer {
    private static String line;
    private static IOException failure;

    public static void answer(String addressLine) {
        line = addressLine;
        failure = null;
    }

    public static void fail(IOException error) {
        failure = error;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        if (failure != null) {
            throw failure;
        }
        Address address = new Address(Locale.ENGLISH);
        address.setAddressLine(0, line);
        return Collections.singletonList(address);
    }

    @Resetter
    public static void reset() {
        line = null;
        failure = null;
    }
}
