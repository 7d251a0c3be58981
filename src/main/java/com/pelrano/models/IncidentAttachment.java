/*
 * Describes one file attached to an incident: its upload path, MIME type, numeric media status and
 * sensitive flag, with the Gson key names declared. The constructor that takes a File works out
 * the MIME type at creation time and starts the upload status at 0. The no-argument constructor
 * leaves every field at its default.
 */
package com.pelrano.models;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.gson.annotations.SerializedName;

import java.io.File;

public class IncidentAttachment {

    @SerializedName("attachment_upload_path")
    private String uploadPath;
    @SerializedName("attachment_type")
    private String type;
    @SerializedName("media_status")
    private int uploadStatus;
    @SerializedName("is_sensitive")
    private boolean isSensitive;
    private File file;

    public IncidentAttachment() {

    }

    /**
     * The type is derived from the file once, here; calling setFile later does not update it.
     */
    public IncidentAttachment(Context context, File file, String uploadPath, boolean isSensitive) {
        this.file = file;
        type = getMimeType(context, file);
        this.uploadPath = uploadPath;
        uploadStatus = 0;
        this.isSensitive = isSensitive;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUploadPath() {
        return uploadPath;
    }

    public void setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
    }

    public boolean isSensitive() {
        return isSensitive;
    }

    public void setSensitive(boolean sensitive) {
        isSensitive = sensitive;
    }

    /**
     * This returns null for a null file. If the URI scheme is content, it asks the ContentResolver
     * first. Otherwise, or when that gives nothing, it looks the MIME type up by lower-cased
     * extension, so "photo.JPG" becomes "jpg" and then "image/jpeg". The result can be null when
     * the extension is unknown.
     */
    private String getMimeType(Context context, File file) {
        String mimeType = null;
        if (file == null) return null;

        Uri uri = Uri.fromFile(file);
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        }

        if (!TextUtils.isEmpty(mimeType)) {
            Log.d("IncidentAttachment", "IncidentAttachment mimeType " + mimeType);
            return mimeType;
        }

        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        Log.d("IncidentAttachment", "IncidentAttachment mimeType " + mimeType);
        return mimeType;
    }
}
