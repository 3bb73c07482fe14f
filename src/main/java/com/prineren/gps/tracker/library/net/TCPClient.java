package com.prineren.gps.tracker.library.net;

import com.prineren.gps.tracker.library.config.Config;
import com.prineren.gps.tracker.library.utils.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class TCPClient {

    private OnMessageReceived mMessageListener;
    private OnConnect onConnect;

    private PrintWriter out;
    private volatile boolean mRun = false;
    private boolean debug;

    /**
     * Constructor of the class. OnMessageReceived listens for the messages
     * received from server
     */
    public TCPClient(boolean debug, OnConnect onConnect, OnMessageReceived listener) {
        this.debug = debug;
        this.onConnect = onConnect;
        mMessageListener = listener;
    }

    /**
     * Sends the message to the server
     *
     * @param message text to send
     */
    public void sendMessage(final String message) {
        if (out != null && !out.checkError()) {
            out.println(message);
            out.flush();
        }
    }

    public void stopClient() {
        mRun = false;
    }

    public boolean isRunning() {
        return mRun;
    }

    public void run() {

        mRun = true;
        Socket socket = null;
        try {

            InetAddress serverAddr = InetAddress.getByName(Config.SERVER_IP);
            //create a socket to make the connection with the server
            socket = new Socket(serverAddr,
                    debug ? Config.SERVERPORT_DEBUG : Config.SERVERPORT);

            //send the message to the server
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

            if (onConnect != null) {
                onConnect.onConnect();
            }

            //receive the message which the server sends back
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            //in this while the client listens for the messages sent by the server
            while (mRun) {
                String serverMessage = in.readLine();
                // null: the server closed the connection
                if (serverMessage == null) {
                    break;
                }

                if (mMessageListener != null) {
                    mMessageListener.messageReceived(serverMessage);
                }
            }

        } catch (Exception e) {
            Log._assert("TCP: Error " + e);
            e.printStackTrace();
        } finally {
            mRun = false;
            //the socket must be closed. It is not possible to reconnect to this socket
            // after it is closed, which means a new socket instance has to be created.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public interface OnMessageReceived {
        void messageReceived(String message);
    }

    public interface OnConnect {
        void onConnect();
    }
}
