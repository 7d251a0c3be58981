package com.pelrano.activity;

import android.content.Intent;

import com.pelrano.app.Constants;
import com.pelrano.db.DBHelper;
import com.pelrano.models.Configuration;

/**
 * The current organization's terms of use on their own, read only: the privacy policy screen
 * showing the terms URL of the stored configuration.
 */
public class TermsOfUseDetailsActivity extends PrivacyPolicyActivity {

    @Override
    protected boolean isIntentTransactionSuccessful(Intent intent) {
        // Without a stored configuration no URL is put in, and the parent's check decides what
        // happens.
        Configuration configuration = DBHelper.getCurrentConfiguration();
        if (configuration != null) {
            intent.putExtra("privacyPolicyUrl", configuration.getTermsOfUseUrl());
        }
        return super.isIntentTransactionSuccessful(intent);
    }

    @Override
    String getScreenName() {
        return Constants.FBA_SCREEN_TERMS_OF_USE_DETAILS;
    }
}
