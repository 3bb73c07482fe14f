/*
 * Drives one full session through the real app: start tracking, receive a fix and its address,
 * then stop and restart so the stored fix is uploaded. It then opens settings and saves two
 * screenshots. Each host step follows the click that asks for it. Each check runs the looper
 * through TestHost.idleUntil rather than waiting a fixed delay.
 */
package com.prineren.gps.tracker;

import static com.prineren.gps.tracker.TestHost.app;
import static com.prineren.gps.tracker.TestHost.deliverFix;
import static com.prineren.gps.tracker.TestHost.idleUntil;
import static com.prineren.gps.tracker.TestHost.runStartedService;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.prineren.gps.tracker.activity.SettingsActivity;
import com.prineren.gps.tracker.activity.Tracker;
import com.prineren.gps.tracker.library.config.Config;
import com.prineren.gps.tracker.library.utils.DeviceUtils;
import com.prineren.gps.tracker.service.GpsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

import stubs.TrackerServer;

/**
 * Starts the app in its host, the way the README says: Robolectric creates LardiTagApp and the
 * launcher activity Tracker from the manifest, and does only the host's part (the user's grant,
 * running the started service, a GPS fix, the geocoder's answer). The tracking server stand-in
 * runs on 127.0.0.1 with this device registered. The main and settings screens are written to
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = GeocoderAnswer.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        // The server knows only this device's IMEI from DeviceUtils; try-with-resources stops it
        // even when a wait times out.
        try (TrackerServer server = new TrackerServer(Config.SERVERPORT, Collections.singleton(DeviceUtils.getIMEI(app())))) {
            server.start();
            // Permissions and the geocoder answer come first so that they are in place when
            // Tracker is created.
            TestHost.grantPermissions();
            GeocoderAnswer.answer("Khreshchatyk St, 1, Kyiv");
            Tracker tracker = Robolectric.buildActivity(Tracker.class).setup().get();
            View toggle = tracker.findViewById(R.id.mainButtonStart);
            TextView address = tracker.findViewById(R.id.address);

            toggle.performClick();
            // Must follow the click: it takes the next service start the app queued and asserts it
            // is GpsService.
            ServiceController<GpsService> service = runStartedService();
            deliverFix(50.4501, 30.5234);
            // Waits for both the geocoded address text and exactly one fix in the database.
            idleUntil("address and stored fix", () -> address.length() > 0 && TestHost.storedPoints() == 1);
            snap(tracker, "main.png");

            // Tracking off and on again: the new upload pass sends the stored fix.
            toggle.performClick();
            // The test destroys the service itself, in place of the system, after tracking is
            // switched off.
            service.destroy();
            toggle.performClick();
            service = runStartedService();
            idleUntil("upload", () -> server.getPoints().size() == 1);
            System.out.println("The tracking server received " + server.getPoints().size() + " point(s).");
            service.destroy();

            tracker.findViewById(R.id.mainSettings).performClick();
            Activity settings = Robolectric.buildActivity(SettingsActivity.class,
                    shadowOf(app()).getNextStartedActivity()).setup().get();
            snap(settings, "settings.png");
        }
    }

    private static void snap(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Exact 480 by 800 specs give every screenshot the same size; layout then places the views
        // inside that box.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
