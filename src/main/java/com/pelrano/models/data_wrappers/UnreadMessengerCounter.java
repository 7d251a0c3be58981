/*
 * Gson target for the decrypted unread-chat reply. A missing unread_count leaves the int at 0.
 */
package com.pelrano.models.data_wrappers;

import com.google.gson.annotations.SerializedName;

/**
 * Number of unread chat messages.
 */
public class UnreadMessengerCounter {
    @SerializedName("unread_count")
    private int unreadCount;

    public int getUnreadCount() {
        return unreadCount;
    }
}
