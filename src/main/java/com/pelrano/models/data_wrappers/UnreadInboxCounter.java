/*
 * Gson target for the decrypted unread-inbox reply. A missing unread_count leaves the int at 0.
 */
package com.pelrano.models.data_wrappers;

import com.google.gson.annotations.SerializedName;

/**
 * Number of unread inbox messages.
 */
public class UnreadInboxCounter {
    @SerializedName("unread_count")
    private int unreadCount;

    public int getUnreadCount() {
        return unreadCount;
    }
}
