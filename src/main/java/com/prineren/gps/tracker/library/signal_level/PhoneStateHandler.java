/*
 * Runs the signal listener's start and stop on this handler's looper thread. Messages whose what
 * is MESSAGE_START or MESSAGE_STOP go to one lazily created PhoneSignalStateListener, and callers
 * read levels through getListener.
 */
package com.prineren.gps.tracker.library.signal_level;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class PhoneStateHandler extends Handler {

    public static final int MESSAGE_START = 0;
    public static final int MESSAGE_STOP = 1;

    private PhoneSignalStateListener mListener;

    private Context mContext;

    public PhoneStateHandler(Context ctx, Looper looper) {
        super(looper);

        this.mContext = ctx;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // The listener is created on the first message of any kind, so getListener returns null
        // until a message has been handled.
        if(mListener == null){
            mListener = new PhoneSignalStateListener(mContext);
        }
        // Any other what value only creates the listener.
        switch (msg.what) {
            case MESSAGE_START:
                mListener.startListening();
                break;
            case MESSAGE_STOP:
                mListener.stopListening();
                break;
        }
    }

    public PhoneSignalStateListener getListener(){
        return mListener;
    }
}
