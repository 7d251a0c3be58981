/*
 * Decides where the app goes at launch. Each onResume shows the spinner, makes the first Firebase
 * subscription if it is still pending, and asks the config API for version rules. The device OS
 * and app version are checked against the reply; a check that fails ends in a dialog. A failed
 * request skips the checks. Next, checkIsLoggedIn chooses between an organization switch for a
 * tapped notification, a status check with a code migrated from the previous app, a status check
 * for the saved user, or the start screen. Status results save the user data, fetch new branding
 * assets if their URLs changed, and move on.
 */
package com.pelrano.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.pelrano.R;
import com.pelrano.api.ApiManager;
import com.pelrano.api.IApiCallBackError;
import com.pelrano.api.IApiCallBackSuccess;
import com.pelrano.api.adapters.ApiError;
import com.pelrano.db.DBHelper;
import com.pelrano.event.AppOnForegroundEvent;
import com.pelrano.models.Branding;
import com.pelrano.models.Organization;
import com.pelrano.models.User;
import com.pelrano.models.VersionStatus;
import com.pelrano.models.data_wrappers.UserData;
import com.pelrano.models.data_wrappers.VersionStatusWrapper;
import com.pelrano.utils.BooleanLock;
import com.pelrano.utils.BrandingHelper;
import com.pelrano.utils.FirebaseHelper;
import com.pelrano.utils.NetworkStateHelper;
import com.pelrano.utils.SharedPrefsHelper;
import com.pelrano.utils.VersionController;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

public class SplashActivity extends StopitActivity {

    private ProgressBar splashProgress;

    /**
     * Set only when the status check is started with the old app's intellicode. It tells the
     * status callbacks to clear that code and either accept the terms or show the migration error.
     * It is saved with the instance state so a reply that arrives after recreation still takes the
     * migration path.
     */
    private boolean ifMigrationFromPrevApp = false;

    /**
     * Stops onResume from starting a second app-info request while one is pending. Every callback
     * path releases it before going on, so a later resume can check again.
     */
    private BooleanLock appVersionBeingChecked = new BooleanLock();

    @Override
    void initUI() {
        splashProgress = (ProgressBar) findViewById(R.id.splash_progress);
    }

    @Override
    void initData() {
    }

    @Override
    void setUI(Bundle savedInstanceState) {
        // showApiInProgressView is an empty override in this class, so this call shows nothing.
        // The visible spinner is the one made visible in onResume.
        showApiInProgressView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isMigrationFromPrevApp", ifMigrationFromPrevApp);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ifMigrationFromPrevApp = savedInstanceState.getBoolean("isMigrationFromPrevApp");
    }

    @Override
    int getContentView() {
        return R.layout.activity_splash;
    }

    /**
     * Both progress hooks are left empty so base-class API calls do not add their own progress UI
     * over the splash spinner.
     */
    @Override
    public void showApiInProgressView() {
    }

    @Override
    public void hideApiInProgressView() {
    }


    @Override
    protected void onResume() {
        // These steps run on every resume, including a return from the store or from a dialog. The
        // BooleanLock in checkAppVersion keeps repeated resumes from stacking requests.
        splashProgress.setVisibility(View.VISIBLE);
        subscribeWithFirebaseIfNeeded();
        checkAppVersion();
        super.onResume();
    }

    private void subscribeWithFirebaseIfNeeded() {
        // Runs the full Firebase subscription only until the saved preference reports that the
        // first subscription is done.
        if (!SharedPrefsHelper.isInitialFirebaseSubscriptionDone(getBaseContext())) {
            FirebaseHelper.subscribeAll(getBaseContext());
        }
    }

    @Override
    public boolean checkInternetConnectionAndInform() {
        // Overrides the base check so that the OK button of the no-network dialog closes the
        // splash screen instead of leaving it on the spinner.
        if (!NetworkStateHelper.isNetworkAvailable(this)) {
            DialogInterface.OnClickListener okActionListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            };
            showAlertDialog("", getString(R.string.no_network_err), false, okActionListener);
            return false;
        } else {
            return true;
        }
    }

    private void checkAppVersion() {
        // Without a network the dialog is shown and nothing else runs. The lock check returns
        // quietly when a request is already pending.
        if (!checkInternetConnectionAndInform() || appVersionBeingChecked.isRunning()) {
            return;
        }
        appVersionBeingChecked.setRunning();

        ApiManager.getConfigApiAdapter().requestAppInfo(new IApiCallBackSuccess<VersionStatusWrapper>() {
            @Override
            public void onApiSuccess(VersionStatusWrapper versionStatusWrapper) {
                appVersionBeingChecked.setFinished();
                // The reply is passed on without a null check, while onRequestAppInfoSuccess
                // itself treats a null Android status as a pass.
                onRequestAppInfoSuccess(versionStatusWrapper.getAndroidVersionStatus());
            }
        }, new IApiCallBackError() {
            @Override
            public void onError(Call call, ApiError err) {
                appVersionBeingChecked.setFinished();
                onRequestAppInfoFailure();
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                appVersionBeingChecked.setFinished();
                onRequestAppInfoFailure();
            }

            @Override
            public boolean needToHandle() {
                return true;
            }

            @Override
            public void showApiInProgressView() {
            }

            @Override
            public void hideApiInProgressView() {
            }
        });
    }

    private void onRequestAppInfoSuccess(VersionStatus versionInfo) {
        if (versionInfo == null) {
            // If control field equals to null, the check should be considered successful.
            onVersionCheckSuccess();
            return;
        }

        // The OS check runs before the app-version check, so a device that fails both sees only
        // the OS message.
        if (!VersionController.isDeviceOsSupported(versionInfo)) {
            hideApiInProgressView();
            onOSVersionCheckFailure();
            return;
        }

        if (!VersionController.isAppVersionSupported(this, versionInfo)) {
            hideApiInProgressView();
            onAppVersionFailure();
            return;
        }

        onVersionCheckSuccess();
    }

    private void onRequestAppInfoFailure() {
        // If some api error occurred, the version check is skipped.
        checkIsLoggedIn();
    }

    private void onOSVersionCheckFailure() {
        DialogInterface.OnClickListener okActionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The isFinishing guard avoids calling finish a second time if the activity is
                // already closing.
                if (!isFinishing()) {
                    finish();
                }
            }
        };
        showAlertDialog("", getString(R.string.unsupported_os_version), false, okActionListener);
    }

    private void onAppVersionFailure() {
        DialogInterface.OnClickListener okActionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String packageName = getPackageName();
                try {
                    // Opens the store page for this package, and falls back to the web listing
                    // when no app handles the market scheme. The dialog's listener does not finish
                    // the activity, so returning to the app resumes it and runs the version check
                    // again.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                            + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                            + packageName)));
                }
            }
        };
        showAlertDialog("", getString(R.string.unsupported_app_version), R.string.update_btn_label,
                false, okActionListener);
    }

    private void onVersionCheckSuccess() {
        // A user flagged as deactivated is stopped here with a dialog that closes the app. The
        // API-failure path calls checkIsLoggedIn directly and never reaches this check.
        if (SharedPrefsHelper.isDeactivatedUser(this)) {
            DialogInterface.OnClickListener okActionListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            };
            showAlertDialog("", getString(R.string.single_org_deactiv_user_err), false, okActionListener);
        } else {
            checkIsLoggedIn();
        }
    }

    private void checkIsLoggedIn() {
        // The network check is repeated because this method is also reached straight from a failed
        // app-info request.
        if (!checkInternetConnectionAndInform()) {
            return;
        }
        Intent intent = getIntent();
        // A launch from a notification takes priority. It is handled only if the sender id matches
        // a stored organization with a non-empty intellicode; otherwise the normal login checks
        // below run.
        if (intent != null && intent.hasExtra("notificationSenderId")) {
            final long senderId = intent.getLongExtra("notificationSenderId", 0);
            final long incidentId = intent.getLongExtra("incidentId", 0);
            final Organization org = DBHelper.getOrganizationById(senderId);
            if (org != null) {
                final String notificationIntellicode = org.getIntellicode();
                if(!TextUtils.isEmpty(notificationIntellicode)) {
                    // These base-class fields carry the notification through the organization
                    // change so it can be delivered after the switch.
                    isNotificationToDeliver = true;
                    notificationIncidentId = incidentId;
                    notificationSenderId = senderId;
                    requestOrganizationChange(notificationIntellicode);
                    return;
                }
            }
        }

        // An intellicode saved by the previous app takes priority over the current user. It starts
        // a migration status check for that code, and the callbacks below remove the code whatever
        // the outcome.
        String oldAppIntellicode = SharedPrefsHelper.getOldAppIntellicodeSaved(this);
        if (!TextUtils.isEmpty(oldAppIntellicode)) {
            Log.d("Splash", "Stopit 9.7 terms accepted status check with an old intellicode");
            ifMigrationFromPrevApp = true;
            statusCheck(oldAppIntellicode);
            return;
        }

        User currUser = DBHelper.getUser();
        if (currUser != null && !TextUtils.isEmpty(currUser.getIntelliCode())) {
            Organization org = DBHelper.getCurrentOrganization();
            // A user with an intellicode but no current organization, or one whose id is 0, is
            // sent to the start screen rather than a status check.
            if (org == null || org.getId() == 0) {
                showStartScreen();
            } else {
                statusCheck();
            }
        } else {
            showStartScreen();
        }
    }

    @Override
    void onStatusCheckSuccess(UserData userData) {
        // The base-class lock is released first so later status checks are not blocked, whichever
        // branch follows.
        statusBeingChecked.setFinished();
        // Invalid response data during a migration removes the old code before the dialog, so the
        // next launch does not try the migration again.
        if (!isResponseUserDataValid(userData)) {
            if (ifMigrationFromPrevApp) {
                SharedPrefsHelper.removeOldAppIntellicode(this);
                DialogInterface.OnClickListener okActionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showStartScreen();
                    }
                };
                showAlertDialog("", getString(R.string.app_migration_err), false, okActionListener);
            } else {
                showStartScreen();
            }
            return;
        }
        // The current branding URLs are read before clearBranding and saveAllUserData replace the
        // stored branding. Only then can the new URLs be compared with the old ones.
        String logoUrl = null;
        String bgImageUrl = null;
        Branding branding = DBHelper.getBranding();
        if (branding != null) {
            logoUrl = branding.getLogoUrl();
            bgImageUrl = branding.getBgImageUrl();
        }

        BrandingHelper.clearBranding(false);
        DBHelper.saveAllUserData(userData);

        if (ifMigrationFromPrevApp) {
            SharedPrefsHelper.removeOldAppIntellicode(this);
            // Terms acceptance is recorded for the organization that saveAllUserData has just made
            // current, which is why this runs after the save.
            SharedPrefsHelper.setTermsOfUseAccepted(this, DBHelper.getCurrentOrganizationId());
            Log.d("RemoteDataManager", "Stopit 9.7 terms accepted " + DBHelper.getCurrentOrganizationId());
        }

        branding = DBHelper.getBranding();
        // Assets are downloaded only when the new branding asks for it and its logo or background
        // URL differs from before. For example, an unchanged logo URL with a new background URL
        // still triggers the download. Otherwise the app moves on at once, and after a download
        // onDownloadAssetsFinished moves on instead.
        if (branding != null && branding.isUrlsToDownload() && (!TextUtils.equals(logoUrl,
                branding.getLogoUrl()) || !TextUtils.equals(bgImageUrl, branding.getBgImageUrl()))) {

            downloadBrandingAssets(branding);
        } else {
            goToNextScreen();
            finish();
        }
    }

    @Override
    void onDownloadAssetsFinished() {
        goToNextScreen();
        finish();
    }

    @Override
    void onStatusCheckFailure() {
        statusBeingChecked.setFinished();
        // Mirrors the invalid-data branch of onStatusCheckSuccess: a failed migration drops the
        // old code and shows the migration error before the start screen, while any other failure
        // goes straight to the start screen.
        if (ifMigrationFromPrevApp) {
            SharedPrefsHelper.removeOldAppIntellicode(this);
            DialogInterface.OnClickListener okActionListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showStartScreen();
                }
            };
            showAlertDialog("", getString(R.string.app_migration_err), okActionListener);
        } else {
            showStartScreen();
        }
    }

    private void showStartScreen() {
        String productId = getString(R.string.productId);
        Intent intent;
        // Product ids "2" and "3" open AlternativeStartActivity, and every other id opens
        // BeginActivity. Either way the splash screen finishes so back does not return to it.
        if ("2".equals(productId) || "3".equals(productId)) {
            intent = new Intent(SplashActivity.this, AlternativeStartActivity.class);
        } else {
            intent = new Intent(SplashActivity.this, BeginActivity.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    void maintenanceModeEstablished() {
        // Only the spinner is hidden here, leaving the screen's remaining content as it is.
        splashProgress.setVisibility(View.GONE);
    }

    /**
     * The empty override, still annotated for EventBus on the main thread, means foreground events
     * trigger no base-class handling on this screen.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppOnForegroundEvent event) {
    }

}
