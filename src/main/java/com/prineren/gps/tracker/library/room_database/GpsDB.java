/*
 * Room database holding the gps and exceptions tables, reached through getInstance and its two DAO
 * getters.
 */
package com.prineren.gps.tracker.library.room_database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.prineren.gps.tracker.library.room_database.entity.ExceptionEntity;
import com.prineren.gps.tracker.library.room_database.entity.GpsEntity;

/**
 * The stored fixes and failures. One instance per process.
 */
@Database(entities = {GpsEntity.class, ExceptionEntity.class}, version = 1, exportSchema = false)
public abstract class GpsDB extends RoomDatabase {

    private static final String DB_NAME = "gps_db";
    private static GpsDB instance;

    // Synchronized so that two threads racing on the first call cannot build two databases; the
    // application context keeps the singleton from holding on to a caller's activity.
    public static synchronized GpsDB getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), GpsDB.class, DB_NAME).build();
        }
        return instance;
    }

    public abstract GpsDao getGpsDao();

    public abstract ExceptionDao getExceptionDao();
}
