/*
 * Mutable holder for one position fix: time, coordinates, accuracy, altitude, bearing, speed and
 * satellite count, each set and read through its own accessor pair. Nothing is checked or derived.
 * A field that is never set reads as 0, so an unknown value cannot be told apart from a real zero.
 */
package com.prineren.gps.tracker.library.gps;

/**
 * One fix as GpsPointConvertor takes it from a Location.
 */
public class GpsPointEntity {
    private float accuracy;
    private double altitude;
    private float bearing;
    private float speed;
    private long time;
    private double latitude;
    private double longitude;
    private int satCount;

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getSatCount() {
        return satCount;
    }

    public void setSatCount(int satCount) {
        this.satCount = satCount;
    }

    /**
     * Builds a one-line dump of all eight fields, with time and coordinates first, in Java's
     * default number formatting.
     */
    @Override
    public String toString() {
        return "GpsPointEntity{time=" + time + ", latitude=" + latitude + ", longitude=" + longitude
                + ", accuracy=" + accuracy + ", altitude=" + altitude + ", bearing=" + bearing
                + ", speed=" + speed + ", satCount=" + satCount + "}";
    }
}
