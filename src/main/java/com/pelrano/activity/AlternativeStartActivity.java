/*
 * Runs the access-code login screen: the user types a code, or scans a QR code, and it is checked
 * and then used either to switch to a stored organization or to log in. onCreate reads the product
 * id and a preloaded code from string resources, then builds the screen in a fixed order:
 * setContentView, initUI, initData, setUI. Product id "2" gets a variant without QR scanning whose
 * button is always active. Every other id gets a QR button and a submit button that onTextChanged
 * enables once text is present. Typed, submitted and scanned codes all reach prepareToLogin.
 * switchAccessCode carries a pending code over to onOrganizationChangeFailure.
 */
package com.pelrano.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.pelrano.R;
import com.pelrano.app.Constants;
import com.pelrano.db.DBHelper;
import com.pelrano.models.Organization;
import com.pelrano.utils.BrandingHelper;
import com.pelrano.utils.CameraHelper;
import com.pelrano.utils.SharedPrefsHelper;
import com.pelrano.utils.StopitPermissionsHelper;
import com.pelrano.views.StopitEditText;

import org.greenrobot.eventbus.EventBus;

public class AlternativeStartActivity extends StopitActivity implements TextView.OnEditorActionListener,
        RippleView.OnRippleCompleteListener {

    private StopitEditText accessCodeEdt;
    private RippleView backBtnRipple;
    private RippleView qrRipple;
    private RippleView loginRipple;
    private TextView loginTxt;
    /**
     * Code from the preloaded_access_code resource. When it is non-empty and the product id is
     * "2", setUI puts it into the field before the text listener is attached, so setting it does
     * not trigger onTextChanged.
     */
    private String preloadedAccessCode;
    /**
     * Code remembered while an organization switch started by prepareToLogin is pending, so
     * onOrganizationChangeFailure can log in with it instead.
     */
    private String switchAccessCode;
    /**
     * Product id from resources; the value "2" selects the variant layout in setUI, which has no
     * QR scanning.
     */
    private String appId;
    private View qrPromptTxt;
    private View welcomeTextContainer;

    /**
     * Set from the "isClearTask" intent extra and kept across recreation. When false, the back
     * ripple keeps its layout visibility and gets no listener.
     */
    private boolean isBackBtnAvailable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // isIntentTransactionSuccessful here always returns true, so this branch never finishes
        // the activity; the call matters for its side effect of reading the back-button flag.
        if (!isIntentTransactionSuccessful(getIntent())) {
            Log.e(getClass().getSimpleName(), "Wrong or missed extras");
            finish();
            return;
        }

        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setAnalyticsProperties();

        appId = getString(R.string.productId);
        preloadedAccessCode = getString(R.string.preloaded_access_code);

        // The order matters: initUI can only find views after setContentView, and setUI uses both
        // those views and the flag read above.
        setContentView(getContentView());
        initUI();
        initData();
        setUI(savedInstanceState);
    }

    @Override
    protected boolean isIntentTransactionSuccessful(Intent intent) {
        boolean success = true;

        if (intent != null) {
            // A null intent or a missing extra leaves the flag false, which hides the back button.
            isBackBtnAvailable = intent.getBooleanExtra("isClearTask", false);

        }

        return success;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isBackButtonAvailable", isBackBtnAvailable);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this after onCreate, so setUI has already used the flag taken from the
        // intent; this only resets the field.
        isBackBtnAvailable = savedInstanceState.getBoolean("isBackButtonAvailable");
    }

    @Override
    void initUI() {
        accessCodeEdt = (StopitEditText) findViewById(R.id.start_access_code_edt);
        backBtnRipple = (RippleView) findViewById(R.id.start_back_btn_ripple);
        qrRipple = (RippleView) findViewById(R.id.start_barcode_btn_ripple);
        qrPromptTxt = findViewById(R.id.start_barcode_description_txt);
        loginRipple = (RippleView) findViewById(R.id.start_login_btn_ripple);
        loginTxt = (TextView) findViewById(R.id.start_login_btn_txt);
        welcomeTextContainer = findViewById(R.id.start_welcome_texts_container);
    }

    @Override
    void setUI(Bundle savedInstanceState) {
        if (isBackBtnAvailable) {
            backBtnRipple.setVisibility(View.VISIBLE);
            backBtnRipple.setOnRippleCompleteListener(this);
        }

        // In the variant, the access-code field is shown only when the back button is; otherwise a
        // welcome text and a "begin" label take its place.
        if ("2".equals(appId)) {
            if (!preloadedAccessCode.isEmpty()) {
                accessCodeEdt.setText(preloadedAccessCode);
            }
            qrPromptTxt.setVisibility(View.GONE);
            qrRipple.setVisibility(View.GONE);
            loginRipple.setVisibility(View.VISIBLE);
            if (isBackBtnAvailable) {
                accessCodeEdt.setVisibility(View.VISIBLE);
                loginTxt.setText(R.string.start_login_btn_label);
                welcomeTextContainer.setVisibility(View.GONE);
            }
            else {
                accessCodeEdt.setVisibility(View.INVISIBLE);
                loginTxt.setText(R.string.start_begin_btn_label);
                welcomeTextContainer.setVisibility(View.VISIBLE);
                // The margin is changed in place during onCreate, before the first layout pass, so
                // it applies when the button is first laid out.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loginRipple.getLayoutParams();
                layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.margin_50);
            }
            // Unlike the other branch, this button starts active with no text check; an empty code
            // is rejected later by isAccessCodeValid when tapped.
            loginRipple.setOnRippleCompleteListener(this);
        } else {
            accessCodeEdt.setVisibility(View.VISIBLE);
            qrPromptTxt.setVisibility(View.VISIBLE);
            qrRipple.setVisibility(View.VISIBLE);
            qrRipple.setOnRippleCompleteListener(this);
            // Submit starts disabled and without a listener; onTextChanged turns it on once the
            // field holds at least one character.
            setLoginBtnEnabled(false);
            loginTxt.setText(R.string.submit_btn_label);
        }

        accessCodeEdt.setOnEditorActionListener(this);
        accessCodeEdt.addTextChangedListener(this);

        doBranding();
    }

    private void doBranding() {
        // Text is recoloured only when branding colours are enabled; otherwise the layout's
        // colours stay.
        if (!BrandingHelper.isBrandingColor()) {
            return;
        }

        BrandingHelper.setTextColor(accessCodeEdt);
    }

    private void setLoginBtnEnabled(boolean enabled) {
        loginTxt.setEnabled(enabled);
        loginRipple.setEnabled(enabled);

        // Removing the listener when disabled keeps a tap on the disabled ripple from reaching
        // onComplete.
        RippleView.OnRippleCompleteListener listener = enabled ? this : null;
        loginRipple.setOnRippleCompleteListener(listener);
    }

    @Override
    void initScanner() {
        // Starts a QR-only scan in VerticalScannerActivity with orientation unlocked; the result
        // comes back through onActivityResult under IntentIntegrator.REQUEST_CODE.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setCaptureActivity(VerticalScannerActivity.class);
        integrator.setOrientationLocked(false);
        integrator.setPrompt(getString(R.string.qr_code_scanner_info));
        integrator.setCameraId(0);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled scans, null data and other request codes are ignored without any message.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == IntentIntegrator.REQUEST_CODE) {
                String contents = data.getStringExtra("SCAN_RESULT");
                String format = data.getStringExtra("SCAN_RESULT_FORMAT");
                if (TextUtils.isEmpty(contents)) {
                    showAlertDialog(R.string.no_qr_scan_result_msg);
                } else {
                    // Trimmed so surrounding whitespace in the scanned text does not count toward
                    // the length check.
                    prepareToLogin(contents.trim());
                }
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Non-empty text is aligned top-left and enables the button; clearing the field centres it
        // again and disables the button.
        if (s.length() > 0) {
            accessCodeEdt.setGravity(Gravity.LEFT | Gravity.TOP);
            setLoginBtnEnabled(true);
        } else {
            accessCodeEdt.setGravity(Gravity.CENTER);
            setLoginBtnEnabled(false);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Go IME action submits. It returns true (consumed) even when the text is null;
        // other actions return false and get default handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            Editable accessCodeTxt = accessCodeEdt.getText();
            if (accessCodeTxt == null) return true;
            prepareToLogin(accessCodeTxt.toString().trim());
            return true;
        }
        return false;
    }

    private void prepareToLogin(String accessCode) {
        if (!isAccessCodeValid(accessCode)) return;

        // An id of 0 means no organization is stored for this code, so the code goes straight to
        // login.
        long orgId = SharedPrefsHelper.getOrgIdByAccessCode(this, accessCode);
        if (orgId == 0) {
            performLogin(accessCode);
        } else {
            Organization organization = DBHelper.getOrganizationById(orgId);
            // A switch happens only when the stored organization exists in the database and has a
            // non-empty intellicode. For example, a code stored for org 42 whose row has an
            // intellicode leads to requestOrganizationChange; a missing row or an empty
            // intellicode leads to performLogin.
            if (organization != null && !TextUtils.isEmpty(organization.getIntellicode())) {
                // Saved before the request so the failure callback can fall back to this code.
                switchAccessCode = accessCode;
                requestOrganizationChange(organization.getIntellicode());
            } else {
                performLogin(accessCode);
            }
        }
    }

    @Override
    void onOrganizationChangeFailure(String errorMsg) {
        // If switching organization fails, the app falls back to a login with the code the switch
        // was tried for, typed or scanned.
        if (!TextUtils.isEmpty(switchAccessCode)) {
            performLogin(switchAccessCode);
        } else {
            // With no remembered code there is nothing to fall back to, so only a generic error is
            // shown.
            showAlertDialog(R.string.unknown_err_msg);
        }
    }

    private boolean isAccessCodeValid(String accessCode) {
        if (TextUtils.isEmpty(accessCode)) {
            showAlertDialog(R.string.empty_access_code);
            accessCodeEdt.requestFocus();
            return false;
        }
        // Length is checked on the trimmed code against inclusive bounds from Constants, so a code
        // exactly at either bound passes. Each failure also returns focus to the field.
        int codeLength = accessCode.trim().length();
        if (codeLength < Constants.ACCESS_CODE_MIN_LENGTH || codeLength > Constants.ACCESS_CODE_MAX_LENGTH) {
            showAlertDialog(R.string.invalid_access_code);
            accessCodeEdt.requestFocus();
            return false;
        }

        return true;
    }

    @Override
    public void onComplete(RippleView rippleView) {
        switch (rippleView.getId()) {
            case R.id.start_back_btn_ripple:
                onBackPressed();
                break;
            case R.id.start_barcode_btn_ripple:
                // With no camera, the tap does nothing.
                if (!CameraHelper.hasCamera()) break;
                // From API 23 (M) camera access is a runtime permission. Without it, the
                // permission is requested and this tap does not start a scan.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (StopitPermissionsHelper.isCameraPermitted(this)) {
                        initScanner();
                    } else {
                        StopitPermissionsHelper.requestCameraPermission(this, Constants.CAMERA_FOR_QR_SCANNER_REQUEST_PERMISSION_CODE);
                    }
                } else {
                    initScanner();
                }
                break;
            case R.id.start_login_btn_ripple:
                // Reads the field even when it is invisible in the variant layout, so a preloaded
                // code can be submitted without being shown.
                prepareToLogin(accessCodeEdt.getText().toString().trim());
                break;
        }
    }

    @Override
    int getContentView() {
        return R.layout.activity_start;
    }

    //for analytics
    @Override
    String getScreenName() {
        return "Login";
    }

    /**
     * Nothing to load, but onCreate still calls this between initUI and setUI.
     */
    @Override
    void initData() {
    }
}
