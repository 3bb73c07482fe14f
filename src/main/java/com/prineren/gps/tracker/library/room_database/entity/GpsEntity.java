/*
 * A row of the gps table: the position, motion, accuracy and satellite count of a fix, plus
 * battery and signal levels, with an id that Room assigns.
 */
package com.prineren.gps.tracker.library.room_database.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One stored fix, with the battery and signal levels at that moment.
 */
@Entity(tableName = "gps")
public class GpsEntity {
    /**
     * Stays 0 after construction; autoGenerate makes Room pick the next id on insert, and
     * getPackageOfGpsEntities uses it to order fixes with equal times.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long time;
    public double latitude;
    public double longitude;
    public float speed;
    public float bearing;
    public double altitude;
    public int satCount;
    public float accuracy;
    public int battery;
    public int gsmSignal;

    /**
     * Callers must keep this argument order: speed, bearing and accuracy are all float, and
     * latitude, longitude and altitude are all double, so swapped values compile unnoticed.
     */
    public GpsEntity(long time, double latitude, double longitude, float speed, float bearing,
                     double altitude, int satCount, float accuracy, int battery, int gsmSignal) {
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.bearing = bearing;
        this.altitude = altitude;
        this.satCount = satCount;
        this.accuracy = accuracy;
        this.battery = battery;
        this.gsmSignal = gsmSignal;
    }

    @Override
    public String toString() {
        return "GpsEntity{id=" + id + ", time=" + time + ", latitude=" + latitude
                + ", longitude=" + longitude + ", speed=" + speed + ", bearing=" + bearing
                + ", altitude=" + altitude + ", satCount=" + satCount + ", accuracy=" + accuracy
                + ", battery=" + battery + ", gsmSignal=" + gsmSignal + "}";
    }
}
