/*
 * Uploads stored GPS points to the server in packets over TCP, driven by events on the default
 * EventBus. start loads a packet on a background task and registers for events and runs the client
 * only if points exist. Connecting posts OnConnect, which sends the login line. Each server reply
 * is parsed and posted back, so a login success sends the first packet and each #AB# reply deletes
 * the last packet and sends the next. When the database yields no more points, stop closes the
 * client and unregisters.
 */
package com.prineren.gps.tracker.service.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.prineren.gps.tracker.library.config.Config;
import com.prineren.gps.tracker.library.gps.GpsPointConvertor;
import com.prineren.gps.tracker.library.net.TCPClient;
import com.prineren.gps.tracker.library.room_database.GpsDB;
import com.prineren.gps.tracker.library.room_database.entity.GpsEntity;
import com.prineren.gps.tracker.library.utils.BackgroundTaskUtils;
import com.prineren.gps.tracker.library.utils.DeviceUtils;
import com.prineren.gps.tracker.library.utils.Log;
import com.prineren.gps.tracker.service.events.BlackBoxAnswer;
import com.prineren.gps.tracker.service.events.OnConnect;
import com.prineren.gps.tracker.service.events.OnLoginOk;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Sender {
    private Context mContext;
    private TCPClient mTcpClient;

    /**
     * Packet sent most recently and awaiting its #AB# reply; clearBlackBox deletes exactly these
     * rows, and sendBlackBox replaces it with the next packet.
     */
    private List<GpsEntity> gpsEntities;
    private SharedPreferences sharedPreferences;

    public void start(final Context context, boolean isDebugState, SharedPreferences sharedPreferences) {
        mContext = context;
        this.sharedPreferences = sharedPreferences;
        // The first query only decides whether a connection is worth opening; the packet is loaded
        // again after login.
        BackgroundTaskUtils.execute(() -> {
            gpsEntities = GpsDB.getInstance(context)
                    .getGpsDao()
                    .getPackageOfGpsEntities(Config.PACKET_SIZE);
            if (gpsEntities != null && !gpsEntities.isEmpty()) {
                // Guarded because start may run while this instance is still registered, and
                // EventBus rejects a second registration of the same subscriber.
                if (!EventBus.getDefault().isRegistered(Sender.this)) {
                    EventBus.getDefault().register(Sender.this);
                }

                Log._assert("Sender.start");
                mTcpClient = new TCPClient(isDebugState,
                        () -> EventBus.getDefault().post(new OnConnect(context)),
                        serverMessage -> {
                            Log._assert(serverMessage);
                            Object object = PackageParcer.parcePackage(serverMessage);
                            EventBus.getDefault().post(object);
                        });

                mTcpClient.run();
            }
        });
    }

    public void stop() {
        Log._assert("Sender.stop");
        // A null client means start found no points or stop already ran; registration and client
        // creation happen together in start, so unregistering only here keeps them paired.
        if (mTcpClient != null) {
            mTcpClient.stopClient();
            mTcpClient = null;
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Sends the login line: #L#, the device IMEI, a semicolon and CR LF.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onConnect(OnConnect onConnect) {
        // send authorization package
        String imei = DeviceUtils.getIMEI(onConnect.getContext());
        Log._assert("IMEI " + imei);
        send("#L#" + imei + ";\r\n");
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onLoginOk(OnLoginOk onLoginOk) {
        // apply writes in the background, and the flag records that the server answered #AL#1.
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putBoolean("is_user_registered", true);
        prefsEditor.apply();

        // start black box exporting
        sendBlackBox();
    }

    /**
     * Reloads up to Config.PACKET_SIZE points, and when none remain the upload is complete, so
     * stop closes the connection.
     */
    private void sendBlackBox() {
        gpsEntities = GpsDB.getInstance(mContext)
                .getGpsDao()
                .getPackageOfGpsEntities(Config.PACKET_SIZE);
        if (gpsEntities != null && !gpsEntities.isEmpty()) {
            send(GpsPointConvertor.convertToBlackBoxStringShortPackets(gpsEntities));
        } else {
            stop();
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onBlackBoxAnswer(BlackBoxAnswer blackBoxAnswer) {
        // remove the acknowledged gps entities from database, then send the next package
        clearBlackBox();
        // Clearing must come before reloading, because sendBlackBox overwrites gpsEntities; in the
        // reverse order the new packet would be deleted unsent.
        sendBlackBox();
    }

    private void clearBlackBox() {
        if (gpsEntities != null && !gpsEntities.isEmpty()) {
            GpsDB.getInstance(mContext)
                    .getGpsDao()
                    .delete(new ArrayList<>(gpsEntities));
        }
    }

    private void send(String message) {
        Log._assert("SEND " + message);
        // Messages are dropped, not queued, when no client exists.
        if (mTcpClient != null) {
            mTcpClient.sendMessage(message);
        }
    }

    /**
     * False before start has built the client and after stop has cleared it.
     */
    public boolean isRunning() {
        return mTcpClient != null && mTcpClient.isRunning();
    }
}
