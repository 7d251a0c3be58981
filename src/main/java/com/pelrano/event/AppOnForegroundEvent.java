package com.pelrano.event;

/**
 * Posted when the app comes back to the foreground.
 */
public class AppOnForegroundEvent {
}
