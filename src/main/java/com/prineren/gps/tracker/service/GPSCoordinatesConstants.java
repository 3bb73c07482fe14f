/*
 * String keys shared by the service Intent extras and the WorkManager input Data.
 */
package com.prineren.gps.tracker.service;

public final class GPSCoordinatesConstants {

    public static final String REST_CLIENT = "restClientClassName";

    public static final String VEHICLE_ID  = "vehicleId";


    public static final String RECEIVER_CLASS_NAME = "receiverClassName";

    public static final String SENDER_CLASS_NAME   = "senderClassName";
}
