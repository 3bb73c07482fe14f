package com.prineren.gps.tracker.service.events;

/**
 * Any other server reply; carries its text for the log.
 */
public class JustLog {
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
