/*
 * Screen that switches GPS tracking on and off and shows the last address the service reports.
 * onCreate writes the default settings once, shows the stored toggle state and asks for the common
 * permissions; the click handlers are set up only after those permissions are granted. From
 * Android O on, the service runs only while this screen is visible: onStop hands tracking to a
 * background worker and onStart takes it back. Events from the service keep the toggle and address
 * label current between onStart and onStop. All state is kept in the "settings_preference" store.
 */
package com.prineren.gps.tracker.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.prineren.gps.tracker.R;
import com.prineren.gps.tracker.activity.custom_view.dialogs.fragment.SimpleDialogFragment;
import com.prineren.gps.tracker.activity.custom_view.dialogs.iface.IPositiveButtonDialogListener;
import com.prineren.gps.tracker.library.events.log.ChangeAddress;
import com.prineren.gps.tracker.library.events.service.OnServiseStarted;
import com.prineren.gps.tracker.library.events.service.OnServiseStoped;
import com.prineren.gps.tracker.library.gps.GpsUtility;
import com.prineren.gps.tracker.library.utils.DeviceUtils;
import com.prineren.gps.tracker.library.utils.GPSServiceUtils;
import com.prineren.gps.tracker.library.utils.LocaleUtils;
import com.prineren.gps.tracker.library.utils.Log;
import com.prineren.gps.tracker.library.utils.OpenUrl;
import com.prineren.gps.tracker.service.GPSStarter;
import com.prineren.gps.tracker.service.GpsService;
import com.prineren.gps.tracker.service.events.OnLoginFail;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Tracker extends AppCompatActivity implements IPositiveButtonDialogListener {

    private final static int ENABLE_GPS_REQUEST_CODE = 84;
    private final static int PERMISSION_REQUEST_CODE = 42;
    private final static int PERMISSION_WINDOW_REQUEST_CODE = 168;

    /**
     * Set once permissions are granted; used to build the registration link when login fails.
     */
    private String mDeviceIMEI;
    private String mDeviceName;

    private SharedPreferences mSettings;

    private Intent intent;
    private ToggleButton mStart;
    private LocationManager locationManager;

    private TextView address;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set Locale
        LocaleUtils.getInstance().init(this);

        setContentView(R.layout.main);

        // The order matters: the settings must exist before the UI reads the enabled flag, and the
        // views must be bound before checkPermission can reach initUI.
        initDefaultSettings();
        initBlockedUI();
        checkPermission();

    }

    /**
     * Writes the default settings only on the first run. The "is_init" flag is saved in the same
     * apply(), so later launches keep any values the user has changed.
     */
    private void initDefaultSettings() {
        mSettings = getSharedPreferences("settings_preference", Context.MODE_PRIVATE);

        boolean isInit = mSettings.getBoolean("is_init", false);
        if (!isInit) {
            SharedPreferences.Editor editor = mSettings.edit();

            editor.putInt("gps_query_frequency", 1);
            editor.putInt("data_to_server_frequency", 4);
            editor.putInt("accuracy", 2);
            editor.putInt("data_storage_time", 3);

            editor.putBoolean("notification", true);
            editor.putBoolean("autostart", false);
            editor.putBoolean("is_init", true);

            editor.apply();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between here and onStop, so toggle or address changes made
        // while the screen is hidden are not shown until the next service event.
        EventBus.getDefault().register(this);

        SharedPreferences gpsSettings = getSharedPreferences("settings_preference", MODE_PRIVATE);
        boolean isEnable = GPSServiceUtils.isEnabled(gpsSettings);
        // Before Android O the service keeps running while the screen is hidden, so it is
        // restarted only if the settings changed. From O on, onStop swapped the service for the
        // worker, so the worker is always stopped and the service started again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (isEnable && GPSServiceUtils.hasChanges(gpsSettings)) {
                restartMyService();
                GPSServiceUtils.saveHasChanges(gpsSettings, false);
            }
        } else {
            if (isEnable) {
                GPSStarter.stopWorker(getApplicationContext());
                startMyService();
                GPSServiceUtils.saveHasChanges(gpsSettings, false);
            }
        }

        // mStart is bound in onCreate, which always runs before onStart, so this resyncs the
        // toggle with the stored flag each time the screen returns.
        if (null != mStart) {
            mStart.setChecked(GPSServiceUtils.isEnabled(gpsSettings));
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
        // The enabled flag is left true here on purpose: stopMyService does not clear it, so the
        // next onStart sees tracking as on and brings the service back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (GPSServiceUtils.isEnabled(getSharedPreferences("settings_preference", MODE_PRIVATE))) {
                stopMyService();
                GPSStarter.startWorker(getApplicationContext());
            }
        }
    }

    /**
     * If the permissions are already granted, the UI is set up at once. Otherwise a dialog
     * explains the request, and its OK button leads to onPositiveButtonClicked.
     */
    private void checkPermission() {

        if (DeviceUtils.areCommonPermissionsGranted(this)) {
            onPermissionsGranted();
        } else {
            SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                    .setTitle(R.string.dialog_location_title)
                    .setMessage(R.string.dialog_location_message)
                    .setPositiveButtonText(android.R.string.ok)
                    .setNegativeButtonText(android.R.string.cancel)
                    .addListener(this)
                    .show();
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // The answer arrives in onRequestPermissionsResult. The requestCode there is not checked.
        ActivityCompat.requestPermissions(this, DeviceUtils.getPermissionValues(), PERMISSION_REQUEST_CODE);
    }

    /**
     * Runs only once permissions are granted. Until then the toggle has no click listener, so
     * clicking it neither starts nor stops tracking.
     */
    private void initUI() {
        intent = new Intent(this, GpsService.class);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        final SharedPreferences localSettings =  getSharedPreferences("settings_preference", Context.MODE_PRIVATE);

        boolean isEnabled = GPSServiceUtils.isEnabled(localSettings);
        mStart.setChecked(isEnabled);
        // When tracking is off, the stored coordinates, last address and enabled flag are cleared,
        // so no old position is shown the next time tracking starts.
        if (isEnabled) {
            address.setText(localSettings.getString("last_address", null));
        } else {
            dropData();
            address.setText(null);
        }

        ImageView settingsButton = findViewById(R.id.mainSettings);
        settingsButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.tracker_down_up_enter, R.anim.tracker_down_up_exit);
        });

        // The listener acts on the state the click gave the toggle, which the service events keep
        // in step with the service; the stored flag can lag behind it. If tracking cannot start,
        // cancel() unchecks the toggle again.
        mStart.setOnClickListener(view -> {
            if (!mStart.isChecked()) {
                stopMyService();
                GPSServiceUtils.saveIsEnabled(localSettings, false);
            } else if (GpsUtility.checkGps(locationManager)) {
                startMyService();
            } else {
                enableGps();
            }

        });
    }

    /**
     * Binds the views and shows the stored state without any handlers, so the screen is not blank
     * while permissions are still being asked for.
     */
    private void initBlockedUI() {
        mStart = findViewById(R.id.mainButtonStart);
        address = findViewById(R.id.address);

        SharedPreferences gpsSettings = getSharedPreferences("settings_preference", MODE_PRIVATE);
        mStart.setChecked(GPSServiceUtils.isEnabled(gpsSettings));
    }

    private void onPermissionsGranted() {
        Log._assert("PermissionsGranted");

        mDeviceIMEI = DeviceUtils.getIMEI(this);
        mDeviceName = Build.BRAND + " " + Build.MODEL;

        initUI();
    }

    private void onPermissionsDeny() {
        Log._assert("PermissionsDeny");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (DeviceUtils.arePermissionsGrant(grantResults)) {
            onPermissionsGranted();
        } else {
            onPermissionsDeny();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The label is cleared first so that an old address is not shown until the service reports a
     * new one. The flag is saved after the start call, and onStop and onStart rely on it.
     */
    public void startMyService() {
        address.setText(null);
        GPSStarter.startService(getApplicationContext());
        GPSServiceUtils.saveIsEnabled(getSharedPreferences("settings_preference", MODE_PRIVATE), true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginFail(final OnLoginFail fail) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.fail_login_title);
        builder.setMessage(R.string.fail_login_message);

        builder.setPositiveButton(R.string.register, (dialog, which) -> {
            try {
                // The "debug_state" setting picks the staging or the production root. The device
                // name is URL-encoded because it contains a space (brand + " " + model). The IMEI
                // is appended as it is.
                String rootUrl = mSettings.getBoolean("debug_state", false) ? "https://staging.tracker.example/app" : "https://tracker.example/app";
                final String URL = rootUrl + "/autoreg/"
                        + URLEncoder.encode(mDeviceName, "UTF-8") + "/" + mDeviceIMEI;
                OpenUrl.openUrl(this, URL);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        });

        builder.setNegativeButton(R.string.no, (dialog, which) -> GPSStarter.stopService(getApplicationContext()));
        builder.create().show();

        stopMyService();
    }

    /**
     * Leaves the stored enabled flag unchanged. Only the toggle-off path in initUI clears it.
     */
    public void stopMyService() {
        GPSStarter.stopService(getApplicationContext());
    }

    public void restartMyService() {
        stopMyService();
        startMyService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ENABLE_GPS_REQUEST_CODE) {
            if (GpsUtility.checkGps(locationManager)) {
                startMyService();
            } else {
                cancel();
            }
        } else if (requestCode == PERMISSION_WINDOW_REQUEST_CODE) {
            // nothing
        } else {
            checkPermission();
        }
    }

    /**
     * Unchecks the toggle that the user's click had checked, because tracking could not start
     * without GPS.
     */
    private void cancel() {
        mStart.setChecked(false);
        Toast.makeText(this, R.string.gps_need_enable_warning, Toast.LENGTH_SHORT).show();
    }

    private void enableGps() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.gps_location);
        builder.setMessage(R.string.gps_need_enabled);

        // The settings screen is opened for a result, so onActivityResult can check GPS again and
        // start the service.
        builder.setPositiveButton(R.string.yes, (dialog, which) -> startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), ENABLE_GPS_REQUEST_CODE));
        builder.setNegativeButton(R.string.no, (dialog, which) -> cancel());

        builder.create().show();
    }

    /**
     * Delivered on the main thread, so the views can be changed directly. These set the toggle
     * from what the service reports, not from the stored flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnServiseStarted event) {
        mStart.setChecked(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnServiseStoped event) {
        mStart.setChecked(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChangeAddress event) {
        address.setText(event.getAddress());
    }

    /**
     * Clears only the tracking state. The defaults written by initDefaultSettings, including
     * "is_init", are kept.
     */
    private void dropData() {
        SharedPreferences.Editor editor = getSharedPreferences("settings_preference", Context.MODE_PRIVATE).edit();
        editor.remove("latitude");
        editor.remove("longitude");
        editor.remove("last_address");
        editor.remove("is_enabled");
        editor.apply();
        Log._assert("data dropped on Activity");
    }
}
