package com.pelrano.models.data_wrappers;

import com.google.gson.annotations.SerializedName;
import com.pelrano.models.BroadcastMessage;

/**
 * One inbox message, parsed through the adapter's BroadcastMessageDeserializer.
 */
public class BroadcastMessageWrapper {
    /**
     * Null if the answer has no "message" object.
     */
    @SerializedName("message")
    private BroadcastMessage message;

    public BroadcastMessage getMessage() {
        return message;
    }
}
