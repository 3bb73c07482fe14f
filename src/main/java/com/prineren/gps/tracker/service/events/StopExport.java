/*
 * Event with no fields or behavior, so only its type carries meaning.
 */
package com.prineren.gps.tracker.service.events;

public class StopExport {
    public StopExport() {
    }
}
