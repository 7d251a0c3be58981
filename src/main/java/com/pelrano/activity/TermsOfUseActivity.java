package com.pelrano.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelrano.R;
import com.pelrano.app.Constants;
import com.pelrano.db.DBHelper;
import com.pelrano.models.Branding;
import com.pelrano.models.Configuration;
import com.pelrano.models.Organization;
import com.pelrano.models.data_wrappers.UserData;
import com.pelrano.utils.Imager;
import com.pelrano.utils.LocaleHelper;
import com.pelrano.views.StopitToolbarForTerms;
import com.pelrano.views.StopitWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The organization's terms of use, which the user accepts to join it. Started after a login with
 * its user data, or without extras for the stored organization whose terms are not accepted yet.
 */
public class TermsOfUseActivity extends StopitActivity implements StopitWebView.OnScrollChangedCallback {

    private UserData userData;
    private String orgAddress;

    private StopitToolbarForTerms toolbar;
    private StopitWebView mWebView;
    private View loadingProgressView;

    @Override
    protected boolean isIntentTransactionSuccessful(Intent intent) {
        if (intent != null && intent.hasExtra("userData")) {
            userData = UserData.getUserDataFromExtras(intent.getStringExtra("userData"));
            orgAddress = intent.getStringExtra("orgAddress");
        } else {
            userData = getStoredUserData();
        }
        return userData != null && userData.getOrganization() != null;
    }

    private UserData getStoredUserData() {
        Organization organization = DBHelper.getOrganizationCopyById(DBHelper.getCurrentOrganizationId());
        if (DBHelper.getUser() == null || organization == null) {
            return null;
        }
        return new UserData(DBHelper.getUser(), organization, DBHelper.getCurrentConfiguration(),
                DBHelper.getMessenger(), new ArrayList<>(DBHelper.getHelpContactsList()), DBHelper.getCTLInfo(),
                DBHelper.getBranding());
    }

    @Override
    int getContentView() {
        return R.layout.activity_terms_of_use;
    }

    @Override
    void initUI() {
        toolbar = (StopitToolbarForTerms) initToolbar();
        mWebView = (StopitWebView) findViewById(R.id.terms_web_view);
        loadingProgressView = findViewById(R.id.terms_progress_layout);

        ((TextView) findViewById(R.id.terms_org_name)).setText(userData.getOrganization().getName());
        TextView addressView = (TextView) findViewById(R.id.terms_org_address);
        addressView.setText(orgAddress);
        addressView.setVisibility(TextUtils.isEmpty(orgAddress) ? View.GONE : View.VISIBLE);

        findViewById(R.id.terms_accept_btn).setOnClickListener(this);
        findViewById(R.id.terms_decline_btn).setOnClickListener(this);
    }

    @Override
    void setUI(Bundle savedInstanceState) {
        toolbar.hideBackButton();
        Branding branding = userData.getBranding();
        if (branding != null && !TextUtils.isEmpty(branding.getLogoUrl())) {
            Imager.loadSmallLogoImageFromUrl(this, branding.getLogoUrl(), toolbar.getLogoView());
        }

        mWebView.setOnScrollChangedCallback(this);
        Configuration configuration = userData.getConfiguration();
        if (configuration != null && !TextUtils.isEmpty(configuration.getTermsOfUseUrl())
                && checkInternetConnectionAndInform()) {
            Map<String, String> map = new HashMap<>();
            map.put("Accept-Language", LocaleHelper.getSavedLanguage(this));
            mWebView.loadUrl(configuration.getTermsOfUseUrl(), map);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.terms_accept_btn:
                acceptTermsOfUse(userData);
                break;
            case R.id.terms_decline_btn:
                // Nothing of this organization is kept: the user starts over
                showStartActivity(true);
                finish();
                break;
        }
    }

    @Override
    public void onLoadPageStarted() {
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
        return Constants.FBA_SCREEN_TERMS_OF_USE;
    }
}
