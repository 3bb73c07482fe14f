/*
 * Room access to stored fixes: add one, read the oldest in batches, or delete a batch, everything
 * before a time, or all rows.
 */
package com.prineren.gps.tracker.library.room_database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.prineren.gps.tracker.library.room_database.entity.GpsEntity;

import java.util.List;

@Dao
public interface GpsDao {

    @Insert
    void insert(GpsEntity entity);

    @Query("DELETE FROM gps")
    void deleteAll();

    /**
     * The oldest count fixes.
     */
    @Query("SELECT * FROM gps ORDER BY time, id LIMIT :count")
    List<GpsEntity> getPackageOfGpsEntities(int count);

    /**
     * Rows are matched by primary key, so entities read back from the table delete exactly those
     * rows.
     */
    @Delete
    void delete(List<GpsEntity> entities);

    @Query("DELETE FROM gps WHERE time < :time")
    void deleteOlderThan(long time);
}
