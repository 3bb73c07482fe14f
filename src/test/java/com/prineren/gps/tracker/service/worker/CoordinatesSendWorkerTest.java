/*
 * Tests how location tracking passes between GpsService and the coordinates-send worker when the
 * Tracker activity leaves the screen and comes back, under Robolectric with a shadowed geocoder.
 * The test plays the host itself: it starts the enqueued work by hand and feeds one fix. It then
 * waits with idleUntil for the stored point, the address and the worker's clean-up before it
 * brings the activity back.
 */
package com.prineren.gps.tracker.service.worker;

import static com.prineren.gps.tracker.TestHost.app;
import static com.prineren.gps.tracker.TestHost.batteryReceiverRegistered;
import static com.prineren.gps.tracker.TestHost.deliverFix;
import static com.prineren.gps.tracker.TestHost.idleUntil;
import static com.prineren.gps.tracker.TestHost.settings;
import static com.prineren.gps.tracker.TestHost.storedPoints;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;

import com.prineren.gps.tracker.GeocoderAnswer;
import com.prineren.gps.tracker.TestHost;
import com.prineren.gps.tracker.activity.Tracker;
import com.prineren.gps.tracker.service.GpsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderAnswer.class)
public class CoordinatesSendWorkerTest {

    /**
     * Shared by setUp and the test: its shadow switches the GPS provider on and lists the location
     * listeners that the waits below poll.
     */
    private LocationManager locationManager;

    @Before
    public void setUp() {
        TestHost.grantPermissions();
        TestHost.startWorkManager();
        locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void closeDb() throws ReflectiveOperationException {
        TestHost.closeDb();
    }

    private WorkInfo work() throws Exception {
        // Reads the work under the unique name the app enqueues it by; get() blocks until
        // WorkManager answers, and get(0) throws if nothing is listed.
        List<WorkInfo> infos = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("GPS_COORDINATES_SEND_WORKER").get();
        return infos.get(0);
    }

    @Test
    public void leavingTheMainScreenHandsTrackingToTheWorkerAndComingBackToTheService() throws Exception {
        // Set before anything runs, so the lookup after the fix yields this street, which the
        // address wait below looks for.
        GeocoderAnswer.answer("Khreshchatyk St, 1, Kyiv");
        settings().edit().putBoolean("is_enabled", true).apply();
        ActivityController<Tracker> tracker = Robolectric.buildActivity(Tracker.class).setup();
        // Drops service starts made during setup(), so the final getNextStartedService check sees
        // the start caused by tracker.start().
        shadowOf(app()).clearStartedServices();

        tracker.pause().stop();
        assertEquals(GpsService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        WorkInfo enqueued = work();
        assertEquals(WorkInfo.State.ENQUEUED, enqueued.getState());

        // The host's part: the job scheduler runs the enqueued work.
        ((WorkManagerImpl) WorkManager.getInstance(app())).startWork(
                new StartStopToken(new WorkGenerationalId(enqueued.getId().toString(), 0)));
        // The worker runs off the test thread, so each stage is waited for rather than asserted at
        // once, starting with its location listener.
        idleUntil("location requested", () -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertTrue(batteryReceiverRegistered());
        deliverFix(50.4501, 30.5234);
        idleUntil("fix stored", () -> storedPoints() == 1);
        idleUntil("address", () -> settings().getString("last_address", "").contains("Khreshchatyk"));

        // The fix ends the worker's wait for a location; the address may land after its clean-up.
        idleUntil("worker cleaned up", () -> shadowOf(locationManager).getLocationUpdateListeners().isEmpty()
                && !batteryReceiverRegistered() && !settings().contains("latitude"));

        tracker.start();
        // work() throws checked exceptions, which the condition lambda cannot, so they are
        // rethrown as AssertionError to fail the test.
        idleUntil("worker cancelled", () -> {
            try {
                return work().getState() == WorkInfo.State.CANCELLED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Coming back to the screen cancels the worker and starts GpsService again; because of the
        // clear after setup(), this is the start caused by returning.
        assertEquals(GpsService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }
}
