/*
 * Checks the main screen's first-launch work and how its controls depend on permissions and on GPS
 * being enabled. Tests build Tracker through Robolectric and answer its dialogs with
 * clickDialogButton. Effects are read from settings(), started activities and services, permission
 * requests and toasts. Only some tests grant permissions before launch; the others meet the
 * permission dialog.
 */
package com.prineren.gps.tracker.activity;

import static com.prineren.gps.tracker.TestHost.app;
import static com.prineren.gps.tracker.TestHost.clickDialogButton;
import static com.prineren.gps.tracker.TestHost.settings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.ToggleButton;

import com.prineren.gps.tracker.R;
import com.prineren.gps.tracker.TestHost;
import com.prineren.gps.tracker.activity.utils.FontUtils;
import com.prineren.gps.tracker.library.utils.DeviceUtils;
import com.prineren.gps.tracker.service.GpsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    @Test
    public void launchLoadsFontsShowsMainScreenAndWritesDefaults() {
        Tracker tracker = Robolectric.buildActivity(Tracker.class).setup().get();

        // Every FONT_NAME value must have a typeface after launch, and the enum name labels a
        // failure.
        for (FontUtils.FONT_NAME font : FontUtils.FONT_NAME.values()) {
            assertNotNull(font.name(), font.getTypeface());
        }
        assertNotNull(tracker.findViewById(R.id.mainButtonStart));
        // First launch sets is_init and writes the defaults: query frequency 1, data-to-server
        // frequency 4, notification on.
        assertTrue(settings().getBoolean("is_init", false));
        assertEquals(1, settings().getInt("gps_query_frequency", -1));
        assertEquals(4, settings().getInt("data_to_server_frequency", -1));
        assertTrue(settings().getBoolean("notification", false));
    }

    @Test
    public void permissionDialogComesFirstAndGrantingEnablesTheControls() {
        Tracker tracker = Robolectric.buildActivity(Tracker.class).setup().get();
        tracker.findViewById(R.id.mainSettings).performClick();
        // Without permissions the settings button starts nothing and shows a dialog instead.
        assertNull(shadowOf(app()).getNextStartedActivity());

        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(tracker).getLastRequestedPermission();
        // The positive button requests exactly DeviceUtils' permission list, in that order.
        assertArrayEquals(DeviceUtils.getPermissionValues(), request.requestedPermissions);

        TestHost.grantPermissions();
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so this
        // reports every permission as granted.
        int[] granted = new int[request.requestedPermissions.length];
        tracker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // After the grant the same button now opens the settings screen.
        tracker.findViewById(R.id.mainSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionsLeaveTheControlsInert() {
        Tracker tracker = Robolectric.buildActivity(Tracker.class).setup().get();
        // Every permission is answered PERMISSION_DENIED.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        tracker.onRequestPermissionsResult(42, DeviceUtils.getPermissionValues(), denied);

        tracker.findViewById(R.id.mainSettings).performClick();
        tracker.findViewById(R.id.mainButtonStart).performClick();
        // After a denial neither control starts an activity or a service.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    /**
     * Grants permissions, turns the GPS provider off, launches Tracker and taps start, leaving
     * Tracker's prompt to enable GPS open.
     */
    private Tracker launchWithGpsOff() {
        TestHost.grantPermissions();
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Tracker tracker = Robolectric.buildActivity(Tracker.class).setup().get();
        tracker.findViewById(R.id.mainButtonStart).performClick();
        return tracker;
    }

    @Test
    public void gpsOffAsksToEnableItAndStartsTrackingOnReturnWithGpsOn() {
        Tracker tracker = launchWithGpsOff();
        // Tapping start with GPS off starts no service yet.
        assertNull(shadowOf(app()).getNextStartedService());

        // The positive answer sends the user to the system location settings.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent locationSettings = shadowOf(tracker).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, locationSettings.getAction());

        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The result code is RESULT_CANCELED, so starting the service and storing is_enabled must
        // follow from the provider now being on.
        shadowOf(tracker).receiveResult(locationSettings, Activity.RESULT_CANCELED, null);
        assertEquals(GpsService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertTrue(settings().getBoolean("is_enabled", false));
    }

    @Test
    public void gpsLeftOffWarnsAndUnchecksTheToggle() {
        Tracker tracker = launchWithGpsOff();
        ToggleButton toggle = tracker.findViewById(R.id.mainButtonStart);
        // Declining unchecks the toggle and shows the enable-GPS warning.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(toggle.isChecked());
        assertEquals(tracker.getString(R.string.gps_need_enable_warning), ShadowToast.getTextOfLatestToast());

        // Reset so the toast read below can only come from the second attempt.
        ShadowToast.reset();
        toggle.performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // This time the user goes to location settings but comes back with GPS still off; the
        // outcome matches declining, and no service starts.
        shadowOf(tracker).receiveResult(shadowOf(tracker).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(toggle.isChecked());
        assertEquals(tracker.getString(R.string.gps_need_enable_warning), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
