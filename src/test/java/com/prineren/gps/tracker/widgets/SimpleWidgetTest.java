/*
 * Tests SimpleWidget's button under Robolectric. Its label follows whether GpsService is listed as
 * running, and a tap starts or stops tracking. With GPS off, a tap goes through
 * GpsEnableDialogActivity to the location settings and starts the service on return. setUp makes
 * one widget per test whose view is rebuilt on every full update, and serviceRunning stands in for
 * the system's list of running services, set before taps and updates whose outcome depends on it.
 */
package com.prineren.gps.tracker.widgets;

import static com.prineren.gps.tracker.TestHost.app;
import static com.prineren.gps.tracker.TestHost.clickDialogButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.prineren.gps.tracker.R;
import com.prineren.gps.tracker.TestHost;
import com.prineren.gps.tracker.activity.GpsEnableDialogActivity;
import com.prineren.gps.tracker.service.GpsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class SimpleWidgetTest {

    private LocationManager locationManager;
    private AppWidgetManager widgets;
    private int widgetId;

    @Before
    public void setUp() {
        TestHost.grantPermissions();
        TestHost.startWorkManager();
        locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        widgets = AppWidgetManager.getInstance(app());
        // A home screen builds the widget anew from each full update.
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
        // Returns the id of a new widget of the SimpleWidget provider laid out from simple_widget;
        // every lookup below goes through this id.
        widgetId = shadowOf(widgets).createWidget(SimpleWidget.class, R.layout.simple_widget);
    }

    /**
     * Fetched again on each call because each full update replaces the view; a held reference
     * would keep showing the old label.
     */
    private View widget() {
        return shadowOf(widgets).getViewFor(widgetId);
    }

    private String label() {
        return ((TextView) widget().findViewById(R.id.wButtonText)).getText().toString();
    }

    private void tap() {
        // Idling the main looper lets the work that the click posts run before the label is read.
        widget().findViewById(R.id.wButtonBackground).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's part: the system's list of running services. */
    private void serviceRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), GpsService.class);
        ActivityManager activityManager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // true lists GpsService as the one running service, false lists none; the choice holds
        // until the next call.
        shadowOf(activityManager).setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    @Test
    public void showsTheServiceStateAndATapStartsOrStopsTracking() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("Start", label());

        // With GPS on and no service listed, the tap turns the label to Stop and enqueues the
        // unique send work, checked by its first entry.
        tap();
        assertEquals("Stop", label());
        WorkInfo work = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("GPS_COORDINATES_SEND_WORKER").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());

        serviceRunning(true);
        // The service is now listed as running, so this tap takes the stop path: the label reads
        // Start and GpsService is stopped.
        tap();
        assertEquals("Start", label());
        assertEquals(GpsService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        // The list still names GpsService, so the view rebuilt after this broadcast reads Stop
        // again although the tap just stopped the service.
        app().sendBroadcast(new Intent("com.prineren.gps.tracker.widgets.WIDGET_REINIT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stop", label());

        // The host's part: the periodic update.
        shadowOf(widgets).getAppWidgetProviderFor(widgetId).onUpdate(app(), widgets, new int[]{widgetId});
        assertEquals("Stop", label());
        serviceRunning(false);
        // With the list empty, the tap takes the start path, so the label reads Stop once more.
        tap();
        assertEquals("Stop", label());
    }

    @Test
    public void withGpsOffATapAsksToEnableItAndStartsTheServiceOnReturn() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tap();
        // With GPS off, the tap starts the dialog activity rather than the service.
        Intent dialogIntent = shadowOf(app()).getNextStartedActivity();
        assertEquals(GpsEnableDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());

        GpsEnableDialogActivity activity = Robolectric.buildActivity(GpsEnableDialogActivity.class, dialogIntent).setup().get();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent locationSettings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, locationSettings.getAction());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The result is RESULT_CANCELED, yet the service is still expected to start; only the
        // provider, switched on just before, has changed.
        shadowOf(activity).receiveResult(locationSettings, Activity.RESULT_CANCELED, null);
        assertEquals(GpsService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
