/*
 * Shows one attachment full-screen as an image, a video or a web page, chosen by a type string.
 * The type and URL arrive as intent extras checked by isIntentTransactionSuccessful, are kept
 * across recreation through the instance-state bundle, and setUI picks one loader, which makes
 * only its view visible. The web view's pause, resume and destroy calls run only when it is the
 * visible view, that is in web page mode.
 */
package com.pelrano.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pelrano.R;
import com.pelrano.utils.Imager;
import com.pelrano.views.StopitToolbar;

public class MediaViewerActivity extends StopitActivity {

    private static final String EXTRA_ATTACHMENT_TYPE = "attachmentType";
    private static final String EXTRA_ATTACHMENT_URL = "attachmentURL";

    /**
     * Bundle keys differ from the intent extra keys; the two sets are never mixed.
     */
    private static final String BUNDLE_ATTACHMENT_TYPE = "mediaMimeType";
    private static final String BUNDLE_ATTACHMENT_URL = "mediaURL";

    private String mimeType, url;
    private ImageView mImageView;
    private VideoView mVideoView;
    private WebView mWebView;
    private StopitToolbar toolbar;
    private LinearLayout videoContainer;

    @Override
    int getContentView() {
        return R.layout.activity_photo_viewer;
    }

    @Override
    String getScreenName() {
        return "Media_Viewer";
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(BUNDLE_ATTACHMENT_TYPE, mimeType);
        outState.putString(BUNDLE_ATTACHMENT_URL, url);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mimeType = savedInstanceState.getString(BUNDLE_ATTACHMENT_TYPE);
        url = savedInstanceState.getString(BUNDLE_ATTACHMENT_URL);
    }

    /**
     * Accepts the launch only when both extras are present and non-empty; the values are stored in
     * the fields used by setUI.
     */
    @Override
    protected boolean isIntentTransactionSuccessful(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_ATTACHMENT_TYPE) && intent.hasExtra(EXTRA_ATTACHMENT_URL)) {
            mimeType = intent.getStringExtra(EXTRA_ATTACHMENT_TYPE);
            url = intent.getStringExtra(EXTRA_ATTACHMENT_URL);
            return !TextUtils.isEmpty(mimeType) && !TextUtils.isEmpty(url);
        }
        return false;
    }

    @Override
    void initUI() {
        toolbar = initToolbar();
        mImageView = (ImageView) findViewById(R.id.image_viewer);
        mVideoView = (VideoView) findViewById(R.id.video_viewer);
        mWebView = (WebView) findViewById(R.id.web_viewer);
        videoContainer = (LinearLayout) findViewById(R.id.video_container);
    }

    @Override
    void setUI(Bundle savedInstanceState) {
        toolbar.setBackButton(this);
        // Only the exact strings "video" and "webPage" are special; any other type is shown as an
        // image.
        switch (mimeType) {
            case "video":
                loadVideo();
                break;
            case "webPage":
                loadWebUrl();
                break;
            default:
                loadImage();
                break;
        }
    }

    /**
     * The URL is handed to Imager as a file location.
     */
    private void loadImage() {
        mImageView.setVisibility(View.VISIBLE);
        Imager.loadImageFromFile(this, url, mImageView);
    }

    /**
     * The media controller is anchored to the video view so its playback controls appear over it;
     * playback starts at once.
     */
    private void loadVideo() {
        videoContainer.setVisibility(View.VISIBLE);
        Uri videoUri = Uri.parse(url);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);
        mVideoView.setVideoURI(videoUri);
        mVideoView.requestFocus();
        mVideoView.start();
    }

    private void loadWebUrl() {
        final View progressBar = findViewById(R.id.web_progress_view);
        mWebView.setVisibility(View.VISIBLE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Returning true after loading the URL keeps every followed link inside this web view. The
        // progress view is shown when a page starts and hidden when it finishes or fails.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                progressBar.setVisibility(View.GONE);
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A load error shows a dialog that closes the viewer, so a broken page is never
                // left on screen.
                showAlertDialog("", MediaViewerActivity.this.getString(R.string.unknown_err_msg), false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        MediaViewerActivity.this.finish();
                    }
                });
            }
        });
        mWebView.loadUrl(url);
    }

    /**
     * Pausing the web view and its timers happens before super.onPause, and only in web page mode.
     */
    @Override
    public void onPause() {
        if (mWebView != null) {
            if (mWebView.getVisibility() == View.VISIBLE) {
                mWebView.onPause();
                mWebView.pauseTimers();
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            if (mWebView.getVisibility() == View.VISIBLE) {
                mWebView.resumeTimers();
                mWebView.onResume();
            }
        }
    }

    /**
     * The web view is destroyed only when visible and the field is cleared afterwards, so later
     * null checks skip it.
     */
    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            if (mWebView.getVisibility() == View.VISIBLE) {
                mWebView.destroy();
                mWebView = null;
            }
        }
        super.onDestroy();
    }

}
