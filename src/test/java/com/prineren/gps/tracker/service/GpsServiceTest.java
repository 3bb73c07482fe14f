/*
 * Runs GpsService against shadowed location, battery, connectivity and alarm services, with
 * geocoder answers set through GeocoderAnswer. Each test grants permissions and turns the GPS
 * provider on, then starts tracking from the toggle or GPSStarter and runs the started service. It
 * then feeds fixes and checks stored points, addresses, notifications, listeners and the cleanup
 * alarm. tearDown destroys the service controller unless a test already did and set it to null,
 * then closes the database.
 */
package com.prineren.gps.tracker.service;

import static com.prineren.gps.tracker.TestHost.app;
import static com.prineren.gps.tracker.TestHost.deliverFix;
import static com.prineren.gps.tracker.TestHost.idleUntil;
import static com.prineren.gps.tracker.TestHost.runStartedService;
import static com.prineren.gps.tracker.TestHost.onDb;
import static com.prineren.gps.tracker.TestHost.settings;
import static com.prineren.gps.tracker.TestHost.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.prineren.gps.tracker.GeocoderAnswer;
import com.prineren.gps.tracker.R;
import com.prineren.gps.tracker.TestHost;
import com.prineren.gps.tracker.activity.Tracker;
import com.prineren.gps.tracker.library.room_database.entity.ExceptionEntity;
import com.prineren.gps.tracker.library.room_database.entity.GpsEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderAnswer.class)
public class GpsServiceTest {

    /**
     * Null once a test destroys the service itself, which keeps tearDown from destroying it twice.
     */
    private ServiceController<GpsService> service;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        TestHost.grantPermissions();
        locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // GPS is on for every test here, so no enable-GPS prompt holds back the start.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        if (service != null) {
            service.destroy();
        }
        TestHost.closeDb();
    }

    @Test
    public void toggleStartsTrackingStoresFixShowsAddressAndStopsAgain() {
        // The geocoder answer is set before launch so the first lookup sees it.
        GeocoderAnswer.answer("Khreshchatyk St, 1, Kyiv");
        Tracker tracker = Robolectric.buildActivity(Tracker.class).setup().get();
        ToggleButton toggle = tracker.findViewById(R.id.mainButtonStart);
        TextView address = tracker.findViewById(R.id.address);

        toggle.performClick();
        assertTrue(settings().getBoolean("is_enabled", false));
        service = runStartedService();
        // A battery broadcast of level 57 on scale 100 is sent before the fix, and the stored fix
        // must carry battery 57.
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        deliverFix(50.4501, 30.5234);

        idleUntil("address", () -> address.getText().toString().contains("Khreshchatyk St, 1, Kyiv"));
        idleUntil("stored fix", () -> TestHost.storedPoints() == 1);
        GpsEntity stored = onDb(db -> db.getGpsDao().getPackageOfGpsEntities(1).get(0));
        assertEquals(50.4501, stored.latitude, 1e-9);
        assertEquals(57, stored.battery);
        assertTrue(toggle.isChecked());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
        // A nonzero last foreground notification id shows the service went to the foreground.
        assertNotEquals(0, shadowOf(service.get()).getLastForegroundNotificationId());

        // Turning the toggle off clears is_enabled and asks to stop GpsService.
        toggle.performClick();
        assertFalse(settings().getBoolean("is_enabled", true));
        assertEquals(GpsService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // The test destroys the controller itself after that stop request and clears the field so
        // tearDown skips it.
        service.destroy();
        service = null;
        idleUntil("toggle off", () -> !toggle.isChecked());
    }

    @Test
    public void addressFallsBackToCoordinatesOfflineAndWhenTheLookupFails() {
        // Every lookup fails with an IOException until a new answer is set.
        GeocoderAnswer.fail(new IOException("grpc failed"));
        GPSStarter.startService(app());
        service = runStartedService();

        deliverFix(50.4501, 30.5234);
        // On failure the saved address falls back to coordinates with six decimals, so latitude
        // 50.4501 starts the text as 50.450100.
        idleUntil("failed lookup address", () -> settings().getString("last_address", "").startsWith("50.450100"));
        idleUntil("stored failure", () -> !onDb(db -> db.getExceptionDao().getAllExceptions()).isEmpty());
        ExceptionEntity failure = onDb(db -> db.getExceptionDao().getAllExceptions()).get(0);
        // The failure is also stored in the exceptions table under its class name.
        assertEquals(IOException.class.getName(), failure.className);

        GeocoderAnswer.answer("Khreshchatyk St, 1, Kyiv");
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the second fix also gets coordinates, 50.4601 as 50.460100, even
        // though the geocoder would now answer.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        deliverFix(50.4601, 30.5234);
        idleUntil("offline address", () -> settings().getString("last_address", "").startsWith("50.460100"));
    }

    @Test
    public void aSecondStartReplacesTheListenersOfTheFirst() {
        GPSStarter.startService(app());
        service = runStartedService();
        // A second start command, with start id 2, reaches the same service; after destroy no
        // location listener or battery receiver may remain, so the second start must not leave the
        // first one's registrations behind.
        service.startCommand(0, 2);
        service.destroy();
        service = null;

        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertFalse(TestHost.batteryReceiverRegistered());
    }

    @Test
    public void fixesLessAccurateThanTheSettingAreDropped() {
        // Accuracy setting 0 drops the fix given 11 and keeps the one given 10, so only latitude
        // 50.46 is stored.
        settings().edit().putInt("accuracy", 0).apply();
        GPSStarter.startService(app());
        service = runStartedService();

        deliverFix(50.45, 30.52, 11);
        deliverFix(50.46, 30.53, 10);

        idleUntil("accurate fix stored", () -> TestHost.storedPoints() == 1);
        List<GpsEntity> stored = onDb(db -> db.getGpsDao().getPackageOfGpsEntities(10));
        assertEquals(50.46, stored.get(0).latitude, 1e-9);
    }

    @Test
    public void cleanUpAlarmDeletesFixesOlderThanTheStorageTime() {
        // Storage time 0, with one fix two days old and one an hour old: the cleanup must delete
        // the first and keep the second.
        settings().edit().putInt("data_storage_time", 0).apply();
        long now = System.currentTimeMillis();
        store(new GpsEntity(now - 2 * AlarmManager.INTERVAL_DAY, 50.45, 30.52, 0, 0, 0, 4, 5, 90, 20),
                new GpsEntity(now - AlarmManager.INTERVAL_HOUR, 50.46, 30.53, 0, 0, 0, 4, 5, 90, 20));
        GPSStarter.startService(app());
        service = runStartedService();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Starting the service schedules the cleanup alarm to repeat once a day, and firing it
        // here runs one cleanup without waiting.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        alarms.fireAlarm(alarm);

        idleUntil("old fix deleted", () -> TestHost.storedPoints() == 1);
        List<GpsEntity> kept = onDb(db -> db.getGpsDao().getPackageOfGpsEntities(10));
        assertEquals(now - AlarmManager.INTERVAL_HOUR, kept.get(0).time);
    }
}
