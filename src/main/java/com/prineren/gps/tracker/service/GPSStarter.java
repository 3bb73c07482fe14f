/*
 * Starts and stops location tracking in a way that depends on the Android version. Below Android O
 * it runs GpsService as a started service with GPSReceiverService as its receiver. From O on it
 * enqueues a periodic CoordinatesSendWorker every 15 minutes with the receiver and sender class
 * names as input, and cancels it by tag. The work name and the tag are the same string, so
 * stopping by tag cancels the unique work that start enqueued.
 */
package com.prineren.gps.tracker.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.prineren.gps.tracker.library.utils.ServiceUtils;
import com.prineren.gps.tracker.service.worker.CoordinatesSendWorker;

import java.util.concurrent.TimeUnit;

public class GPSStarter {

    /**
     * Static handle reassigned on every start and stop call.
     */
    private static WorkManager mWorkManager;
    private static final String COORDINATES_SEND_WORKER = "GPS_COORDINATES_SEND_WORKER";

    public static void start(Context context) {
        // The version check picks the service path or the WorkManager path; stop uses the same
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(context);
        } else {
            startWorker(context);
        }
    }

    public static void stop(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.stopService(new Intent(context, GpsService.class));
        } else {
            mWorkManager = WorkManager.getInstance(context);
            if (mWorkManager != null) {
                mWorkManager.cancelAllWorkByTag(COORDINATES_SEND_WORKER);
            }
        }
    }

    public static void startService(Context context) {
        // The service casts the instance it creates from this name to GPSReceiverService.
        String className = GPSReceiverService.class.getName();
        context.startService(
                new Intent(context, GpsService.class)
                .putExtra(GPSCoordinatesConstants.RECEIVER_CLASS_NAME, className));
    }

    public static void startWorker(Context context) {
        String receiverClassName = GPSReceiver.class.getName();
        String senderClassName   = GPSSender.class.getName();

        mWorkManager = WorkManager.getInstance(context);

        // The worker only runs while a network connection is available.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data coordinateData = new Data.Builder()
                .putString(GPSCoordinatesConstants.RECEIVER_CLASS_NAME, receiverClassName)
                .putString(GPSCoordinatesConstants.SENDER_CLASS_NAME,   senderClassName)
                .build();

        // 15 minutes, the smallest period WorkManager accepts for periodic work.
        PeriodicWorkRequest packageRequest =
                new PeriodicWorkRequest.Builder(CoordinatesSendWorker.class, 15, TimeUnit.MINUTES)
                        .addTag(COORDINATES_SEND_WORKER)
                        .setConstraints(constraints)
                        .setInputData(coordinateData)
                        .build();
        // REPLACE cancels any earlier work with the same name, so repeated starts leave one
        // periodic job.
        mWorkManager.enqueueUniquePeriodicWork(
                COORDINATES_SEND_WORKER,
                ExistingPeriodicWorkPolicy.REPLACE,
                packageRequest);
    }

    /**
     * Does nothing below O, where no work is enqueued.
     */
    public static void stopWorker(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mWorkManager = WorkManager.getInstance(context);
            if (mWorkManager != null) {
                mWorkManager.cancelAllWorkByTag(COORDINATES_SEND_WORKER);
            }
        }
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, GpsService.class));
    }

    /**
     * Reports whether GpsService is running, which is the state of the pre-O path only.
     */
    public static boolean checkServiceStarted(Context context) {
        return ServiceUtils.isMyServiceRunning(GpsService.class, context);
    }
}
