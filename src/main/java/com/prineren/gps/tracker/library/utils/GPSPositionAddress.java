/*
 * A pair of coordinates with either an address or a distance, depending on which constructor ran;
 * nothing changes after construction.
 */
package com.prineren.gps.tracker.library.utils;

/**
 * A stored position with its address, or a position with the distance moved to reach it.
 */
public class GPSPositionAddress {
    private Double currentLatitude;
    private Double currentLongitude;
    private String currentAddress;
    private float distance;

    /**
     * Leaves distance at 0; the boxed coordinates may be null here.
     */
    public GPSPositionAddress(Double latitude, Double longitude, String address) {
        this.currentLatitude = latitude;
        this.currentLongitude = longitude;
        this.currentAddress = address;
    }

    /**
     * Leaves the address null; the primitive coordinates are boxed on assignment, so they are
     * never null.
     */
    public GPSPositionAddress(double latitude, double longitude, float distance) {
        this.currentLatitude = latitude;
        this.currentLongitude = longitude;
        this.distance = distance;
    }

    public Double getCurrentLatitude() {
        return currentLatitude;
    }

    public Double getCurrentLongitude() {
        return currentLongitude;
    }

    public String getCurrentAddress() {
        return currentAddress;
    }

    public float getDistance() {
        return distance;
    }
}
