package com.prineren.gps.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AlertDialog;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.prineren.gps.tracker.library.battery_level.BatteryLevelReceiver;
import com.prineren.gps.tracker.library.room_database.GpsDB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import com.prineren.gps.tracker.library.room_database.entity.GpsEntity;
import com.prineren.gps.tracker.service.GpsService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Function;
import java.util.function.BooleanSupplier;

/**
 * The host's part that several tests share: granting permissions, letting the main looper and
 * the app's background threads run, and a fresh database for each test (GpsDB is a singleton that
 * would outlive the test's files).
 */
public final class TestHost {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences settings() {
        return app().getSharedPreferences("settings_preference", Context.MODE_PRIVATE);
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** The host's part: a GPS fix, ten minutes after the last one. */
    public static void deliverFix(double latitude, double longitude, float accuracy) {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    public static void deliverFix(double latitude, double longitude) {
        deliverFix(latitude, longitude, 5);
    }

    /** The host's part: runs the GpsService the app asked the system to start. */
    public static ServiceController<GpsService> runStartedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(GpsService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(GpsService.class, intent).create().startCommand(0, 1);
    }

    /** Clicks a button of the dialog shown last and lets its handler run. */
    public static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean batteryReceiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof BatteryLevelReceiver) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The threads now inside the named method of the class, such as the app's running loops. */
    public static List<Thread> threadsIn(Class<?> type, String method) {
        List<Thread> threads = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals(type.getName()) && frame.getMethodName().equals(method)) {
                    threads.add(thread.getKey());
                    break;
                }
            }
        }
        return threads;
    }

    /**
     * Starts WorkManager the way the manifest's startup provider does, after dropping the
     * instance an earlier test of this process left behind.
     */
    public static void startWorkManager() {
        try {
            Field[] instances = {WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"),
                    WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                    AppInitializer.class.getDeclaredField("sInstance")};
            for (Field field : instances) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "com.prineren.gps.tracker.androidx-startup");
    }

    /** Runs database work off the main thread, as Room demands, and returns its result. */
    public static <T> T onDb(Function<GpsDB, T> work) {
        FutureTask<T> task = new FutureTask<>(() -> work.apply(GpsDB.getInstance(app())));
        new Thread(task).start();
        try {
            return task.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new AssertionError(e);
        }
    }

    public static int storedPoints() {
        return onDb(db -> db.getGpsDao().getPackageOfGpsEntities(1000).size());
    }

    public static void store(GpsEntity... entities) {
        onDb(db -> {
            for (GpsEntity entity : entities) {
                db.getGpsDao().insert(entity);
            }
            return null;
        });
    }

    /**
     * Closes the process-wide database so the next test opens its own. It is opened first: Room
     * deadlocks when it is closed while one of the app's threads is still opening it.
     */
    public static void closeDb() throws ReflectiveOperationException {
        Field instance = GpsDB.class.getDeclaredField("instance");
        instance.setAccessible(true);
        GpsDB db = (GpsDB) instance.get(null);
        if (db != null) {
            db.getOpenHelper().getWritableDatabase();
            db.close();
            instance.set(null, null);
        }
    }
}
