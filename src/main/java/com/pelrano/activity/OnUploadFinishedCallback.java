/*
 * Callbacks that track one upload from its start, through byte progress per file name, to either
 * an attachment with its remote and local URLs or a failure.
 */
package com.pelrano.activity;

import com.pelrano.models.IncidentAttachment;

public interface OnUploadFinishedCallback {

    void onUploadStarted(String fileName);

    void onProgressChanged(String fileName, long bytesUploaded, long totalBytes);

    void onUploadFinished(IncidentAttachment attachment, String remoteUrl, String localUrl);

    void onUploadFailed();
}
