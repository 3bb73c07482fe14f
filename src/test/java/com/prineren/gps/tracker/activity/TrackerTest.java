package com.prineren.gps.tracker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;



import com.prineren.gps.tracker.R;
import com.prineren.gps.tracker.activity.utils.FontUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    @Test
    public void launchLoadsFontsShowsMainScreenAndWritesDefaults() {
        Tracker tracker = Robolectric.buildActivity(Tracker.class).setup().get();

        for (FontUtils.FONT_NAME font : FontUtils.FONT_NAME.values()) {
            assertNotNull(font.name(), font.getTypeface());
        }
        assertNotNull(tracker.findViewById(R.id.mainButtonStart));
        SharedPreferences settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences("settings_preference", Context.MODE_PRIVATE);
        assertTrue(settings.getBoolean("is_init", false));
        assertEquals(1, settings.getInt("gps_query_frequency", -1));
        assertEquals(4, settings.getInt("data_to_server_frequency", -1));
        assertTrue(settings.getBoolean("notification", false));
    }
}
