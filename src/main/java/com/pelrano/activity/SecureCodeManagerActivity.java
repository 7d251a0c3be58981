/*
 * Drives a single screen that sets, resets or removes the app's secure code, with the mode taken
 * from the launching intent. initUI binds the views, then setUI calls manageTextFields to show
 * only the fields that mode needs and starts with the save action disabled. Each text change runs
 * afterTextChanged, which checks every visible field through SecureCodeHelper and turns the save
 * control on or off. Pressing save runs onComplete: validateCodesAndInform checks the input
 * against the stored code, then the code is saved or removed. A success dialog returns RESULT_OK
 * and closes the screen.
 */
package com.pelrano.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.andexert.library.RippleView;
import com.pelrano.R;
import com.pelrano.app.Constants;
import com.pelrano.utils.SecureCodeHelper;
import com.pelrano.views.StopitEditText;
import com.pelrano.views.StopitTextView;
import com.pelrano.views.StopitToolbar;

public class SecureCodeManagerActivity extends StopitActivity implements RippleView.OnRippleCompleteListener {

    // 0 - set a new code, 1 - reset the current code, 2 - remove the current code
    private int codeAction;

    private StopitEditText currentCodeEdt;
    private StopitEditText newCodeEdt;
    private StopitEditText confirmCodeEdt;
    private RippleView saveCodeRipple;

    private StopitToolbar toolbar;
    private StopitTextView inviteTxt;
    private StopitTextView saveBtn;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("secureCodeAction", codeAction);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restoring the mode keeps afterTextChanged, onComplete and validateCodesAndInform on the
        // same branch after the activity is recreated.
        codeAction = savedInstanceState.getInt("secureCodeAction");
    }

    @Override
    protected boolean isIntentTransactionSuccessful(Intent intent) {
        // Only an intent that carries the "secureCodeAction" extra is accepted, and only that case
        // stores a mode.
        if (intent != null && intent.hasExtra("secureCodeAction")) {
            codeAction = intent.getIntExtra("secureCodeAction", Constants.ST_ACTION_SECURE_CODE_SET);
            return true;
        }
        return false;
    }

    @Override
    void initUI() {
        toolbar = initToolbar();
        initOrgSelectorView();

        inviteTxt = (StopitTextView) findViewById(R.id.secure_code_manager_invite_txt);
        currentCodeEdt = (StopitEditText) findViewById(R.id.secure_code_manager_current_code_edt);
        newCodeEdt = (StopitEditText) findViewById(R.id.secure_code_manager_new_code_edt);
        confirmCodeEdt = (StopitEditText) findViewById(R.id.secure_code_manager_confirm_code_edt);
        saveCodeRipple = (RippleView) findViewById(R.id.secure_code_manager_save_ripple);
        saveBtn = (StopitTextView) findViewById(R.id.secure_code_manager_save_btn);
    }

    @Override
    void setUI(Bundle savedInstanceState) {
        orgSelector.setTitleActive(this);
        toolbar.setBackButton(this);
        // manageSaveBtn(false) below removes this listener again. The save action therefore starts
        // inert and is reattached only once afterTextChanged sees valid input.
        saveCodeRipple.setOnRippleCompleteListener(this);

        manageTextFields();
        manageSaveBtn(false);
    }

    @Override
    String getScreenName() {
        return "Secure_Code_Manager";
    }

    @Override
    int getContentView() {
        return R.layout.activity_secure_code_manager;
    }

    /**
     * Sets up the fields for the current mode. In each mode the last visible field gets Done and
     * the earlier ones get Next. Only visible fields get this activity as their text watcher, so
     * hidden fields never trigger a re-check.
     */
    private void manageTextFields() {
        switch (codeAction) {
            case Constants.ST_ACTION_SECURE_CODE_RESET:
                inviteTxt.setText(R.string.secure_code_option_reset);
                currentCodeEdt.setHint(R.string.current_secure_code_hint);
                currentCodeEdt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                currentCodeEdt.addTextChangedListener(this);
                newCodeEdt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                newCodeEdt.setHint(R.string.new_4_digit_code_hint);
                newCodeEdt.addTextChangedListener(this);
                confirmCodeEdt.setImeOptions(EditorInfo.IME_ACTION_DONE);
                confirmCodeEdt.addTextChangedListener(this);
                saveBtn.setText(R.string.secure_code_btn_label_reset);
                break;
            case Constants.ST_ACTION_SECURE_CODE_REMOVE:
                inviteTxt.setText(R.string.secure_code_option_remove);
                currentCodeEdt.setHint(R.string.remove_secure_code_hint);
                currentCodeEdt.setImeOptions(EditorInfo.IME_ACTION_DONE);
                currentCodeEdt.addTextChangedListener(this);
                // The hidden fields stay empty. onComplete still reads them, but the remove
                // branches never look at them.
                newCodeEdt.setVisibility(View.GONE);
                confirmCodeEdt.setVisibility(View.GONE);
                saveBtn.setText(R.string.secure_code_btn_label_remove);
                break;
            default:
                inviteTxt.setText(R.string.secure_code_set_title);
                // In set mode there is no stored code to verify, so the current-code field is
                // hidden and only the new and confirmation fields are watched.
                currentCodeEdt.setVisibility(View.GONE);
                newCodeEdt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                newCodeEdt.addTextChangedListener(this);
                confirmCodeEdt.setImeOptions(EditorInfo.IME_ACTION_DONE);
                confirmCodeEdt.addTextChangedListener(this);
                saveBtn.setText(R.string.secure_code_btn_label_set);
        }
    }

    /**
     * Runs after an edit in any watched field, but re-reads all three fields and not just the
     * changed Editable, so the result always reflects the whole form. Reset needs all three codes
     * to pass isCodeValid, remove needs only the current code, and set needs the new and
     * confirmation codes. For example, in remove mode with a valid current code the save control
     * is enabled, whatever the hidden fields hold.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String currentCode = null;
        String newCode = null;
        String confirmCode = null;
        // Any field whose text is null is passed on as null, and isCodeValid decides how null is
        // treated.
        if (currentCodeEdt.getText() != null) {
            currentCode = currentCodeEdt.getText().toString().trim();
        }
        if (newCodeEdt.getText() != null) {
            newCode = newCodeEdt.getText().toString().trim();
        }
        if (confirmCodeEdt.getText() != null) {
            confirmCode = confirmCodeEdt.getText().toString().trim();
        }
        boolean codeActionButtonsEnabled = false;
        switch (codeAction) {
            case Constants.ST_ACTION_SECURE_CODE_RESET:
                if (SecureCodeHelper.isCodeValid(currentCode) && SecureCodeHelper.isCodeValid(newCode) &&
                        SecureCodeHelper.isCodeValid(confirmCode)) {
                    codeActionButtonsEnabled = true;
                }
                break;
            case Constants.ST_ACTION_SECURE_CODE_REMOVE:
                codeActionButtonsEnabled = SecureCodeHelper.isCodeValid(currentCode);
                break;
            default:
                if (SecureCodeHelper.isCodeValid(newCode) && SecureCodeHelper.isCodeValid(confirmCode)) {
                    codeActionButtonsEnabled = true;
                }
        }
        // The control is enabled and disabled on every edit, so clearing a field after it was
        // valid turns save off again.
        manageSaveBtn(codeActionButtonsEnabled);
    }

    /**
     * Runs only while manageSaveBtn has this activity attached as the ripple listener, which means
     * the format checks in afterTextChanged have already passed. The trimmed values match the ones
     * afterTextChanged checked.
     */
    @Override
    public void onComplete(RippleView rippleView) {
        String currentCode = currentCodeEdt.getText().toString().trim();
        String newCode = newCodeEdt.getText().toString().trim();
        String confirmCode = confirmCodeEdt.getText().toString().trim();
        if (rippleView == saveCodeRipple) {
            // The format checks passed, but this step also checks the current code against the
            // stored one and checks that the new code agrees with its confirmation. On failure it
            // shows an alert and leaves the screen open.
            if (!validateCodesAndInform(currentCode, newCode, confirmCode)) {
                return;
            }
            hideKeyboardIfShown();
            // Set and reset both store newCode; only remove deletes the code. Each path ends in a
            // success dialog with its own title and text.
            if (codeAction != Constants.ST_ACTION_SECURE_CODE_REMOVE) {
                SecureCodeHelper.saveSecureCode(this, newCode);
                showSuccessDialog(R.string.success_dialog_title, R.string.success_dialog_text);
            } else {
                SecureCodeHelper.removeSecureCode(this);
                showSuccessDialog(R.string.remove_code_success_title, R.string.remove_code_success_text);
            }
        }
    }

    /**
     * Returns true only when the checks for the current mode pass. Reset checks the current code
     * first, so a wrong current code is reported even if the new codes also disagree. Each failure
     * shows one alert and moves focus to the field the user should fix.
     */
    private boolean validateCodesAndInform(String currentCode, String newCode, String confirmCode) {
        switch (codeAction) {
            case Constants.ST_ACTION_SECURE_CODE_RESET:
                if (!SecureCodeHelper.isCurrentCodeValid(this, currentCode)) {
                    showAlertDialog(R.string.current_code_err);
                    currentCodeEdt.requestFocus();
                    return false;
                } else if (!SecureCodeHelper.isConfirmationCodeValid(newCode, confirmCode)) {
                    showAlertDialog(R.string.code_confirmation_err);
                    // Focus goes to the new-code field rather than the confirmation field, so the
                    // user re-enters the pair from the start.
                    newCodeEdt.requestFocus();
                    return false;
                }
                break;
            case Constants.ST_ACTION_SECURE_CODE_REMOVE:
                if (!SecureCodeHelper.isCurrentCodeValid(this, currentCode)) {
                    showAlertDialog(R.string.current_code_err);
                    currentCodeEdt.requestFocus();
                    return false;
                }
                break;
            default:
                if (!SecureCodeHelper.isConfirmationCodeValid(newCode, confirmCode)) {
                    showAlertDialog(R.string.code_confirmation_err);
                    newCodeEdt.requestFocus();
                    return false;
                }
        }
        return true;
    }

    /**
     * Disabling the ripple and clearing its listener together means a tap on the disabled control
     * cannot reach onComplete.
     */
    private void manageSaveBtn(boolean enabled) {
        saveBtn.setEnabled(enabled);
        saveCodeRipple.setEnabled(enabled);
        saveCodeRipple.setOnRippleCompleteListener(enabled ? this : null);
    }

    /**
     * The OK listener is the only way this screen returns RESULT_OK. The caller relies on that
     * result to know the code changed.
     */
    private void showSuccessDialog(int titleId, int textId) {
        DialogInterface.OnClickListener okActionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // SecureCodeSettingsActivity posts a SecureCodeEvent and closes itself when it
                // gets this result.
                setResult(Activity.RESULT_OK);
                finish();
            }
        };
        showAlertDialog(getString(titleId), getString(textId), false, okActionListener);
    }
}
