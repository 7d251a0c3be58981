/*
 * Represents a broadcast message from the backend. It is stored in Realm keyed by message id and
 * is also Serializable for Java serialization. Gson maps the JSON keys. The body is marked
 * @Ignore, so it exists only on objects built from JSON or the constructor and is not kept in the
 * store. The status id decides isRead, the mime type decides both attachment checks, and DateUtils
 * formats the stored date.
 */
package com.pelrano.models;

import com.google.gson.annotations.SerializedName;
import com.pelrano.app.Constants;
import com.pelrano.utils.DateUtils;

import io.realm.RealmModel;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.io.Serializable;

/**
 * model class for storing message broadcast received from the backend
 */
@RealmClass
public class BroadcastMessage implements Serializable, RealmModel {

    @SerializedName("message_id")
    @PrimaryKey
    private String id;
    @SerializedName("subject")
    private String title;
    @SerializedName("body")
    @Ignore
    private String message;
    @SerializedName("created_date")
    private long date;
    private boolean isSelected;
    @SerializedName("message_status_id")
    private int statusId;
    @SerializedName("mime_type")
    private int mimeType;

    public BroadcastMessage() {
        // Zero means no attachment; see isMediaAttached.
        mimeType = 0;
    }

    public BroadcastMessage(String id, String title, String message, long date, int statusId) {
        mimeType = 0;
        this.id = id;
        this.title = title;
        this.message = message;
        this.date = date;
        this.isSelected = false;
        this.statusId = statusId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDateFormatted() {
        return DateUtils.getDateFormatted(date);
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public int getMimeType() {
        return mimeType;
    }

    public void setMimeType(int mimeType) {
        this.mimeType = mimeType;
    }

    // status id 2 marks a read message
    public boolean isRead() {
        return statusId == Constants.INBOX_MSG_STATUS_READ;
    }

    /**
     * Any positive mime type counts as an attachment, whatever its kind. The default 0, or a
     * negative value, means no attachment.
     */
    public boolean isMediaAttached() {
        return mimeType > 0;
    }

    // mime type 1 marks an image attachment
    public boolean isImageAttached() {
        return mimeType == Constants.ST_INBOX_ATTACHMENT_TYPE_IMAGE;
    }
}
