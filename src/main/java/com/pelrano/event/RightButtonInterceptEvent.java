package com.pelrano.event;

import android.os.Bundle;

/**
 * Posted when the right button's state must follow a page change; extras hold "isIncidentsMode".
 */
public class RightButtonInterceptEvent {

    /**
     * Subscribers skip the event when extras are null or the key is missing.
     */
    public Bundle extras;

    public RightButtonInterceptEvent(Bundle extras) {
        this.extras = extras;
    }
}
