/*
 * Shows whether a secure code is set and offers the matching actions: set when there is no code,
 * reset and remove when there is one. The chosen action is passed to SecureCodeManagerActivity as
 * the "secureCodeAction" extra, with this screen waiting for its result. A RESULT_OK reply
 * broadcasts a SecureCodeEvent on the default EventBus and closes this screen.
 */
package com.pelrano.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.andexert.library.RippleView;
import com.pelrano.R;
import com.pelrano.app.Constants;
import com.pelrano.event.SecureCodeEvent;
import com.pelrano.utils.SecureCodeHelper;
import com.pelrano.views.StopitTextView;
import com.pelrano.views.StopitToolbar;

import org.greenrobot.eventbus.EventBus;

public class SecureCodeSettingsActivity extends StopitActivity implements RippleView.OnRippleCompleteListener {

    /**
     * Read from SecureCodeHelper in initData and kept across recreation, so setUI shows the same
     * buttons afterwards.
     */
    private boolean isSecureCode;

    private StopitTextView descriptionTxt;
    private StopitTextView codeStatusTxt;
    private RippleView setCodeRipple;
    private RippleView resetCodeRipple;
    private RippleView removeCodeRipple;

    private StopitToolbar toolbar;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isSecureCode", isSecureCode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isSecureCode = savedInstanceState.getBoolean("isSecureCode");
    }

    @Override
    void initUI() {
        toolbar = initToolbar();
        initOrgSelectorView();

        descriptionTxt = (StopitTextView) findViewById(R.id.secure_code_menu_description_txt);
        codeStatusTxt = (StopitTextView) findViewById(R.id.secure_code_menu_status_txt);
        setCodeRipple = (RippleView) findViewById(R.id.secure_code_menu_set_ripple);
        resetCodeRipple = (RippleView) findViewById(R.id.secure_code_menu_reset_ripple);
        removeCodeRipple = (RippleView) findViewById(R.id.secure_code_menu_remove_ripple);
    }

    @Override
    void initData() {
        isSecureCode = SecureCodeHelper.isCodeEnabled(this);
    }

    @Override
    void setUI(Bundle savedInstanceState) {
        orgSelector.setTitleActive(this);
        toolbar.setBackButton(this);

        // Only the visible ripples get this activity as their listener, so onComplete can only be
        // called by a button valid for the current state.
        if (isSecureCode) {
            codeStatusTxt.setText(R.string.secure_code_descr);
            setCodeRipple.setVisibility(View.GONE);
            resetCodeRipple.setOnRippleCompleteListener(this);
            removeCodeRipple.setOnRippleCompleteListener(this);
        } else {
            codeStatusTxt.setText(R.string.no_secure_code_descr);
            setCodeRipple.setOnRippleCompleteListener(this);
            resetCodeRipple.setVisibility(View.GONE);
            removeCodeRipple.setVisibility(View.GONE);
        }
    }

    @Override
    String getScreenName() {
        return "Secure_Code_Settings";
    }

    @Override
    int getContentView() {
        return R.layout.activity_secure_code_settings;
    }

    @Override
    public void onComplete(RippleView rippleView) {
        // The ripple that fired picks the mode. Reset and remove map to their constants, and
        // anything else, which here can only be setCodeRipple, maps to set. For example, tapping
        // removeCodeRipple sends ST_ACTION_SECURE_CODE_REMOVE.
        Intent intent = new Intent(SecureCodeSettingsActivity.this, SecureCodeManagerActivity.class);
        // 1 - reset, 2 - remove, 0 - set
        int codeAction = rippleView == resetCodeRipple ? Constants.ST_ACTION_SECURE_CODE_RESET :
                rippleView == removeCodeRipple ? Constants.ST_ACTION_SECURE_CODE_REMOVE :
                        Constants.ST_ACTION_SECURE_CODE_SET;
        intent.putExtra("secureCodeAction", codeAction);
        startActivityForResult(intent, Constants.SECURE_MANAGER_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Backing out of the manager gives no RESULT_OK, so this screen stays open unchanged. Only
        // a successful change posts the event with an empty Bundle and finishes, leaving the
        // caller to refresh from the event.
        if (requestCode == Constants.SECURE_MANAGER_REQUEST_CODE &&
                resultCode == Activity.RESULT_OK) {
            EventBus.getDefault().post(new SecureCodeEvent(new Bundle()));
            finish();
        }
    }
}
