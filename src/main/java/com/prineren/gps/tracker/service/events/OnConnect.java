/*
 * Event carrying the Context to use once the TCP client reports a connection.
 */
package com.prineren.gps.tracker.service.events;

import android.content.Context;

public class OnConnect {
    private Context context;

    public OnConnect(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
