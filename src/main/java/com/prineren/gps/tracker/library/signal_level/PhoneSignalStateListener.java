/*
 * Tracks the latest GSM signal strength reported by the telephony service. startListening
 * registers this listener for signal-strength callbacks and stopListening unregisters it.
 * getSignalLevel returns the last known reading, so the Context constructor must be used before
 * either listening call.
 */
package com.prineren.gps.tracker.library.signal_level;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class PhoneSignalStateListener extends PhoneStateListener {

    private TelephonyManager mTelephonyManager;

    private int mSignalLevel;

    /**
     * getGsmSignalStrength reports this value when the strength is unknown; such readings are
     * skipped so the previous level is kept.
     */
    private static final int UNKNOWN_CODE = 99;

    public PhoneSignalStateListener(Context ctx) {
        mTelephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Leaves mTelephonyManager unset; only the Context constructor sets it.
     */
    public PhoneSignalStateListener() {
    }

    public void startListening(){
        mTelephonyManager.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    public void stopListening(){
        mTelephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        if(signalStrength == null){
            return;
        }
        int level = signalStrength.getGsmSignalStrength();
        if (level != UNKNOWN_CODE) {
            mSignalLevel = level;
        }
    }

    /**
     * Returns 0 until the first known reading arrives.
     */
    public int getSignalLevel(){
        return mSignalLevel;
    }
}
