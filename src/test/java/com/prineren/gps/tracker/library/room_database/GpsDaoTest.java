/*
 * Checks that getPackageOfGpsEntities returns the oldest fixes in time order, up to the given
 * count, and that delete removes just the fixes passed to it.
 */
package com.prineren.gps.tracker.library.room_database;

import static com.prineren.gps.tracker.TestHost.onDb;
import static com.prineren.gps.tracker.TestHost.store;
import static org.junit.Assert.assertEquals;

import com.prineren.gps.tracker.TestHost;
import com.prineren.gps.tracker.library.room_database.entity.GpsEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpsDaoTest {

    @After
    public void closeDb() throws ReflectiveOperationException {
        TestHost.closeDb();
    }

    @Test
    public void batchesTakeTheOldestFixesAndDeleteRemovesExactlyThem() {
        // Times 1 to 12 are inserted scrambled, so an ordered batch must come from sorting by
        // time, not from insertion order.
        for (long time : new long[] {7, 3, 11, 1, 9, 5, 12, 2, 8, 4, 10, 6}) {
            store(new GpsEntity(time, 50.45, 30.52, 0, 0, 0, 4, 5, 90, 20));
        }

        List<GpsEntity> batch = onDb(db -> db.getGpsDao().getPackageOfGpsEntities(10));
        // Ten of twelve gives times 1 through 10.
        assertEquals(10, batch.size());
        for (int i = 0; i < 10; i++) {
            assertEquals(i + 1, batch.get(i).time);
        }

        onDb(db -> {
            db.getGpsDao().delete(batch);
            return null;
        });
        List<GpsEntity> rest = onDb(db -> db.getGpsDao().getPackageOfGpsEntities(10));
        // Only times 11 and 12 remain after deleting that batch.
        assertEquals(2, rest.size());
        assertEquals(11, rest.get(0).time);
        assertEquals(12, rest.get(1).time);
    }
}
