/*
 * Shows the start screen: an optional back button, a link to the access-code screen and a
 * directory-search button. onCreate reads the "isClearTask" extra into the back-button flag, then
 * builds the screen in the order setContentView, initUI, initData, setUI. Tapping search asks the
 * account API for a cloud-search URL and opens CloudsearchActivity with it. API progress and
 * errors go back to this activity's own dialog and progress methods.
 */
package com.pelrano.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.andexert.library.RippleView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelrano.R;
import com.pelrano.api.ApiManager;
import com.pelrano.api.IApiCallBackError;
import com.pelrano.api.adapters.ApiError;
import com.pelrano.models.cloudsearch.SearchUrlData;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class BeginActivity extends StopitActivity implements RippleView.OnRippleCompleteListener {

    private RippleView backBtnRipple;
    private RippleView alternativeTxt;
    private RippleView searchRipple;

    /**
     * Comes from the "isClearTask" intent extra and is saved and restored under
     * "isBackButtonAvailable"; false leaves the back ripple without a listener.
     */
    private boolean isBackBtnAvailable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // isIntentTransactionSuccessful here always returns true, so this branch never finishes
        // the activity; it is called for the flag it reads.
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

        setContentView(getContentView());
        initUI();
        initData();
        setUI(savedInstanceState);
    }

    @Override
    protected boolean isIntentTransactionSuccessful(Intent intent) {
        boolean success = true;

        if (intent != null) {
            // A null intent or a missing extra leaves the flag false.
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
        // Runs after onCreate, so setUI has already used the flag taken from the intent.
        isBackBtnAvailable = savedInstanceState.getBoolean("isBackButtonAvailable");
    }

    @Override
    void initUI() {
        backBtnRipple = (RippleView) findViewById(R.id.begin_back_btn_ripple);
        alternativeTxt = (RippleView) findViewById(R.id.begin_alternative_ripple);
        searchRipple = (RippleView) findViewById(R.id.begin_search_btn_ripple);
    }

    @Override
    void initData() {
    }

    @Override
    void setUI(Bundle savedInstanceState) {
        if (isBackBtnAvailable) {
            backBtnRipple.setVisibility(View.VISIBLE);
            backBtnRipple.setOnRippleCompleteListener(this);
        }

        // The alternative ripple has its own lambda listener, which is why onComplete has no case
        // for its id.
        alternativeTxt.setOnRippleCompleteListener(view -> showAlternativeStartActivity());

        searchRipple.setOnRippleCompleteListener(this);
    }

    @Override
    public void onComplete(RippleView rippleView) {
        // Dispatches by view id; ids not listed, such as a ripple with another listener, do
        // nothing here.
        switch (rippleView.getId()) {
            case R.id.begin_back_btn_ripple:
                onBackPressed();
                break;
            case R.id.begin_search_btn_ripple:
                prepareToSearch();
                break;
        }
    }

    private void prepareToSearch() {
        // Asynchronous request. The first callback handles a response, and the second routes
        // progress display and errors back to this activity.
        ApiManager.getAccountAdapter().getCloudSearchUrl(
                response -> {
                    SearchUrlData data = response.getData();
                    // A response without data or with an empty URL is treated as a generic error
                    // rather than opening an empty page.
                    if (data == null || TextUtils.isEmpty(data.getUrl())) {
                        showAlertDialog(R.string.unknown_err_msg);
                    } else {
                        onGetCloudSearchUrlSuccess(data.getUrl());
                    }
                },
                new IApiCallBackError() {
                    @Override
                    public void showApiInProgressView() {
                        // Progress-view callbacks are forwarded unchanged, so the request uses the
                        // activity's own spinner.
                        BeginActivity.this.showApiInProgressView();
                    }

                    @Override
                    public void hideApiInProgressView() {
                        BeginActivity.this.hideApiInProgressView();
                    }

                    @Override
                    public void onError(Call call, ApiError apiError) {
                        // Errors returned by the API go to the activity's shared onError handling.
                        BeginActivity.this.onError(call, apiError);
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        // Transport failures do not reach onError; they show only the generic
                        // error message.
                        BeginActivity.this.showAlertDialog(R.string.unknown_err_msg);
                    }

                    @Override
                    public boolean needToHandle() {
                        return true;
                    }
                }
        );
    }

    private void onGetCloudSearchUrlSuccess(String url) {
        // The URL travels in the "cloudsearchUrl" extra, the key CloudsearchActivity is given
        // here.
        Intent intent = new Intent(BeginActivity.this, CloudsearchActivity.class);
        intent.putExtra("cloudsearchUrl", url);
        startActivity(intent);
    }

    @Override
    int getContentView() {
        return R.layout.activity_begin;
    }

    //for analytics
    @Override
    String getScreenName() {
        return "Directory_Search";
    }
}
