/*
 * Stateless event for server replies that begin with #AB#.
 */
package com.prineren.gps.tracker.service.events;

public class BlackBoxAnswer {
    public BlackBoxAnswer() {
    }
}
