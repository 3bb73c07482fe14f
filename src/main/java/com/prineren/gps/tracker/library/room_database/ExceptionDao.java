/*
 * Room access to stored failures: insert one row, or read every row with the oldest time first.
 */
package com.prineren.gps.tracker.library.room_database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.prineren.gps.tracker.library.room_database.entity.ExceptionEntity;

import java.util.List;

@Dao
public interface ExceptionDao {

    @Insert
    void insert(ExceptionEntity entity);

    @Query("SELECT * FROM exceptions ORDER BY time")
    List<ExceptionEntity> getAllExceptions();
}
