/*
 * Stateless event for the exact reply #AL#1, which makes Sender mark registration.
 */
package com.prineren.gps.tracker.service.events;

public class OnLoginOk {
    public OnLoginOk() {
    }
}
