/*
 * Checks that a boot-completed broadcast schedules the unique upload work only when tracking was
 * enabled and autostart is on. WorkManager is started before each test so the work can be queried
 * by its unique name.
 */
package com.prineren.gps.tracker.activity.utils;

import static com.prineren.gps.tracker.TestHost.app;
import static com.prineren.gps.tracker.TestHost.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.prineren.gps.tracker.TestHost;

import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutostartReceiverTest {

    @Before
    public void setUp() {
        TestHost.startWorkManager();
    }

    private List<WorkInfo> bootAndGetWork() throws Exception {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The main looper is idled so the receiver has run before the work list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // get() blocks on the future WorkManager returns.
        return WorkManager.getInstance(app()).getWorkInfosForUniqueWork("GPS_COORDINATES_SEND_WORKER").get();
    }

    @Test
    public void bootStartsTrackingWhenItWasEnabledWithAutostartOn() throws Exception {
        settings().edit().putBoolean("is_enabled", true).putBoolean("autostart", true).apply();

        List<WorkInfo> work = bootAndGetWork();

        // One entry, still ENQUEUED, is what both flags on produce.
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    @Test
    public void bootStartsNothingWithoutAutostartOrWhenTrackingWasOff() throws Exception {
        settings().edit().putBoolean("is_enabled", true).putBoolean("autostart", false).apply();
        assertTrue(bootAndGetWork().isEmpty());

        // Each flag is turned off alone in turn; after the second boot the list under the same
        // unique name must still be empty.
        settings().edit().putBoolean("is_enabled", false).putBoolean("autostart", true).apply();
        assertTrue(bootAndGetWork().isEmpty());
    }
}
