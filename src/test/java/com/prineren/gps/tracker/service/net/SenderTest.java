/*
 * Checks the upload path end to end against a TrackerServer that listens on the configured port
 * and accepts logins only for the device ids it is given. Fixes are stored or delivered, tracking
 * is started, and tests wait until the server has the points and the local store is empty. They
 * then check batch sizes, order, device id and the login outcome. Cleanup destroys any remaining
 * service, closes the server and then the database.
 */
package com.prineren.gps.tracker.service.net;

import static com.prineren.gps.tracker.TestHost.app;
import static com.prineren.gps.tracker.TestHost.clickDialogButton;
import static com.prineren.gps.tracker.TestHost.idleUntil;
import static com.prineren.gps.tracker.TestHost.runStartedService;
import static com.prineren.gps.tracker.TestHost.settings;
import static com.prineren.gps.tracker.TestHost.store;
import static com.prineren.gps.tracker.TestHost.storedPoints;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.TextView;

import com.prineren.gps.tracker.R;
import com.prineren.gps.tracker.TestHost;
import com.prineren.gps.tracker.activity.Tracker;
import com.prineren.gps.tracker.library.config.Config;
import com.prineren.gps.tracker.library.net.TCPClient;
import com.prineren.gps.tracker.library.room_database.entity.GpsEntity;
import com.prineren.gps.tracker.library.utils.DeviceUtils;
import com.prineren.gps.tracker.service.DataSenderService;
import com.prineren.gps.tracker.service.GPSStarter;
import com.prineren.gps.tracker.service.GpsService;
import com.prineren.gps.tracker.service.events.BlackBoxAnswer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class SenderTest {

    /**
     * Base time in milliseconds for stored fixes; fix i is at START plus i seconds.
     */
    private static final long START = 1_700_000_000_000L;

    private TrackerServer server;
    private ServiceController<GpsService> service;

    @Before
    public void setUp() {
        TestHost.grantPermissions();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
        }
        if (server != null) {
            server.close();
        }
        TestHost.closeDb();
    }

    private void storeFixes(int count) {
        List<GpsEntity> fixes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            fixes.add(new GpsEntity(START + i * 1000L, 50.45 + i * 0.001, 30.52, 10, 90, 180, 7, 5, 80, 20));
        }
        // Shuffled so the store order differs from time order; the server must still receive the
        // fixes sorted by time.
        Collections.shuffle(fixes);
        store(fixes.toArray(new GpsEntity[0]));
    }

    @Test
    public void storedFixesReachTheServerOnceInBatchesOfTenAndAreDeleted() throws Exception {
        // The server accepts this device's id, so the login succeeds.
        server = new TrackerServer(Config.SERVERPORT, Collections.singleton(DeviceUtils.getIMEI(app()))).start();
        storeFixes(12);

        GPSStarter.startService(app());
        service = runStartedService();

        idleUntil("all fixes sent and deleted", () -> server.getPoints().size() == 12 && storedPoints() == 0);
        // Twelve fixes go out as one batch of ten and one of two.
        assertEquals(Arrays.asList(10, 2), server.getBatches());
        for (int i = 0; i < 12; i++) {
            TrackerServer.Point point = server.getPoints().get(i);
            assertEquals(START + i * 1000L, point.time);
            assertEquals(50.45 + i * 0.001, point.latitude, 1e-6);
            assertEquals(DeviceUtils.getIMEI(app()), point.deviceId);
        }
        // Once done, the sender no longer subscribes to BlackBoxAnswer events, and the accepted
        // login is remembered in is_user_registered.
        idleUntil("sender stopped", () -> !EventBus.getDefault().hasSubscriberForEvent(BlackBoxAnswer.class));
        assertTrue(settings().getBoolean("is_user_registered", false));
    }

    @Test
    public void leavingAndReopeningTheMainScreenStillSendsEachFixOnce() throws Exception {
        TestHost.startWorkManager();
        server = new TrackerServer(Config.SERVERPORT, Collections.singleton(DeviceUtils.getIMEI(app()))).start();
        ActivityController<Tracker> tracker = Robolectric.buildActivity(Tracker.class).setup();
        tracker.get().findViewById(R.id.mainButtonStart).performClick();
        service = runStartedService();
        // Three rounds of leaving and reopening the screen, each with a fresh service run; the
        // check below then requires a single upload loop to be left.
        for (int i = 0; i < 3; i++) {
            tracker.pause().stop();
            service.destroy();
            tracker.restart().resume();
            service = runStartedService();
        }
        // The one loop left waits on its latch, and no upload pass of it is still pending, so the
        // next pass comes with the tenth fix.
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        idleUntil("one upload loop, waiting", () -> {
            List<Thread> loops = TestHost.threadsIn(DataSenderService.class, "onStart");
            // Counts threads inside DataSenderService's onStart: exactly one, in a timed wait,
            // with the AsyncTask pool idle and its queue empty.
            return loops.size() == 1 && loops.get(0).getState() == Thread.State.TIMED_WAITING
                    && background.getActiveCount() == 0 && background.getQueue().isEmpty();
        });

        for (int i = 1; i <= 10; i++) {
            TestHost.deliverFix(50.45 + i * 0.001, 30.52);
            // Copied into an effectively final local so the lambda can read it.
            int stored = i;
            // Each fix is stored before the next is sent, so the tenth is the one that brings the
            // count to ten.
            idleUntil("fix stored", () -> storedPoints() == stored);
        }
        idleUntil("fixes sent", () -> server.getPoints().size() >= 10 && storedPoints() == 0);
        // The >= 10 wait lets duplicates show up, and a single batch of exactly ten proves each
        // fix went once.
        assertEquals(Collections.singletonList(10), server.getBatches());
    }

    @Test
    public void aConnectionTheServerClosesEndsTheClient() throws Exception {
        // A plain listening socket on the configured server address and port, with a backlog of
        // one, takes the client's connection; try-with-resources closes it afterwards.
        try (ServerSocket closing = new ServerSocket(Config.SERVERPORT, 1, InetAddress.getByName(Config.SERVER_IP))) {
            storeFixes(1);
            GPSStarter.startService(app());
            service = runStartedService();
            // The one connection is accepted and closed at once, and the client's run thread must
            // then end.
            closing.accept().close();
            idleUntil("client ended", () -> TestHost.threadsIn(TCPClient.class, "run").isEmpty());
        }
    }

    @Test
    public void debugModeUploadsToTheDebugPort() throws Exception {
        server = new TrackerServer(Config.SERVERPORT_DEBUG, Collections.singleton(DeviceUtils.getIMEI(app()))).start();
        // With debug_state on, the upload goes to SERVERPORT_DEBUG, where the server listens.
        settings().edit().putBoolean("debug_state", true).apply();
        storeFixes(1);

        GPSStarter.startService(app());
        service = runStartedService();

        idleUntil("fix sent to the debug port", () -> server.getPoints().size() == 1 && storedPoints() == 0);
    }

    @Test
    public void refusedLoginShowsTheRegisterDialogAndStopsTracking() throws Exception {
        // An empty id set makes the server refuse the login.
        server = new TrackerServer(Config.SERVERPORT, Collections.emptySet()).start();
        storeFixes(1);
        Tracker tracker = Robolectric.buildActivity(Tracker.class).setup().get();
        tracker.findViewById(R.id.mainButtonStart).performClick();
        service = runStartedService();

        idleUntil("register dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(tracker.getString(R.string.fail_login_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A refused login stops GpsService, keeps the fix stored and leaves is_user_registered
        // false.
        assertEquals(GpsService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, storedPoints());
        assertFalse(settings().getBoolean("is_user_registered", false));

        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The register button opens a link ending in the URL-encoded brand and model, joined by a
        // space, followed by the device id.
        assertEquals("https://tracker.example/app/autoreg/"
                        + URLEncoder.encode(Build.BRAND + " " + Build.MODEL, "UTF-8") + "/" + DeviceUtils.getIMEI(app()),
                browser.getDataString());
    }
}
