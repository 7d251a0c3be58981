package com.pelrano.event;

import android.os.Bundle;

/**
 * Posted when the secure code setting changed.
 */
public class SecureCodeEvent {

    /**
     * Holds the caller's own bundle, so later changes to it show here.
     */
    public Bundle extras;

    public SecureCodeEvent(Bundle extras) {
        this.extras = extras;
    }
}
