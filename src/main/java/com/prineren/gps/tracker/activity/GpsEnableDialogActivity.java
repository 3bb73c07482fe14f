/*
 * Asks the user to turn on location and reacts to the answer. The activity only hosts a
 * GpsEnableDialog fragment. Its Yes button opens the system location settings for a result, while
 * No shows a warning toast and closes the activity. When the user comes back from settings,
 * onActivityResult reads the GPS state again through GpsUtility. If GPS is on, it starts tracking
 * through GPSStarter and closes.
 */
package com.prineren.gps.tracker.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.prineren.gps.tracker.R;
import com.prineren.gps.tracker.library.gps.GpsUtility;
import com.prineren.gps.tracker.library.utils.Log;
import com.prineren.gps.tracker.service.GPSStarter;

public class GpsEnableDialogActivity extends AppCompatActivity {

    /**
     * Tags the settings request so that onActivityResult reacts only to the return from the
     * location settings screen.
     */
    private static final int WIDGET_REQUEST_CODE = 36;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_activity);
        // After a configuration change the fragment manager restores the dialog itself.
        if (savedInstanceState == null) {
            DialogFragment gpsEnableDialog = new GpsEnableDialog();
            gpsEnableDialog.show(getSupportFragmentManager(), "gps_dialog");
        }
    }

    public static class GpsEnableDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.gps_location);
            builder.setMessage(R.string.gps_need_enabled);
            builder.setPositiveButton(
                    R.string.yes,
                    (dialog,which) -> getActivity().startActivityForResult(
                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                            WIDGET_REQUEST_CODE)
            );
            builder.setNegativeButton(
                    R.string.no,
                    (dialog,which) -> {
                        Toast.makeText(
                                getActivity(),
                                R.string.gps_need_enable_warning,
                                Toast.LENGTH_SHORT
                        ).show();
                        getActivity().finish();
                    });
            // Closing the dialog in any other way also finishes the host, so the activity does not
            // stay open without its dialog.
            builder.setOnDismissListener(dialog -> getActivity().finish());
            return builder.create();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log._assert("onActivityResult");
        // The resultCode is not checked; the GPS state is read again instead, and if it is still
        // off the activity is left open.
        if (requestCode == WIDGET_REQUEST_CODE) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean enabled = GpsUtility.checkGps(locationManager);
            if (enabled) {
                GPSStarter.startService(getApplicationContext());
                finish();
            }
        }
    }
}
