/*
 * Immutable event carrying an address string, read back through getAddress.
 */
package com.prineren.gps.tracker.library.events.log;

public class ChangeAddress {
    private String address;

    public ChangeAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
