/*
 * Immutable event carrying a distance in meters as a float.
 */
package com.prineren.gps.tracker.library.events.log;

public class Moved {
    private float meters;

    public Moved(float meters) {
        this.meters = meters;
    }

    public float getMeters() {
        return meters;
    }
}
