/*
 * A failure row: an auto id, the time in milliseconds, the class name and the message, plus the
 * display line built from them.
 */
package com.prineren.gps.tracker.library.room_database.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One stored failure.
 */
@Entity(tableName = "exceptions")
public class ExceptionEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long time;
    public String className;
    public String message;

    public ExceptionEntity(long time, String className, String message) {
        this.time = time;
        this.className = className;
        this.message = message;
    }

    /**
     * The line the settings' error log shows.
     */
    @Override
    public String toString() {
        // Formats the time in the device's default time zone; Locale.ENGLISH keeps the digits
        // Latin whatever language the app is in.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(time))
                + " " + className + ": " + message;
    }
}
