/*
 * Foreground service that records location points and keeps a current address. onStartCommand
 * reads settings, creates the receiver named in the Intent and starts its location stream,
 * restores the saved position, goes to the foreground, registers on EventBus, starts
 * DataSenderService and registers signal, battery and database-cleanup callbacks. Each point
 * reaches onEvent on the main thread, is stored through a background insert, and passes to
 * calcDistance, which updates the address through reverse geocoding or from raw coordinates.
 * onDestroy stops the sender loop, cancels the subscriptions, alarm and callbacks, and posts
 * OnServiseStoped.
 */
package com.prineren.gps.tracker.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.prineren.gps.tracker.R;
import com.prineren.gps.tracker.library.alarm.AlarmUtils;
import com.prineren.gps.tracker.library.battery_level.BatteryLevelReceiver;
import com.prineren.gps.tracker.library.events.service.OnServiseStarted;
import com.prineren.gps.tracker.library.events.service.OnServiseStoped;
import com.prineren.gps.tracker.library.gps.GpsPointEntity;
import com.prineren.gps.tracker.library.room_database.GpsDB;
import com.prineren.gps.tracker.library.room_database.entity.ExceptionEntity;
import com.prineren.gps.tracker.library.room_database.entity.GpsEntity;
import com.prineren.gps.tracker.library.room_database.utils.DbAutoClear;
import com.prineren.gps.tracker.library.rx_location.RxLocations;
import com.prineren.gps.tracker.library.signal_level.PhoneSignalStateListener;
import com.prineren.gps.tracker.library.utils.BackgroundTaskUtils;
import com.prineren.gps.tracker.library.utils.GPSPositionAddress;
import com.prineren.gps.tracker.library.utils.GPSServiceUtils;
import com.prineren.gps.tracker.library.utils.LocaleUtils;
import com.prineren.gps.tracker.library.utils.Log;
import com.prineren.gps.tracker.library.utils.ServiceUtils;
import com.prineren.gps.tracker.library.utils.Waiter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class GpsService extends Service {
    /**
     * Location stream from the receiver; replaced on each start and cancelled in onDestroy.
     */
    private Subscription locationSubscription;
    private Subscription subscribeReverseGeocoding;
    private PhoneSignalStateListener myPhoneStateListener;
    private TelephonyManager tel;
    private BatteryLevelReceiver batteryLevel;
    /**
     * Reference position for distance checks; loaded in onStartCommand and replaced by
     * getDistance.
     */
    private Double currentLatitude = 0.0;
    private Double currentLongitude = 0.0;
    private String currentAddress;
    /**
     * Broadcast that asks widgets to reinitialize; sent on start and on destroy.
     */
    private PendingIntent mUpdateWidgetPendingIntent;

    private SharedPreferences mSettings;

    public GpsService (){

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Can run more than once for one service instance; each run replaces the subscription,
     * listeners and receivers of the one before.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context =  getApplicationContext();
        Waiter.init();

        mSettings = getSharedPreferences("settings_preference", Context.MODE_PRIVATE);

        // Settings hold indexes into resource arrays: the default 3 picks the fourth
        // GPSQueryFrequencyValues entry and the default 1 picks the second AccuracyValues entry.
        int queryDelay = GPSServiceUtils.getValueById(
                context,
                mSettings.getInt("gps_query_frequency", 3),
                R.array.GPSQueryFrequencyValues);
        int accuracyValue  = GPSServiceUtils.getValueById(
                context,
                mSettings.getInt("accuracy", 1),
                R.array.AccuracyValues);

        String receiverClassName = null;
        if (intent != null){
            Bundle extras = intent.getExtras();
            if (extras != null){
                receiverClassName = extras.getString(GPSCoordinatesConstants.RECEIVER_CLASS_NAME);
            }
        } else {
            receiverClassName = GPSReceiverService.class.getName();
        }

        // The named class must be GPSReceiverService or a subclass, or the cast throws
        // ClassCastException.
        GPSReceiverService receiver = (GPSReceiverService) GPSObjectCreatorUtil.getInstance(receiverClassName);

        // With no looper and no sender, points return through EventBus to onEvent. 5 is the
        // minimum distance. A repeated start replaces the subscription, listener and receiver of
        // the one before.
        if (locationSubscription != null)
            locationSubscription.unsubscribe();
        locationSubscription = receiver.startRxLocation(context, null, null, 5,
                queryDelay, accuracyValue, null, null);


        // Restores the position and address saved in settings, so distance checks continue from
        // the last run.
        GPSPositionAddress positionAddress = GPSServiceUtils.getPositionAddress(mSettings);
        currentLatitude = positionAddress.getCurrentLatitude();
        currentLongitude = positionAddress.getCurrentLongitude();
        currentAddress = positionAddress.getCurrentAddress();

        Notification notification = ServiceUtils.buildNotification(this);
        // startForeground is called on every start so the running service keeps its notification.
        startForeground(ServiceUtils.NOTIFICATION_ID, notification);
        if (ServiceUtils.isShowNotification(this)) {
            ServiceUtils.doNotification(this, notification);
        }
        EventBus.getDefault().post(new OnServiseStarted());

        // Registering an already registered subscriber makes EventBus throw, hence the check.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The debug flag is read from settings and passed on through the StartExport event.
        DataSenderService.getInstance().start(this, mSettings.getBoolean("debug_state", false));

        mUpdateWidgetPendingIntent = PendingIntent.getBroadcast(this, 0,
                new Intent("com.prineren.gps.tracker.widgets.WIDGET_REINIT").setPackage(getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            mUpdateWidgetPendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }

        // Register signal strength callback
        if (myPhoneStateListener != null)
            tel.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Read by onEvent on each point, which therefore needs this start step to have run.
        myPhoneStateListener=new PhoneSignalStateListener();
        tel = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        tel.listen(myPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        // Register onBatteryChanged callback
        if (batteryLevel != null)
            this.getApplicationContext().unregisterReceiver(batteryLevel);
        batteryLevel = new BatteryLevelReceiver();
        this.getApplicationContext().registerReceiver(batteryLevel, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Register DB cleaner
        long dataStorageTime = GPSServiceUtils.getValueById(
                context,
                mSettings.getInt("data_storage_time", 2),
                R.array.DataStorageValue);
        // A value of 0 or less from DataStorageValue means no cleanup alarm is set.
        if (dataStorageTime > 0) {
            AlarmUtils.startAlarmRepeating(this, DbAutoClear.class, dataStorageTime);
        }

        Log._assert("===== GpsService STARTED !!!!!!!!!");
        // START_STICKY lets the system restart the service after it is killed, with a null Intent.
        return START_STICKY;
    }

    /**
     * Stores the exception with the current time, its class name, and its message followed by one
     * file name and line number per stack frame; the insert runs on a background task.
     */
    private void error (Throwable error) {
        Log._assert("ERROR " +error.getClass().getName() + " " + error.getMessage() + " ");

        StringBuilder stackTrace = new StringBuilder("\n");
        for (StackTraceElement traceElement : error.getStackTrace()) {
            stackTrace.append(traceElement.getFileName()).append(" ").append(traceElement.getLineNumber()).append("\n");
        }
        BackgroundTaskUtils.execute(() -> {
            GpsDB.getInstance(this).getExceptionDao().insert(
                    new ExceptionEntity(
                            System.currentTimeMillis(),
                            error.getClass().getName(),
                            error.getMessage() + stackTrace.toString()
                    )
            );
        });
    }

    /**
     * Stops the DataSenderService loop first, then reverses what onStartCommand set up.
     */
    @Override
    public void onDestroy() {
        AlarmUtils.stopAlarm(this, DbAutoClear.class);
        DataSenderService.getInstance().stop();

        // Clears the position and address that onStartCommand restored from settings.
        GPSServiceUtils.dropData(mSettings);
        stopForeground(true);
        ServiceUtils.destroyNotification(this);
        if (locationSubscription != null && !locationSubscription.isUnsubscribed()) {
            locationSubscription.unsubscribe();
        }
        if (subscribeReverseGeocoding != null && !subscribeReverseGeocoding.isUnsubscribed()) {
            subscribeReverseGeocoding.unsubscribe();
        }
        try {
            mUpdateWidgetPendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
        EventBus.getDefault().post(new OnServiseStoped());
        // Unregistering stops onEvent from receiving points after destruction.
        EventBus.getDefault().unregister(this);
        this.getApplicationContext().unregisterReceiver(batteryLevel);
        if (myPhoneStateListener != null)
            tel.listen(myPhoneStateListener,PhoneStateListener.LISTEN_NONE);

        Log._assert("===== GpsService STOPPED !!!!!!!!!");
    }

    /**
     * Delivered on the main thread, so fields written here and in the geocode callbacks, which
     * also run on the main thread, do not race each other.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GpsPointEntity gps) {
        // Uses batteryLevel and myPhoneStateListener directly, with no null fallback as in
        // GPSSender.
        Log._assert("Move to " + gps.toString() + " bat=" + batteryLevel.getBatteryLevel() + "% sign=" + myPhoneStateListener.getSignalLevel());
        GpsEntity entity = new GpsEntity(
                gps.getTime(),
                gps.getLatitude(),
                gps.getLongitude(),
                gps.getSpeed(),
                gps.getBearing(),
                gps.getAltitude(),
                gps.getSatCount(),
                gps.getAccuracy(),
                batteryLevel.getBatteryLevel(),
                myPhoneStateListener.getSignalLevel()
        );
        BackgroundTaskUtils.execute(() -> {
            Log._assert(entity.toString());
            GpsDB.getInstance(this).getGpsDao().insert( entity );
        });
        Waiter.do1();
        calcDistance(gps);
    }

    /**
     * Updates the address when the distance from the stored position is above 5 or no address is
     * known yet; otherwise the current address stays.
     */
    private void calcDistance(GpsPointEntity gps) {
        float distance = getDistance(gps.getLatitude(), gps.getLongitude());
        if (distance > 5.0 || currentAddress == null) {

            if (ServiceUtils.isConnected(this)) {
                // Only the newest lookup is kept, so an older result cannot replace a newer
                // address.
                if ( subscribeReverseGeocoding != null && !subscribeReverseGeocoding.isUnsubscribed() ) {
                    subscribeReverseGeocoding.unsubscribe();
                }
                // Runs on the io scheduler and delivers on the main thread, asking for at most one
                // address.
                subscribeReverseGeocoding =
                        RxLocations.createReverseGeocodeObservable(
                                getApplicationContext(),
                                LocaleUtils.getInstance().getLocale(),
                                gps.getLatitude(),
                                gps.getLongitude(),
                                1)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        this::convertAddressByPoint,
                                        error -> {
                                            // The failure is saved to the exception table, then
                                            // the raw coordinates stand in as the address.
                                            error(error);
                                            convertEmptyAddress(gps.getLatitude(), gps.getLongitude());
                                        }
                                );
            } else {
                // Without a connection no lookup is attempted.
                convertEmptyAddress(gps.getLatitude(), gps.getLongitude());
            }
        }
    }

    /**
     * A null result from GPSServiceUtils leaves the previous address unchanged.
     */
    private void convertAddressByPoint(List<Address> addressList) {
        String address = GPSServiceUtils.convertAddressByPoint(addressList, mSettings);
        if (address != null) {
            this.currentAddress = address;
        }
    }

    private void convertEmptyAddress(double latitude, double longitude) {
        this.currentAddress = GPSServiceUtils.convertEmptyAddress(latitude, longitude, mSettings);
    }

    /**
     * Returns the distance and moves the reference position to what GPSServiceUtils.getDistance
     * returns.
     */
    private float getDistance(double latitude, double longitude) {
        GPSPositionAddress positionAddress = GPSServiceUtils.getDistance(latitude, longitude, currentLatitude, currentLongitude, mSettings);
        this.currentLongitude = positionAddress.getCurrentLongitude();
        this.currentLatitude = positionAddress.getCurrentLatitude();
        return positionAddress.getDistance();
    }

}
