/*
 * Shows a web page whose URL comes from the launching intent, with a progress view visible while
 * the page loads. The page cache is cleared first, and the page is loaded only after the internet
 * connection check passes, with an Accept-Language header set from the device locale.
 */
package com.pelrano.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.pelrano.R;
import com.pelrano.views.StopitToolbar;
import com.pelrano.views.StopitWebView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ResourceDetailsActivity extends StopitActivity implements StopitWebView.OnScrollChangedCallback {

    private View loadingProgressView;
    private StopitWebView mWebView;

    private String url;
    private StopitToolbar toolbar;


    @Override
    protected boolean isIntentTransactionSuccessful(Intent intent) {
        // A missing or empty URL rejects the intent, so loadUrl never runs with an empty address.
        if (intent == null || !intent.hasExtra("resourceUrl")) return false;
        url = intent.getStringExtra("resourceUrl");
        return !TextUtils.isEmpty(url);
    }


    @Override
    void initUI() {
        toolbar = initToolbar();
        // The back button is hidden here and set up again in setUI.
        toolbar.hideBackButton();
        initOrgSelectorView();
        mWebView = (StopitWebView) findViewById(R.id.res_details_web_view);
        loadingProgressView = findViewById(R.id.res_details_progress_layout);
    }


    @Override
    void setUI(Bundle savedInstanceState) {
        toolbar.setBackButton(this);
        orgSelector.setTitleActive(this);
        mWebView.setOnScrollChangedCallback(this);
        // Clearing the cache before loading fetches the page again rather than showing a stored
        // copy.
        mWebView.clearCache(true);
        loadUrl();
    }


    private void loadUrl() {
        if (checkInternetConnectionAndInform()) {
            Map<String, String> customHeaders = new HashMap<>();
            // Sends only the language code of the default locale, for example "en" for en_US.
            customHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
            mWebView.loadUrl(url, customHeaders);
        }
    }


    @Override
    public void onScrollEndReached() {
    }


    @Override
    public void onLoadPageStarted() {
        // The callbacks from the web view show the progress view at page start and hide it when
        // the page finishes.
        loadingProgressView.setVisibility(View.VISIBLE);
    }


    @Override
    public void onLoadPageFinished() {
        loadingProgressView.setVisibility(View.GONE);
    }


    @Override
    int getContentView() {
        return R.layout.activity_resource_details;
    }


    @Override
    String getScreenName() {
        return "Resource_Detail";
    }
}
