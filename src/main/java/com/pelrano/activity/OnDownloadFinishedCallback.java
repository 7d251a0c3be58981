/*
 * Callback with a single signal that a download has finished; it carries no result data.
 */
package com.pelrano.activity;

public interface OnDownloadFinishedCallback {

    void onDownloadFinished();
}
