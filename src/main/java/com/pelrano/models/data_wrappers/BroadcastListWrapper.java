package com.pelrano.models.data_wrappers;

import com.google.gson.annotations.SerializedName;
import com.pelrano.models.BroadcastMessage;

import java.util.List;

/**
 * The inbox list; each message goes through the adapter's BroadcastMessageDeserializer.
 */
public class BroadcastListWrapper {
    /**
     * Null when the key is missing; no empty list is put in its place.
     */
    @SerializedName("messages")
    private List<BroadcastMessage> messages;

    public List<BroadcastMessage> getMessages() {
        return messages;
    }
}
