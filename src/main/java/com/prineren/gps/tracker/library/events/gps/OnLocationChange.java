/*
 * Payload-free class whose type alone signals a location change.
 */
package com.prineren.gps.tracker.library.events.gps;

public class OnLocationChange {
}
