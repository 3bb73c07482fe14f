/*
 * Empty marker class; its type alone carries the event.
 */
package com.prineren.gps.tracker.library.events.service;

public class OnServiseStarted {
}
