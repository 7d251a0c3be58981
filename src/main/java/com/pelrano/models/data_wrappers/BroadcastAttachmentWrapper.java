package com.pelrano.models.data_wrappers;

import com.google.gson.annotations.SerializedName;
import com.pelrano.app.Constants;

/**
 * The media of an inbox message: its URL and type (1 image, 2 video, 3 web page).
 */
public class BroadcastAttachmentWrapper {
    @SerializedName("url")
    private String url;
    /**
     * A missing key gives 0, which is treated as a web page.
     */
    @SerializedName("mime_type")
    private int mimeType;

    public String getUrl() {
        return url;
    }

    public boolean isImage() {
        return mimeType == Constants.ST_INBOX_ATTACHMENT_TYPE_IMAGE;
    }

    public boolean isVideo() {
        return mimeType == Constants.ST_INBOX_ATTACHMENT_TYPE_VIDEO;
    }

    /**
     * The type name MediaViewerActivity switches on.
     */
    public String getMimeTypeString() {
        if (isImage()) {
            return Constants.IMAGE_MIME_TYPE;
        }
        // Any type other than image or video, unknown ones included, is shown as a web page.
        return isVideo() ? Constants.VIDEO_MIME_TYPE : Constants.WEB_PAGE_TYPE;
    }
}
