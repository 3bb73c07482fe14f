/*
 * Fixed connection, link and packet settings shared across the app.
 */
package com.prineren.gps.tracker.library.config;

public class Config {
    public static final String SITE_URL = "https://tracker-site" +
            ".example/app";
    public static final String LOCAL_SITE_URL = "https://tracker-local" +
            ".example/app";
    public static final String PRIVACY_URL = "https://tracker-company" +
            ".example/about/article/22";

    // The system property "tracker.server.host" points the client at another server.
    public static final String SERVER_IP = System.getProperty("tracker.server.host", "203.0.113.9");
    /**
     * Normal server port; the TCP client switches to SERVERPORT_DEBUG when built with debug set.
     */
    public static final int SERVERPORT = 7051;
    public static final int SERVERPORT_DEBUG = 6051;

    public static final int LEFT_SECRET_DEBUG = 3;
    public static final int RIGHT_SECRET_DEBUG = 2;

    public static final int PACKET_SIZE = 10;
    /**
     * Timeout in milliseconds: 60 * 1000 = 60000, one minute.
     */
    public static final int PACKET_TIMEOUT = 60 * 1000;
}
