package com.pelrano.event;

import android.os.Bundle;

/**
 * Carries the unread inbox count under "unreadInboxCount".
 */
public class UnreadInboxMessageEvent {

    public Bundle extras;

    /**
     * A null bundle is kept as null; readers must check it.
     */
    public UnreadInboxMessageEvent(Bundle extras) {
        this.extras = extras;
    }
}
