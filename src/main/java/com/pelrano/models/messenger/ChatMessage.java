package com.pelrano.models.messenger;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.google.gson.annotations.SerializedName;
import com.pelrano.app.Constants;
import com.pelrano.utils.DateUtils;

import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

/**
 * A chat message of one incident's room, keyed on its XMPP stanza id so a message received
 * twice is stored once. JSON names are those ChatMessageDeserializer leaves in the history.
 */
@RealmClass
public class ChatMessage implements RealmModel, MultiItemEntity {
    /**
     * Realm primary key: must be non-null and unique per message, so a second copy of a stanza
     * maps to the same row.
     */
    @SerializedName("stanza")
    @PrimaryKey
    private String uniqueId;
    @SerializedName("body")
    private String message;
    /**
     * Milliseconds since the epoch; 0 shows as an empty date.
     */
    @SerializedName("sentDate")
    private long messageDate;
    @SerializedName("incidentId")
    private long incidentId;
    /**
     * True for messages from the admin; getItemType picks the row layout from it.
     */
    @SerializedName("incoming")
    private boolean isIncoming;

    /**
     * Realm and Gson both need a no-argument constructor.
     */
    public ChatMessage() {
    }

    public ChatMessage(String message, long messageDate, String uniqueId, long incidentId, boolean isIncoming) {
        this.message = message;
        this.messageDate = messageDate;
        this.uniqueId = uniqueId;
        this.incidentId = incidentId;
        this.isIncoming = isIncoming;
    }

    public String getMessage() {
        return message;
    }

    public long getMessageDate() {
        return messageDate;
    }

    public String getMessageDateFormatted() {
        return DateUtils.getDateFormatted(messageDate);
    }

    /**
     * Messages from the admin use the admin row layout, the user's own the user row.
     */
    @Override
    public int getItemType() {
        return isIncoming ? Constants.MESSAGE_TYPE_ADMIN_MESSAGE : Constants.MESSAGE_TYPE_USER_MESSAGE;
    }
}
