package com.pelrano.event;

import android.os.Bundle;

/**
 * Carries the unread chat count under "unreadChatCount".
 */
public class UnreadChatMessageEvent {

    public Bundle extras;

    /**
     * A null bundle is kept as null; readers must check it.
     */
    public UnreadChatMessageEvent(Bundle extras) {
        this.extras = extras;
    }
}
