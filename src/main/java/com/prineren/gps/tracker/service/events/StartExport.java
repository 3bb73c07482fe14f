/*
 * Event holding a Context and a debug flag, both fixed at construction and read back through
 * getters.
 */
package com.prineren.gps.tracker.service.events;

import android.content.Context;

public class StartExport {
    private Context context;
    private boolean debug;

    public StartExport(Context context, boolean debug) {
        this.context = context;
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    public Context getContext() {
        return context;
    }
}
