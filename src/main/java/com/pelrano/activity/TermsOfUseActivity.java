/*
 * Resolves the user data for the organization being joined, puts its terms URL into the intent for
 * the privacy policy parent, and adds the organization name, address and Accept and Decline
 * buttons. initUI and the Accept button read userData, so both depend on
 * isIntentTransactionSuccessful having set it first.
 */
package com.pelrano.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelrano.R;
import com.pelrano.app.Constants;
import com.pelrano.db.DBHelper;
import com.pelrano.models.Organization;
import com.pelrano.models.data_wrappers.UserData;

import java.util.ArrayList;

/**
 * The organization's terms of use, which the user accepts to join it: the privacy policy screen
 * showing the terms URL, with Accept and Decline. Started after a login with its user data, or
 * without extras for the stored organization whose terms are not accepted yet.
 */
public class TermsOfUseActivity extends PrivacyPolicyActivity {

    /**
     * Non-null with an organization and configuration whenever isIntentTransactionSuccessful
     * returned true.
     */
    private UserData userData;

    @Override
    protected boolean isIntentTransactionSuccessful(Intent intent) {
        if (intent == null) {
            return false;
        }
        // User data passed in by the login wins; without that extra it is rebuilt from the
        // database rows of the current organization.
        userData = intent.hasExtra("userData")
                ? UserData.getUserDataFromExtras(intent.getStringExtra("userData")) : getStoredUserData();
        // The organization name and the terms URL are read later, so a missing part fails the
        // transaction.
        if (userData == null || userData.getOrganization() == null || userData.getConfiguration() == null) {
            return false;
        }
        // Written back as an extras string, so the intent holds the user data whichever source it
        // came from.
        intent.putExtra("userData", UserData.getUserDataExtrasString(userData));
        intent.putExtra("privacyPolicyUrl", userData.getConfiguration().getTermsOfUseUrl());
        // The parent's check decides the final result, now with the terms URL under the key the
        // parent reads.
        return super.isIntentTransactionSuccessful(intent);
    }

    /**
     * Returns null without a stored user or a row for the current organization id; a null
     * configuration is passed through and rejected by the caller.
     */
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
        // Parent setup runs first, then the terms views are filled.
        super.initUI();
        ((TextView) findViewById(R.id.terms_org_name)).setText(userData.getOrganization().getName());
        // The address comes only from the launching intent; when it is absent or empty, the
        // address line is hidden.
        String orgAddress = getIntent().getStringExtra("orgAddress");
        TextView addressView = (TextView) findViewById(R.id.terms_org_address);
        addressView.setText(orgAddress);
        addressView.setVisibility(TextUtils.isEmpty(orgAddress) ? View.GONE : View.VISIBLE);

        findViewById(R.id.terms_accept_btn).setOnClickListener(this);
        findViewById(R.id.terms_decline_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.terms_accept_btn:
                // Hands over the same user data resolved in isIntentTransactionSuccessful.
                acceptTermsOfUse(userData);
                break;
            case R.id.terms_decline_btn:
                // Nothing of this organization is kept: the user starts over
                showStartActivity(true);
                // Runs after the start screen is shown, so Back does not lead to the declined
                // terms.
                finish();
                break;
        }
    }

    @Override
    String getScreenName() {
        return Constants.FBA_SCREEN_TERMS_OF_USE;
    }
}
