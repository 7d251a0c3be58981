/*
 * Gson-mapped room history: getAllMessages gives an empty list when "messages" is missing, while
 * the after-hours text may be null.
 */
package com.pelrano.models.data_wrappers;

import com.google.gson.annotations.SerializedName;
import com.pelrano.models.messenger.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * A room's chat history, with the message shown outside office hours.
 */
public class ChatHistoryWrapper {
    @SerializedName("messages")
    private List<ChatMessage> messages;
    @SerializedName("after_hours_message")
    private String afterHoursMessage;

    public List<ChatMessage> getAllMessages() {
        // A new list is made on each call when the field is null, so additions to it are not kept.
        return (messages != null) ? messages : new ArrayList<ChatMessage>();
    }

    public String getAfterHoursMessage() {
        return afterHoursMessage;
    }
}
