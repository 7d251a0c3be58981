/*
 * Asks for a secure code before opening the messenger for one incident. The save button is enabled
 * only while the trimmed input passes SecureCodeHelper's format check. A tap then checks the input
 * against the current stored code. A match opens MessengerActivity for the incident id and closes
 * this screen, while a mismatch shows an error and stays open.
 */
package com.pelrano.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;

import com.andexert.library.RippleView;
import com.pelrano.R;
import com.pelrano.utils.SecureCodeHelper;
import com.pelrano.views.StopitEditText;
import com.pelrano.views.StopitTextView;
import com.pelrano.views.StopitToolbar;

public class SecureCodeCheckActivity extends StopitActivity implements RippleView.OnRippleCompleteListener {

    private long incidentId;

    private StopitEditText secureCodeEdt;
    private StopitTextView secureSaveBtn;
    private RippleView saveCodeRipple;
    private StopitToolbar toolbar;


    @Override
    protected boolean isIntentTransactionSuccessful(Intent intent) {
        // A missing id, or an id of 0, rejects the screen, so the messenger is never opened
        // without an incident.
        if (intent == null || !intent.hasExtra("incidentId")) return false;

        long _incidentId = intent.getLongExtra("incidentId", 0);
        if (_incidentId == 0) return false;
        incidentId = _incidentId;

        return true;
    }


    /**
     * The incident id is saved and restored so that it survives activity recreation, for example
     * on rotation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("incidentId", incidentId);
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        incidentId = savedInstanceState.getLong("incidentId", 0L);
    }


    @Override
    void initUI() {
        toolbar = initToolbar();
        initOrgSelectorView();
        secureCodeEdt = (StopitEditText) findViewById(R.id.notifications_secure_current_code_edt);
        secureSaveBtn = (StopitTextView) findViewById(R.id.notifications_secure_code_save_btn);
        saveCodeRipple = (RippleView) findViewById(R.id.notifications_secure_code_save_ripple);
    }


    @Override
    void setUI(Bundle savedInstanceState) {
        orgSelector.setTitleActive(this);
        toolbar.setBackButton(this);
        secureCodeEdt.addTextChangedListener(secureCodeWatcher);
        // The listener is attached here, and from then on manageSecureViewBtn adds or removes it
        // as the text changes.
        saveCodeRipple.setOnRippleCompleteListener(this);
    }


    /**
     * Runs after every edit. An input that fails the format check disables both views and removes
     * the ripple listener, so a tap cannot reach onComplete.
     */
    private void manageSecureViewBtn() {
        String secureCode = String.valueOf(secureCodeEdt.getText()).trim();
        boolean isCodeValid = SecureCodeHelper.isCodeValid(secureCode);

        secureSaveBtn.setEnabled(isCodeValid);
        saveCodeRipple.setEnabled(isCodeValid);
        saveCodeRipple.setOnRippleCompleteListener(isCodeValid ? this : null);
    }


    private boolean validateSecureCodeAndInform() {
        String secureCode = String.valueOf(secureCodeEdt.getText()).trim();

        // This second check differs from the format check: it compares the input with the current
        // stored code and shows current_code_err when they don't match.
        if (!SecureCodeHelper.isCurrentCodeValid(getBaseContext(), secureCode)) {
            showAlertDialog(R.string.current_code_err);
            return false;
        }
        return true;
    }


    @Override
    public void onComplete(RippleView rippleView) {
        if (rippleView == saveCodeRipple) {

            if (!validateSecureCodeAndInform()) return;

            hideKeyboard(secureCodeEdt);

            Intent intent = new Intent(SecureCodeCheckActivity.this, MessengerActivity.class);
            intent.putExtra("incidentId", incidentId);
            // With CLEAR_TOP, a MessengerActivity already in the task has the activities above it
            // cleared. Together with finish(), this keeps the code screen out of the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }


    private TextWatcher secureCodeWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            manageSecureViewBtn();
        }
    };


    @Override
    int getContentView() {
        return R.layout.activity_secure_code_check;
    }


    @Override
    String getScreenName() {
        return "Push_Secure_Code_Check";
    }
}
