package com.prineren.gps.tracker.service;

/**
 * Makes the receiver or sender named in the service's intent or the worker's input.
 */
public class GPSObjectCreatorUtil {

    public static Object getInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot create " + className, e);
        }
    }
}
