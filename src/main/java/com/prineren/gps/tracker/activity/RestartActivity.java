package com.prineren.gps.tracker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Clears the app's task and opens Tracker again, so that every screen is built anew in the
 * language just chosen.
 */
public class RestartActivity extends AppCompatActivity {

    public static void triggerRebirth(Context context) {
        Intent intent = new Intent(context, RestartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, Tracker.class));
        finish();
    }
}
