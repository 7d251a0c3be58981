/*
 * Shows a remote page, such as a privacy policy, whose URL comes from the intent, loaded into a
 * WebView with the device language in the request header. Optional user data supplies a branding
 * logo for the toolbar. The page-load callbacks of the scroll interface show the progress view
 * while a page is loading and hide it when loading finishes.
 */
package com.pelrano.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.pelrano.R;
import com.pelrano.models.Branding;
import com.pelrano.models.data_wrappers.UserData;
import com.pelrano.utils.Imager;
import com.pelrano.views.StopitToolbar;
import com.pelrano.views.StopitToolbarForTerms;
import com.pelrano.views.StopitWebView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PrivacyPolicyActivity extends StopitActivity implements StopitWebView.OnScrollChangedCallback {

    private String url;

    private StopitToolbar toolbar;
    private StopitWebView mWebView;
    private View loadingProgressView;

    private UserData userData;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // userData is stored as the string form from UserData, and the restore step rebuilds it
        // from that string.
        outState.putString("privacyPolicyUrl", url);
        outState.putString("userData", UserData.getUserDataExtrasString(userData));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        url = savedInstanceState.getString("privacyPolicyUrl");
        userData = UserData.getUserDataFromExtras(savedInstanceState.getString("userData"));
    }

    @Override
    protected boolean isIntentTransactionSuccessful(Intent intent) {
        // The URL extra is required and must be non-empty; userData is optional and only affects
        // the logo.
        if (intent != null && intent.hasExtra("privacyPolicyUrl")) {
            if (intent.hasExtra("userData"))
                this.userData = UserData.getUserDataFromExtras(intent.getStringExtra("userData"));

            url = intent.getStringExtra("privacyPolicyUrl");
            return !TextUtils.isEmpty(url);
        }
        return false;
    }

    @Override
    int getContentView() {
        return R.layout.activity_privacy_policy;
    }

    @Override
    void initUI() {
        toolbar = initToolbar();

        if (userData != null) {
            Branding branding = userData.getBranding();
            // The cast assumes this layout's toolbar is a StopitToolbarForTerms; any other toolbar
            // type would throw ClassCastException here.
            if (branding != null && !TextUtils.isEmpty(branding.getLogoUrl())) {
                StopitToolbarForTerms toolbarForTerms = (StopitToolbarForTerms) toolbar;
                Imager.loadSmallLogoImageFromUrl(this, branding.getLogoUrl(), toolbarForTerms.getLogoView());
            }
        }

        mWebView = (StopitWebView) findViewById(R.id.privacy_policy_web_view);
        loadingProgressView = findViewById(R.id.privacy_policy_progress_layout);
    }

    @Override
    void setUI(Bundle savedInstanceState) {

        toolbar.setBackButton(this);

        mWebView.setOnScrollChangedCallback(this);
        // Passing true also clears disk cache files, so the page is fetched fresh rather than
        // served from the WebView cache.
        mWebView.clearCache(true);
        loadUrl();
    }

    private void loadUrl() {
        // Without a connection nothing is loaded and the progress view stays as it is.
        if (checkInternetConnectionAndInform()) {
            Map<String, String> map = new HashMap<>();
            // Sends only the language code, for example "en" for an English locale, without the
            // country part.
            map.put("Accept-Language", Locale.getDefault().getLanguage());
            mWebView.loadUrl(url, map);
        }
    }

    @Override
    public void onLoadPageStarted() {
        // Shown from page start until onLoadPageFinished hides it.
        loadingProgressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadPageFinished() {
        loadingProgressView.setVisibility(View.GONE);
    }

    @Override
    public void onScrollEndReached() {

    }

    @Override
    String getScreenName() {
        return "Privacy_Policy";
    }
}
