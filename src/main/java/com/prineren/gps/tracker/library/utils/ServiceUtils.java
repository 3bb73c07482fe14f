/*
 * Helpers for the tracking service: checks whether a service class is running and whether a
 * network is connected, and builds, shows and cancels the single ongoing notification that opens
 * the Tracker activity. doNotification posts only when the "notification" flag in
 * settings_preference is true. On Android O and up it first creates the channel, since posting
 * there needs an existing channel.
 */
package com.prineren.gps.tracker.library.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.prineren.gps.tracker.R;
import com.prineren.gps.tracker.activity.Tracker;

public class ServiceUtils {
    /**
     * notify, cancel and GpsService's startForeground share this ID, so only one such notification
     * exists at a time. Android makes no service foreground with ID 0.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "lardi_notif_chanel";

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name only; on newer Android versions getRunningServices reports only
        // the caller's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no default network, which counts as not connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        Log._assert("===== INTERNET CONNECTED = " + isConnected);
        return isConnected;
    }

    public static Notification buildNotification(Context context) {
        Intent notificationIntent = new Intent(context, Tracker.class);
        // SINGLE_TOP reuses the Tracker activity if it is already on top instead of stacking a new
        // one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0 for this
        // intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Ongoing and not auto-cancelling, so the user cannot swipe it away and tapping it leaves
        // it shown.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_status_bar)
                .setTicker(context.getResources().getString(R.string.notification_message))
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(context.getResources().getString(R.string.notification_message))
                .setContentIntent(pendingIntent).setWhen(System.currentTimeMillis()).setOngoing(true).setAutoCancel(false).build();
    }

    public static boolean isShowNotification(Context context) {
        return context.getSharedPreferences("settings_preference", Context.MODE_PRIVATE).getBoolean("notification", false);
    }

    public static void doNotification(Context context) {
        Notification notification = buildNotification(context);
        doNotification(context, notification);
    }

    public static void doNotification(Context context, Notification notification) {
        if (isShowNotification(context)) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose ID already exists does not reset the importance the
                // user chose for it.
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Lardi Notification", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Cancels whatever the setting says, so a notification already shown is removed even after the
     * setting is turned off.
     */
    public static void destroyNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
