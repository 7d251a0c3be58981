package com.pelrano.event;

import android.os.Bundle;

/**
 * Posted when the toolbar's right button is tapped; extras hold "isIncidentsMode".
 */
public class RightButtonClickEvent {

    /**
     * A missing "isIncidentsMode" counts as true, so the broadcasts page ignores the event.
     */
    public Bundle extras;

    public RightButtonClickEvent(Bundle extras) {
        this.extras = extras;
    }
}
