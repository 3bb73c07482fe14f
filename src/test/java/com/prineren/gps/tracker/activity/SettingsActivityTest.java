/*
 * Drives the settings screen through real clicks and checks what each control writes to the shared
 * settings and what follows from it. Before every test, Tracker's settings button opens the
 * screen. List blocks are worked through open, which taps a block and waits for its list dialog,
 * and pick, which taps one row and waits for the dialog to close. Results are read back from
 * settings(), notifications, started intents, broadcasts and the database, and the database is
 * closed after every test.
 */
package com.prineren.gps.tracker.activity;

import static com.prineren.gps.tracker.TestHost.app;
import static com.prineren.gps.tracker.TestHost.onDb;
import static com.prineren.gps.tracker.TestHost.store;
import static com.prineren.gps.tracker.TestHost.storedPoints;
import static com.prineren.gps.tracker.TestHost.idleUntil;
import static com.prineren.gps.tracker.TestHost.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.prineren.gps.tracker.R;
import com.prineren.gps.tracker.TestHost;
import com.prineren.gps.tracker.activity.custom_view.LardiSimpleSpinner;
import com.prineren.gps.tracker.library.room_database.entity.ExceptionEntity;
import com.prineren.gps.tracker.library.room_database.entity.GpsEntity;
import com.prineren.gps.tracker.library.utils.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity settingsActivity;

    /** Opens the settings screen the way a user does: from Tracker's settings button. */
    @Before
    public void openSettings() {
        // Granted first because, without the permissions, Tracker's settings button starts no
        // activity, as TrackerTest shows for denied permissions.
        TestHost.grantPermissions();
        Tracker tracker = Robolectric.buildActivity(Tracker.class).setup().get();
        tracker.findViewById(R.id.mainSettings).performClick();
        // The intent is taken from the application shadow and its target checked, so the test
        // fails here if the button opens anything else.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the captured intent, instead of a bare one, runs the settings screen with
        // whatever Tracker put into it.
        settingsActivity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @After
    public void closeDb() throws ReflectiveOperationException {
        TestHost.closeDb();
    }

    private AlertDialog open(int blockId) {
        settingsActivity.findViewById(blockId).performClick();
        // The isShowing check matters when one test opens a second list: the dialog closed by the
        // previous pick stays the latest one until the new dialog appears.
        idleUntil("list dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private AlertDialog pick(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // The row is clicked through the list view's shadow, and the wait then holds until the
        // dialog has dismissed itself in response.
        shadowOf(list).performItemClick(position);
        idleUntil("dialog closed", () -> !dialog.isShowing());
        return dialog;
    }

    @Test
    public void listPicksAreStoredAndGpsQueryFrequencyRaisesAndNarrowsDataToServerFrequency() {
        // The data-to-server list starts at the query frequency (id 1): its position 1 is id 2.
        pick(open(R.id.settings_frequency_data_to_server_block), 1);
        assertEquals(2, settings().getInt("data_to_server_frequency", -1));
        assertTrue(settings().getBoolean("has_changes", false));

        // Row 3 stores query id 3. That is above the data-to-server id 2 picked before, so that
        // value rises to 3 and its list is rebuilt from id 3 with three entries, showing name 3.
        pick(open(R.id.settings_frequency_query_block), 3);
        assertEquals(3, settings().getInt("gps_query_frequency", -1));
        assertEquals(3, settings().getInt("data_to_server_frequency", -1));
        LardiSimpleSpinner dataToServer = settingsActivity.findViewById(R.id.settings_data_to_server_frequency);
        assertEquals(3, dataToServer.getItems().length);
        String[] names = settingsActivity.getResources().getStringArray(R.array.GPSQueryFrequency);
        assertEquals(names[3], dataToServer.getText().toString());

        // For accuracy and storage time the row position is stored unchanged: row 0 gives 0 and
        // row 4 gives 4, unlike the shifted data-to-server list.
        pick(open(R.id.settings_accuracy_block), 0);
        assertEquals(0, settings().getInt("accuracy", -1));
        pick(open(R.id.settings_data_storage_block), 4);
        assertEquals(4, settings().getInt("data_storage_time", -1));
    }

    @Test
    public void switchesStoreTheirValuesAndTheNotificationFollows() {
        // Tracking is marked enabled before any switch is touched, and the notification counts
        // below are checked in that state.
        settings().edit().putBoolean("is_enabled", true).apply();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        settingsActivity.findViewById(R.id.settings_autostart).performClick();
        assertTrue(settings().getBoolean("autostart", false));

        // Notification starts on, as Tracker writes it on first launch, so one tap stores false
        // and every posted notification is gone; a second tap brings back exactly one.
        settingsActivity.findViewById(R.id.settings_notification).performClick();
        assertFalse(settings().getBoolean("notification", true));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        settingsActivity.findViewById(R.id.settings_notification).performClick();
        assertTrue(settings().getBoolean("notification", false));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void showsDeviceIdOpensPrivacyLinkAndGoesBack() {
        assertEquals(DeviceUtils.getIMEI(app()), ((TextView) settingsActivity.findViewById(R.id.settings_uid)).getText().toString());

        // The policy link opens as a plain ACTION_VIEW intent with a fixed address, and the top
        // image then acts as back by finishing the screen.
        settingsActivity.findViewById(R.id.policy).performClick();
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://gps-vendor.example/about/article/22", browser.getDataString());

        settingsActivity.findViewById(R.id.settings_upper_image_view).performClick();
        assertTrue(settingsActivity.isFinishing());
    }

    @Test
    public void pickingRussianSavesItAndRestartsAtTrackerInRussian() {
        AlertDialog languages = open(R.id.settings_language_block);
        // No language row is checked when the dialog opens; row 1 then saves the code ru.
        assertEquals(ListView.INVALID_POSITION, languages.getListView().getCheckedItemPosition());
        pick(languages, 1);

        // The language lives in its own LOCALIZATION preferences, not in settings().
        assertEquals("ru", app().getSharedPreferences("LOCALIZATION", Context.MODE_PRIVATE).getString("current_language", null));
        boolean widgetsTold = false;
        // Every broadcast sent so far is scanned, and |= keeps any match, since other broadcasts
        // may come before or after the widget one.
        for (Intent broadcast : shadowOf(app()).getBroadcastIntents()) {
            widgetsTold |= "com.prineren.gps.tracker.widgets.WIDGET_REINIT".equals(broadcast.getAction());
        }
        assertTrue(widgetsTold);

        Intent restart = shadowOf(app()).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // RestartActivity is run from the restart intent and must itself start Tracker.
        RestartActivity restartActivity = Robolectric.buildActivity(RestartActivity.class, restart).setup().get();
        Intent tracker = shadowOf(restartActivity).getNextStartedActivity();
        assertEquals(Tracker.class.getName(), tracker.getComponent().getClassName());

        Tracker restarted = Robolectric.buildActivity(Tracker.class, tracker).setup().get();
        // The toggle's off label is checked in Russian to prove the new language reaches a freshly
        // built Tracker.
        assertEquals("Старт", ((ToggleButton) restarted.findViewById(R.id.mainButtonStart)).getTextOff().toString());
    }

    @Test
    public void clearTracksDeletesEveryStoredPoint() {
        store(new GpsEntity(1000L, 50.45, 30.52, 0, 0, 0, 4, 5, 90, 20),
                new GpsEntity(2000L, 50.46, 30.53, 0, 0, 0, 4, 5, 90, 20));

        settingsActivity.findViewById(R.id.settings_clear_tracks).performClick();

        // The test waits for the stored count to reach zero rather than checking it right after
        // the click.
        idleUntil("tracks cleared", () -> storedPoints() == 0);
    }

    @Test
    public void tapOnVersionShowsTheStoredExceptions() {
        onDb(db -> {
            db.getExceptionDao().insert(new ExceptionEntity(1000L, "java.io.IOException", "geocoder unavailable"));
            return null;
        });

        settingsActivity.findViewById(R.id.settings_version).performClick();

        idleUntil("error log", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Each entry shows as class name, colon, message; the dialog text is passed as the
        // assertion message, so a failure prints what was shown.
        assertTrue(text, text.contains("java.io.IOException: geocoder unavailable"));
    }

    @Test
    public void threeLeftAndTwoRightTapsTurnDebugOnAndALeftTapTurnsItOff() {
        TextView left = settingsActivity.findViewById(R.id.leftSecret);
        TextView right = settingsActivity.findViewById(R.id.rightSecret);
        // Three left taps and one right tap are not enough; only the second right tap completes
        // the sequence.
        for (int i = 0; i < 3; i++) left.performClick();
        right.performClick();
        assertFalse(settings().getBoolean("debug_state", false));
        right.performClick();

        assertTrue(settings().getBoolean("debug_state", false));
        int red = settingsActivity.getResources().getColor(R.color.settings_debug_red, null);
        // With debug on, the left label's background is the debug red colour.
        assertEquals(red, ((ColorDrawable) left.getBackground()).getColor());

        // has_changes is cleared first so the check below proves the single left tap sets it,
        // along with dropping the red background.
        settings().edit().putBoolean("has_changes", false).apply();
        left.performClick();
        assertFalse(settings().getBoolean("debug_state", true));
        assertTrue(settings().getBoolean("has_changes", false));
        assertNotEquals(red, ((ColorDrawable) left.getBackground()).getColor());
    }
}
