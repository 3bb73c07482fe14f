/*
 * Stateless event that PackageParcer returns for the exact reply #AL#0.
 */
package com.prineren.gps.tracker.service.events;

public class OnLoginFail {
    public OnLoginFail() {
    }
}
