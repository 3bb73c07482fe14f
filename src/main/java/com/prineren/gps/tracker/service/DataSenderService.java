/*
 * Runs a repeating upload loop on an EventBus background thread. start registers the shared
 * instance and posts a StartExport; the ASYNC handler onStart creates a Sender, sets the Waiter
 * interval from settings, then calls the sender and Waiter.await while the device is connected and
 * that sender is still the current one. stop unregisters, stops and clears the sender, and skips
 * the wait so the loop ends at its next check.
 */
package com.prineren.gps.tracker.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.prineren.gps.tracker.R;
import com.prineren.gps.tracker.library.utils.Log;
import com.prineren.gps.tracker.library.utils.ServiceUtils;
import com.prineren.gps.tracker.library.utils.Waiter;
import com.prineren.gps.tracker.service.events.StartExport;
import com.prineren.gps.tracker.service.net.Sender;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DataSenderService {
    private Sender sender;
    /**
     * Shared object that start and stop register and unregister, whatever instance they are called
     * on.
     */
    private static DataSenderService instance;

    public static DataSenderService getInstance(){
        if (instance == null){
            instance = new DataSenderService();
        }
        return instance;
    }

    public DataSenderService (){

    }

    public void start(Context context, boolean isDebug){
        Log._assert("DataSenderService.start");
        // Checked first because EventBus throws when a subscriber that is already registered is
        // registered again.
        if(!EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().register(instance);
        }
        EventBus.getDefault().post(new StartExport(context, isDebug));
    }

    public void stop() {
        Log._assert("DataSenderService.stop");
        if(EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().unregister(instance);
        }
        if (sender != null) {
            sender.stop();
            // Clearing the field ends the onStart loop at its next check, which the skip makes
            // come at once; a later start's new sender does not revive it.
            sender = null;
        }
        Waiter.init();
        Waiter.skip();
    }

    /**
     * ASYNC runs the handler on an EventBus background thread, so the loop below does not hold up
     * the thread that posted.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onStart(StartExport event) {
        Log._assert("DataSenderService.onStart");
        // own marks this run's sender; a later start overwrites the field, which ends this loop at
        // its next check.
        Sender own = sender = new Sender();
        Context context = event.getContext();
        SharedPreferences settings = context.getSharedPreferences("settings_preference", Context.MODE_PRIVATE);
        // The setting holds an index into GPSQueryFrequencyValues; the default 3 picks the fourth
        // value.
        Waiter.setWaitingTime(
                getValueById(
                        context,
                        settings.getInt("data_to_server_frequency", 3),
                        R.array.GPSQueryFrequencyValues
                ));
        while (ServiceUtils.isConnected(context) && sender == own) {
            Log._assert("DataSenderService.send");
            // stop() may clear the field from another thread
            Sender currentSender = sender;
            if (currentSender == own) {
                currentSender.start(context, event.isDebug(), settings);
            }
            Waiter.await();
        }
        Log._assert("DataSenderService.after_send");
    }

    /**
     * Returns the element at position id; an id outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    private int getValueById(Context context, int id, int arrayResource){
        return context.getResources().getIntArray(arrayResource)[id];
    }
}
