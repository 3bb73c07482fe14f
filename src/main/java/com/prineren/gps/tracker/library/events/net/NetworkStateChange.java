/*
 * Immutable event carrying whether the network is on or off.
 */
package com.prineren.gps.tracker.library.events.net;

public class NetworkStateChange {
    private boolean on;

    public NetworkStateChange(boolean on) {
        this.on = on;
    }

    public boolean isOn() {
        return on;
    }
}
