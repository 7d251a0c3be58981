package com.pelrano.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelrano.R;
import com.pelrano.api.ApiManager;
import com.pelrano.api.IApiCallBackError;
import com.pelrano.api.IApiCallBackSuccess;
import com.pelrano.api.adapters.ApiError;
import com.pelrano.api.aws.AmazonHelper;
import com.pelrano.app.Constants;
import com.pelrano.db.DBHelper;
import com.pelrano.event.AppOnForegroundEvent;
import com.pelrano.models.Branding;
import com.pelrano.models.BroadcastMessage;
import com.pelrano.models.DynamicQuestion;
import com.pelrano.models.Incident;
import com.pelrano.models.IncidentAttachment;
import com.pelrano.models.InformationResource;
import com.pelrano.models.MediaItem;
import com.pelrano.models.Organization;
import com.pelrano.models.OrgsTreeEntity;
import com.pelrano.models.User;
import com.pelrano.models.data_wrappers.BroadcastAttachmentWrapper;
import com.pelrano.models.data_wrappers.BroadcastListWrapper;
import com.pelrano.models.data_wrappers.BroadcastMessageWrapper;
import com.pelrano.models.data_wrappers.ChatHistoryWrapper;
import com.pelrano.models.data_wrappers.IncidentDataWrapper;
import com.pelrano.models.data_wrappers.LookupData;
import com.pelrano.models.data_wrappers.QuestionsDataWrapper;
import com.pelrano.models.data_wrappers.ResourcesListDataWrapper;
import com.pelrano.models.data_wrappers.StopitResponse;
import com.pelrano.models.data_wrappers.UnreadInboxCounter;
import com.pelrano.models.data_wrappers.UnreadMessengerCounter;
import com.pelrano.models.data_wrappers.UserData;
import com.pelrano.models.messenger.ChatMessage;
import com.pelrano.models.messenger.Messenger;
import com.pelrano.utils.BooleanLock;
import com.pelrano.utils.BrandingHelper;
import com.pelrano.utils.CameraHelper;
import com.pelrano.utils.DateUtils;
import com.pelrano.utils.FirebaseHelper;
import com.pelrano.utils.Imager;
import com.pelrano.utils.LocaleHelper;
import com.pelrano.utils.NetworkStateHelper;
import com.pelrano.utils.SharedPrefsHelper;
import com.pelrano.utils.StopitPermissionsHelper;
import com.pelrano.views.OptionsPopup;
import com.pelrano.views.StopitOrgSelector;
import com.pelrano.views.StopitProgressItem;
import com.pelrano.views.StopitToolbar;

import io.realm.RealmResults;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;

/**
 * Abstract activity class for all application
 */
@SuppressWarnings("UnusedParameters")
public abstract class StopitActivity extends AppCompatActivity implements View.OnClickListener, OrgTitleClickListener,
        EasyPermissions.PermissionCallbacks, TextWatcher, IApiCallBackError, OptionsPopup.OnOptionsPopupChoiceListener,
        OnDownloadFinishedCallback, OnUploadFinishedCallback
{

    /**
     * Upload overlay: addUploadInProgressView finds it by R.id.layout_progress in the subclass
     * layout, or inflates it into the content root on first use, and caches it here so later shows
     * reuse the same view.
     */
    public View uploadInProgressView;
    /**
     * Holds one StopitProgressItem row per file being uploaded; its children are kept in step with
     * progressItems, and hideUploadInProgressView empties both together.
     */
    public LinearLayout progressItemsContainer;
    /**
     * Shared API progress overlay, resolved lazily in addApiInProgressView; hideApiInProgressView
     * tolerates it still being null when no request has shown it yet.
     */
    public View apiInProgressView;
    /**
     * Progress bar inside apiInProgressView, read again on every addApiInProgressView call.
     */
    public View apiInProgressBarView;
    /**
     * Prefix for photo files made by createImageFile; File.createTempFile puts a random number
     * between this prefix plus the timestamp and the .jpg suffix.
     */
    private static final String MEDIA_FILE_PREFIX = "incident_";
    private static final String MEDIA_FILE_SUFFIX = ".jpg";
    /**
     * Static, so every instance of every subclass shares one flag. It is set just before the
     * camera or a gallery picker is launched, and the next AppOnForegroundEvent clears it, so
     * coming back from that external app skips one status check.
     */
    private static boolean isBackFromCamera;

    /**
     * When true, startMainActivity forwards notificationSenderId. A non-zero
     * notificationIncidentId selects the messenger action; an incident id of zero opens the
     * broadcast tab instead.
     */
    boolean isNotificationToDeliver;
    long notificationSenderId;
    long notificationIncidentId;//for messenger only
    /**
     * Organization selector view, present only after initOrgSelectorView has run;
     * refreshOrgSelectorView does nothing while it is null.
     */
    StopitOrgSelector orgSelector;
    /**
     * Overlay telling the user the account is suspended. showSuspendedView creates it, and
     * hideApiInProgressView hides it again when the next API progress overlay is dismissed.
     */
    View blockSuspendedView;
    /**
     * Absolute path of the file the camera was told to write into; createImageFile sets it and
     * onActivityResult reads it back when the photo request returns.
     */
    String currentPhotoPath;
    /**
     * Incident that the per-file updates in onUploadFinished are attached to.
     * requestIncidentUpdateInitial sets it, and since it holds a single id, only one attachment
     * batch is tracked at a time.
     */
    private long incidentToUpdateId;
    /**
     * Join counters: each is set to the number of parallel jobs before they start and decremented
     * in each job's callback. Only the call that brings it to zero runs the follow-up step: ending
     * the upload batch, leaving the branding download, or sending the logout.
     */
    final AtomicInteger uploadFilesCount = new AtomicInteger();
    final AtomicInteger downloadAssetsCount = new AtomicInteger();
    final AtomicInteger firebaseTopicsCount = new AtomicInteger();
    /**
     * Each BooleanLock marks a request as in flight. The matching method returns at once while it
     * is running, and that request's callbacks call setFinished so the next request can go
     * through.
     */
    BooleanLock statusBeingChecked = new BooleanLock();
    BooleanLock incidentsBeingRefreshed = new BooleanLock();
    BooleanLock broadcastsBeingRefreshed = new BooleanLock();
    /**
     * Text of the sensitive-content question asked after a photo or video is picked; onCreate
     * chooses it once, from branding or a default string.
     */
    String sensitiveContentMsg;
    /**
     * Created on the first showOptionsPopup call and reused afterwards, with this activity as its
     * choice listener.
     */
    OptionsPopup optionsPopup;
    FirebaseAnalytics mFirebaseAnalytics;
    private BooleanLock deactivatingUserTask = new BooleanLock();
    private BooleanLock suspendingAccount = new BooleanLock();
    private BooleanLock maintenanceInProgress = new BooleanLock();

    /**
     * While the activity is resumed, turns an in-app messenger notification broadcast into a
     * two-button dialog. Pressing View restarts the task at MainActivity when the sender is the
     * current organization, and at SplashActivity otherwise.
     */
    private BroadcastReceiver messengerMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String notificationTitle = intent.getStringExtra("notificationTitle");
            final String notificationText = intent.getStringExtra("notificationBody");
            final long messageSenderOrgId = intent.getLongExtra("notificationSenderId", 0L);
            final long messageIncidentId = intent.getLongExtra("incidentId", 0L);
            final long currentOrganizationId = DBHelper.getCurrentOrganizationId();

            // A missing sender extra defaults to 0, and the first test keeps that value from ever
            // matching the current organization.
            final boolean isCurrentOrganization = !(messageSenderOrgId == 0L)
                    && (messageSenderOrgId == currentOrganizationId);

            // A notification that lacks a title or a body is dropped without any dialog.
            if (TextUtils.isEmpty(notificationTitle) || TextUtils.isEmpty(notificationText))
            {
                return;
            }

            // The dialog is not cancelable, so it closes only through View (positive) or OK
            // (negative, with a null listener, so it just dismisses).
            showTwoBtnsAlertDialog(notificationTitle, notificationText, R.string.view_btn_label, R.string.ok_btn_label,
                    false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // View does nothing beyond closing the dialog unless both a sender
                            // organization and an incident id arrived with the broadcast.
                            if (messageSenderOrgId == 0L)
                            {
                                return;
                            }

                            if (messageIncidentId == 0L)
                            {
                                return;
                            }

                            Intent messengerIntent;
                            if (isCurrentOrganization)
                            {
                                messengerIntent = new Intent(getBaseContext(), MainActivity.class);
                            }
                            else
                            {
                                messengerIntent = new Intent(getBaseContext(), SplashActivity.class);
                            }

                            messengerIntent.setAction("actionNewMessengerMessage");
                            messengerIntent.putExtra("notificationSenderId", messageSenderOrgId);
                            messengerIntent.putExtra("incidentId", messageIncidentId);
                            // NEW_TASK together with CLEAR_TASK discards the whole current back
                            // stack, so the target screen starts fresh with the action and the ids
                            // as its extras.
                            messengerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(messengerIntent);
                        }
                    }, null);
        }
    };

    /**
     * Works like the messenger receiver but for inbox broadcasts: only the sender organization is
     * needed, and the target gets the actionNewBroadcast action instead of an incident id.
     */
    private BroadcastReceiver inboxMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String notificationTitle = intent.getStringExtra("notificationTitle");
            final String notificationText = intent.getStringExtra("notificationBody");
            final long messageSenderOrgId = intent.getLongExtra("notificationSenderId", 0L);
            final long currentOrganizationId = DBHelper.getCurrentOrganizationId();
            final boolean isCurrentOrganization = !(messageSenderOrgId == 0L)
                    && (messageSenderOrgId == currentOrganizationId);

            if (TextUtils.isEmpty(notificationTitle) || TextUtils.isEmpty(notificationText))
            {
                return;
            }

            showTwoBtnsAlertDialog(notificationTitle, notificationText, R.string.view_btn_label, R.string.ok_btn_label,
                    false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // An inbox notification without a sender organization only closes the
                            // dialog.
                            if (messageSenderOrgId == 0L)
                            {
                                return;
                            }

                            Intent inboxIntent;
                            if (isCurrentOrganization)
                            {
                                inboxIntent = new Intent(getBaseContext(), MainActivity.class);
                            }
                            else
                            {
                                inboxIntent = new Intent(getBaseContext(), SplashActivity.class);
                            }

                            inboxIntent.setAction("actionNewBroadcast");
                            inboxIntent.putExtra("notificationSenderId", messageSenderOrgId);
                            inboxIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(inboxIntent);
                        }
                    }, null);
        }
    };

    /**
     * Searches the focusable views under rootView and hides the soft keyboard for the first
     * focused EditText it finds; if none has focus, nothing happens.
     */
    public static void hideKeyboardIfShown(@NonNull ViewGroup rootView) {
        //rootView - like FrameLayout
        for (View view : rootView.getFocusables(View.FOCUS_DOWN))
        {
            if (view instanceof EditText && view.isFocused())
            {
                hideKeyboard(view);
                break;
            }
        }
    }

    /**
     * Clears focus first so the field gives up input, then asks the InputMethodManager to hide the
     * keyboard tied to the view's window. If the service is unavailable, that step is skipped.
     */
    public static void hideKeyboard(@NonNull View view) {
        view.clearFocus();
        view.requestLayout();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hook for subclasses to check their launch extras. Returning false makes onCreate log the
     * problem and finish before any layout or EventBus registration happens.
     */
    protected boolean isIntentTransactionSuccessful(Intent intent) {
        return true;
    }

    @CallSuper
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The order in onCreate matters. The layout is set before initUI so findViewById works,
        // sensitiveContentMsg is ready before any media result arrives, and initUI, initData and
        // setUI run in that fixed order for every subclass.
        super.onCreate(savedInstanceState);

        //if we get wrong or missed data in extras kill this Activity
        if (!isIntentTransactionSuccessful(getIntent()))
        {
            Log.e(getClass().getSimpleName(), "Wrong or missed extras");
            // Returning right after finish skips registration and layout. onDestroy still runs,
            // and it only unregisters from EventBus when registration really happened.
            finish();
            return;
        }

        EventBus eventBus = EventBus.getDefault();
        // Guarded because EventBus throws when a subscriber that is already registered is
        // registered again.
        if (!eventBus.isRegistered(this))
        {
            eventBus.register(this);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setAnalyticsProperties();

        setContentView(getContentView());

        Branding branding = BrandingHelper.getBranding();
        //set sensitive content message for user
        if (branding == null || TextUtils.isEmpty(branding.getDisclaimerText()) || TextUtils.isEmpty(branding
                .getSensitiveMessage()))
        {
            // The default message is used when there is no branding, or when either the disclaimer
            // text or the sensitive message is empty. A branding that has only a sensitive message
            // still falls back to the default.
            sensitiveContentMsg = getString(R.string.default_sensitive_content_msg);
        }
        else
        {
            sensitiveContentMsg = branding.getSensitiveMessage();
        }

        initUI();
        initData();
        setUI(savedInstanceState);

        // Logged after setUI with the name from getScreenName; the base name is empty, and
        // logScreenViewEvent skips empty names.
        logScreenViewEvent(getScreenName());
    }

    /**
     * Pushes the current organization's name and id, the user id and a shortened device token into
     * analytics user properties. With no current organization, the name, id and user id are reset
     * to empty strings instead. onCreate calls it right after getting the analytics instance.
     */
    void setAnalyticsProperties() {
        if(mFirebaseAnalytics == null){
            return;
        }

        Organization organization = DBHelper.getCurrentOrganization();

        String deviceToken;
        if(organization != null){
            if(!TextUtils.isEmpty(organization.getName())) {
                mFirebaseAnalytics.setUserProperty("Organization_Name", organization.getName());
            }

            deviceToken = SharedPrefsHelper.getFirebaseToken(getBaseContext());
            Log.i("Firebase", "Token in Anlytics present: " + !TextUtils.isEmpty(deviceToken));
            if(!TextUtils.isEmpty(deviceToken)){
                // Only the first 36 characters of the token are sent as the property value, with
                // valid_deviceToken set to true. An empty token is sent as an empty string with
                // valid_deviceToken set to false.
                deviceToken = deviceToken.substring(0, 36);
                mFirebaseAnalytics.setUserProperty("deviceToken", deviceToken);
                mFirebaseAnalytics.setUserProperty("valid_deviceToken", String.valueOf(true));
            }else{
                mFirebaseAnalytics.setUserProperty("deviceToken", "");
                mFirebaseAnalytics.setUserProperty("valid_deviceToken", String.valueOf(false));
            }


            mFirebaseAnalytics.setUserProperty("Organization_ID", String.valueOf(organization.getId()));

            User user = DBHelper.getUser();
            if (user != null)
            {
                mFirebaseAnalytics.setUserId(String.valueOf(user.getId()));
            }
        }else{
            mFirebaseAnalytics.setUserProperty("Organization_Name", "");
            mFirebaseAnalytics.setUserProperty("Organization_ID", "");
            mFirebaseAnalytics.setUserId("");
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the EventBus registration from onCreate, so a destroyed activity no longer
        // receives foreground events.
        super.onDestroy();

        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this))
        {
            eventBus.unregister(this);
        }
    }

    /**
     * Layout resource id that onCreate passes to setContentView before initUI runs.
     */
    abstract int getContentView();

    /**
     * Method for initializing UI elements via findViewById
     */
    abstract void initUI();

    /**
     * Method for initializing data - setting listeners, adapters, etc.
     */
    void initData() {
    }
    /**
     * Method for setting up UI - setting icons, strings, showing, hiding elements, etc.
     */
    abstract void setUI(Bundle savedInstanceState);

    /**
     * Looks up the shared toolbar by R.id.stopit_toolbar. The cast requires a StopitToolbar under
     * that id, and the result is null if the layout has no such view.
     */
    @CallSuper
    public StopitToolbar initToolbar() {
        return (StopitToolbar) findViewById(R.id.stopit_toolbar);
    }

    /**
     * Must run before refreshOrgSelectorView can have any effect.
     */
    public void initOrgSelectorView() {
        orgSelector = (StopitOrgSelector) findViewById(R.id.stopit_organization_selector);
    }

    public void refreshOrgSelectorView() {
        if (orgSelector != null)
        {
            orgSelector.refreshOrganizationsData();
        }
    }


    /**
     * Each dialog helper returns without showing anything once the activity is finishing, since a
     * dialog cannot be shown on a window that is going away. This one is not cancelable, so only
     * OK closes it.
     */
    public void showAlertDialog(int messageId) {
        if (isFinishing())
        {
            return;
        }

        new AlertDialog.Builder(this, R.style.AlertDialogCustom).setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(R.string.ok_btn_label, null).show();
    }

    /**
     * Show alert dialog with title hidden
     *
     * @param message - Message to show
     */
    public void showAlertDialog(String message) {
        // A null title leaves the dialog without a title row.
        showAlertDialog(null, message);
    }


    public void showAlertDialog(String title, String message) {
        // Not cancelable and has no listener, so OK only dismisses it.
        showAlertDialog(title, message, false, null);
    }

    /**
     * Keeps the builder's default cancelable setting, unlike the four-argument overload, so back
     * or a tap outside can close it without calling clickListener.
     */
    public void showAlertDialog(String title, String message, DialogInterface.OnClickListener clickListener) {
        if (isFinishing())
        {
            return;
        }

        new AlertDialog.Builder(this, R.style.AlertDialogCustom).setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok_btn_label, clickListener).show();
    }

    public void showAlertDialog(String title, String message, boolean isCancelable, DialogInterface.OnClickListener
            clickListener) {
        if (isFinishing())
        {
            return;
        }

        new AlertDialog.Builder(this, R.style.AlertDialogCustom).setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok_btn_label, clickListener).setCancelable(isCancelable).show();
    }

    /**
     * Same as the listener overload, but with a custom label on the positive button.
     */
    public void showAlertDialog(String title, String message, int positiveBtnLabel, DialogInterface.OnClickListener
            clickListener) {
        if (isFinishing())
        {
            return;
        }

        new AlertDialog.Builder(this, R.style.AlertDialogCustom).setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveBtnLabel, clickListener).show();
    }

    public void showAlertDialog(String title, String message, int positiveBtnLabel, boolean isCancelable, DialogInterface
            .OnClickListener clickListener) {
        if (isFinishing())
        {
            return;
        }

        new AlertDialog.Builder(this, R.style.AlertDialogCustom).setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveBtnLabel, clickListener).setCancelable(isCancelable).show();
    }

    /**
     * Two-button dialog whose negative button has no listener, so it only dismisses. The padding
     * is set in the show listener because AlertDialog creates its buttons only when it is shown,
     * and getButton can return null before that.
     */
    public void showTwoBtnsAlertDialog(String title, String message, int positiveBtnLabel, int negativeBtnLabel,
                                       DialogInterface.OnClickListener positiveListener) {
        if (isFinishing())
        {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom).setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveBtnLabel, positiveListener).setNegativeButton(negativeBtnLabel, null)
                .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                Button btn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (btn != null)
                {
                    // Adds 40 pixels of right padding to the negative button; setPadding takes raw
                    // pixels, not density-independent units.
                    btn.setPadding(0, 0, 40, 0);
                }
            }
        });

        alertDialog.show();
    }


    /**
     * Fuller variant, used by the notification receivers and the media prompts. It sets
     * cancelability and a listener on each button, and applies the same padding to the negative
     * button once the dialog is shown.
     */
    public void showTwoBtnsAlertDialog(String title, String message, int positiveBtnLabel, int negativeBtnLabel,
                                       boolean isCancelable, DialogInterface.OnClickListener positiveListener,
                                       DialogInterface.OnClickListener negativeListener) {
        if (isFinishing())
        {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom).setTitle(title)
                .setMessage(message).setCancelable(isCancelable).setPositiveButton(positiveBtnLabel, positiveListener)
                .setNegativeButton(negativeBtnLabel, negativeListener).create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                Button btn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (btn != null)
                {
                    btn.setPadding(0, 0, 40, 0);
                }
            }
        });

        alertDialog.show();
    }

    public void showOutOfSessionAlert() {
        showAlertDialog(R.string.reporting_disabled_err);
    }

    /**
     * When offline, shows the no-network alert and returns false; callers that must stay silent
     * use isInternetConnection instead.
     */
    public boolean checkInternetConnectionAndInform() {
        //if there in no any internet connection - if needed inform user
        if (!NetworkStateHelper.isNetworkAvailable(this))
        {
            showAlertDialog(R.string.no_network_err);
            return false;
        }
        return true;
    }

    public boolean isInternetConnection() {
        return NetworkStateHelper.isNetworkAvailable(this);
    }

    /**
     * Prefers an apiInProgress view already in the subclass layout. Otherwise it inflates
     * api_in_progress and appends it to the content root, so the overlay draws above the existing
     * layout. The view is cached, so later calls only refresh apiInProgressBarView.
     */
    public void addApiInProgressView() {
        if (apiInProgressView == null)
        {
            apiInProgressView = findViewById(R.id.apiInProgress);
        }
        if (apiInProgressView == null)
        {
            ViewGroup decorView = (ViewGroup) findViewById(android.R.id.content);
            apiInProgressView = getLayoutInflater().inflate(R.layout.api_in_progress, null);
            decorView.addView(apiInProgressView);
        }
        apiInProgressBarView = apiInProgressView.findViewById(R.id.progressBar);
    }

    @Override
    public void showApiInProgressView() {
        // Hides the keyboard first so the overlay is not covered by it.
        hideKeyboardIfShown();//hide keyboard to make the process indicator view much readable

        addApiInProgressView();

        apiInProgressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideApiInProgressView() {
        if (apiInProgressView != null)
        {
            apiInProgressView.setVisibility(View.GONE);
        }

        // Also hides the suspended-account overlay if it is showing, so that overlay lasts only
        // until the next API request ends.
        if (blockSuspendedView == null || blockSuspendedView.getVisibility() != View.VISIBLE)
        {
            return;
        }
        blockSuspendedView.setVisibility(View.GONE);
    }

    /**
     * Hide keyboad if there is any EditText being in focus
     */
    public void hideKeyboardIfShown() {
        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
        hideKeyboardIfShown(rootView);
    }

    /**
     * Empty defaults; subclasses override the title and click handlers they need.
     */
    public void onTitleClicked() {
    }

    public void onClick(View v) {
    }

    //******************************************* API calls resources start *******************************************//
    @Override
    public boolean needToHandle() {
        return true;
    }

    /**
     * Default API error handling, used wherever this activity is passed as the error callback:
     * shows the server message in a non-cancelable dialog without a title.
     */
    @Override
    public void onError(Call call, ApiError apiError) {
        showAlertDialog(apiError.getMessage());
    }

    /**
     * Transport failures are ignored by default; the requests below each supply their own failure
     * handler where a message is needed.
     */
    @Override
    public void onFailure(Call call, Throwable error) {
    }

    /**
     * Checks the error code in a fixed order (suspended, then deactivated, then maintenance),
     * starts the matching flow and returns false. Callers return at once on false, so the generic
     * error message is not shown as well. Any other code returns true.
     */
    public boolean isAccountValid(ApiError apiError) {
        if (isSuspendedAccountError(apiError))
        {
            prepareToSuspendAccount(apiError.getMessage());
            return false;
        }

        if (isDeactivatedUserError(apiError))
        {
            deactivateUser(apiError);
            return false;
        }

        if (isMaintenanceError(apiError))
        {
            setMaintenanceMode(apiError.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Two codes mean a deactivated user, and both lead to the same sign-out flow.
     */
    boolean isDeactivatedUserError(ApiError apiError) {
        final int errorCode = apiError.getCode();

        return errorCode == Constants.ST_DEACTIVARED_USER_ERR_CODE || errorCode == Constants.ST_DEACTIVARED_USER_ERR_CODE_V2;
    }

    boolean isSuspendedAccountError(ApiError apiError) {
        return apiError.getCode() == Constants.ST_SUSPENDED_ACCOUNT_ERR;
    }

    boolean isMaintenanceError(ApiError apiError) {
        return apiError.getCode() == Constants.ST_MAINTENANCE_ERR;
    }

    /**
     * Handles a suspended account by offering a switch to another organization from the history
     * list. The first usable intellicode is offered in a non-cancelable dialog, and its OK starts
     * requestOrganizationChange. With no current organization, an empty history or no usable
     * intellicode, the suspended overlay is shown instead.
     */
    void prepareToSuspendAccount(final String msg) {
        if (suspendingAccount.isRunning()) return;
        // On the overlay paths the lock is released right away. On the switch path it stays set
        // until onOrganizationChangeSuccess or onOrganizationChangeFailure releases it, so
        // repeated suspended errors in the meantime do nothing.
        suspendingAccount.setRunning();

        Organization currentOrganization = DBHelper.getCurrentOrganization();
        if (currentOrganization == null)
        {
            showSuspendedView(msg);
            suspendingAccount.setFinished();
            return;
        }

        List<Organization> historyList = DBHelper.getHistoryList(currentOrganization.getId());
        if (historyList.isEmpty())
        {
            showSuspendedView(msg);
            suspendingAccount.setFinished();
            return;
        }

        // Takes the first entry, in the order DBHelper returns them, that is not null and has an
        // intellicode; later entries are not examined.
        String availableIntellicode = null;
        for (Organization organization : historyList)
        {
            if (organization == null || TextUtils.isEmpty(organization.getIntellicode()))
            {
                continue;
            }

            availableIntellicode = organization.getIntellicode();
            break;
        }

        if (TextUtils.isEmpty(availableIntellicode))
        {
            showSuspendedView(msg);
            suspendingAccount.setFinished();
            return;
        }

        final String availableIntellicodeFinal = availableIntellicode;
        showAlertDialog("", msg, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestOrganizationChange(availableIntellicodeFinal);
            }
        });
    }

    /**
     * Shows the server message once, then calls the maintenanceModeEstablished hook.
     * showAlertDialog does not wait for the user, so the lock is held only during this call and
     * only stops re-entry from within it.
     */
    private void setMaintenanceMode(String message) {
        if (maintenanceInProgress.isRunning()) return;
        maintenanceInProgress.setRunning();

        showAlertDialog(message);

        maintenanceInProgress.setFinished();

        maintenanceModeEstablished();
    }

    /**
     * Hook that runs after the maintenance message is shown; empty by default.
     */
    void maintenanceModeEstablished() {
    }

    /**
     * Inflates layout_account_suspended into the content root on first use and shows it again if
     * it was hidden. In both cases the message text is replaced with the latest one.
     */
    private void showSuspendedView(final String message) {
        if (blockSuspendedView == null)
        {
            ViewGroup decorView = (ViewGroup) findViewById(android.R.id.content);
            blockSuspendedView = getLayoutInflater().inflate(R.layout.layout_account_suspended, null);
            decorView.addView(blockSuspendedView);
        }
        else
        {
            if (blockSuspendedView.getVisibility() == View.GONE)
            {
                blockSuspendedView.setVisibility(View.VISIBLE);
            }
        }

        TextView suspendMsgTxt = (TextView) blockSuspendedView.findViewById(R.id.error_txt);
        suspendMsgTxt.setText(message);
    }

    /**
     * Reads the intellicode and organization id before the dialog appears, so the sign-out after
     * OK targets this account even if the stored current organization changes in the meantime.
     */
    void deactivateUser(ApiError apiError) {
        final String savedIntellicode = DBHelper.getIntellicode();
        final long savedOrgId = DBHelper.getCurrentOrganizationId();

        deactivateUser(apiError, savedIntellicode, savedOrgId);
    }

    /**
     * The lock stops a second deactivation dialog while one is pending. It is released in
     * onDeactivationLogoutResult after the logout request ends, and also in onLogoutSuccess.
     */
    void deactivateUser(final ApiError apiError, final String savedIntellicode, final long savedOrgId) {
        if (deactivatingUserTask.isRunning()) return;
        deactivatingUserTask.setRunning();

        //If the user was deactivated - sign out him
        showAlertDialog("", apiError.getMessage(), false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //unsubscribe from Firebase (USER and ORG channels, if possible)
                unsubscribeFromFirebaseDeactivated(savedIntellicode, savedOrgId);
                //perform Log out request (does not matter if it was successful)
                requestSavedUserDeactivationLogout(savedIntellicode, savedOrgId);
            }
        });
    }

    /**
     * Logout for a deactivated account. Success, a server error and a transport failure all
     * continue to onDeactivationLogoutResult, so the local cleanup happens whatever the server
     * answers.
     */
    public void requestSavedUserDeactivationLogout(final String intellicode, final long deactivatedOrgId) {
        if (!checkInternetConnectionAndInform())
        {
            return;
        }

        if (TextUtils.isEmpty(intellicode))
        {
            return;
        }

        ApiManager.getAccountAdapter().logout(new IApiCallBackSuccess<StopitResponse<UserData>>() {
            @Override
            public void onApiSuccess(StopitResponse<UserData> response) {
                onDeactivationLogoutResult(deactivatedOrgId);
            }
        }, new IApiCallBackError() {
            @Override
            public void showApiInProgressView() {
                StopitActivity.this.showApiInProgressView();
            }

            @Override
            public void hideApiInProgressView() {
                StopitActivity.this.hideApiInProgressView();
            }

            @Override
            public boolean needToHandle() {
                return true;
            }

            @Override
            public void onError(Call call, ApiError apiError) {
                onDeactivationLogoutResult(deactivatedOrgId);
            }

            @Override
            public void onFailure(Call call, Throwable error) {
                onDeactivationLogoutResult(deactivatedOrgId);
            }
        }, intellicode);
    }

    /**
     * Removes the deactivated organization locally. If it is not the current one, or nothing is
     * current, its terms-of-use acceptance is marked declined, its stored record is deleted and
     * the selector is refreshed. If it is the current one, the current data is cleared and the app
     * switches to another stored organization with an intellicode. When there is none, it saves
     * the deactivated-user state and closes every activity in the task.
     */
    public void onDeactivationLogoutResult(long deactivatedOrgId) {
        deactivatingUserTask.setFinished();

        //if the CURRENT Organization was deactivated by Admin, it needs to be removed
        long currentOrgId = DBHelper.getCurrentOrganizationId();
        if (currentOrgId == 0L || currentOrgId != deactivatedOrgId)
        {
            //non-current org was deactivated, we need to delete it, if it was stored as a separate Org item
            SharedPrefsHelper.setTermsOfUseDeclined(this, deactivatedOrgId);
            Organization deactivatedOrg = DBHelper.getOrganizationById(deactivatedOrgId);
            if (deactivatedOrg != null)
            {
                DBHelper.delete(deactivatedOrg);
            }
            refreshOrgSelectorView();
            return;
        }

        clearCurrentOrgInfo();

        //check if we have any another available organization(s)
        RealmResults<Organization> allOrganizationsList = DBHelper.getAllOrganizationsList();
        // An empty list here means clearCurrentOrgInfo has just removed the last stored
        // organization.
        if (allOrganizationsList.isEmpty())
        {
            //no more organizations were found - remember the deactivated user and close the app
            SharedPrefsHelper.saveDeactivatedUser(this);
            finishAffinity();
            return;
        }

        String availableIntellicode = null;
        for (Organization organization : allOrganizationsList)
        {
            if (organization == null || TextUtils.isEmpty(organization.getIntellicode()))
            {
                continue;
            }

            availableIntellicode = organization.getIntellicode();
            break;
        }

        if (TextUtils.isEmpty(availableIntellicode))
        {
            //no organization with an intellicode was found - remember the deactivated user and close the app
            SharedPrefsHelper.saveDeactivatedUser(this);
            finishAffinity();
            return;
        }

        // Perform change organization request
        requestOrganizationChange(availableIntellicode);
    }

    /**
     * Data counts as valid only if it is non-null, has a user with a non-empty intellicode, and
     * has an organization with a non-zero id; onStatusCheckSuccess ignores responses that fail
     * this.
     */
    boolean isResponseUserDataValid(UserData userData) {
        //if user intellicode or organization id is empty - the data is not valid
        if (userData == null)
        {
            return false;
        }

        User user = userData.getUser();
        if (user == null || TextUtils.isEmpty(user.getIntelliCode()))
        {
            return false;
        }

        Organization organization = userData.getOrganization();
        return organization != null && organization.getId() != 0L;
    }

    /**
     * Called when the user picks an organization in the selector. Id 0 is the top node and, like
     * an id not found in the database, opens the start screen without clearing the task. An
     * organization without an intellicode is ignored.
     */
    @Override
    public void changeOrganization(long organizationId) {
        if (!checkInternetConnectionAndInform())
        {
            return;
        }

        if (organizationId == 0L)
        {
            //the top node user has clicked
            showStartActivity(false);
            return;
        }

        Organization organization = DBHelper.getOrganizationById(organizationId);
        if (organization == null)
        {
            showStartActivity(false);
            return;
        }

        String intellicode = organization.getIntellicode();
        if (TextUtils.isEmpty(intellicode))
        {
            return;
        }

        // The picked id is passed as deactivatedOrgId, so that a deactivated-user answer from the
        // server removes this organization.
        requestOrganizationChange(intellicode, organizationId);
    }

    /**
     * Used where no particular organization should be removed on a deactivated-user error, so 0 is
     * passed for it.
     */
    void requestOrganizationChange(String intellicode) {
        requestOrganizationChange(intellicode, 0L);
    }

    /**
     * Asks the server to move the session to the organization behind the intellicode, then
     * decrypts the response body into UserData. A missing result or a transport failure ends in
     * onOrganizationChangeFailure with the generic change_org_err text; a server error shows its
     * own message.
     */
    void requestOrganizationChange(final String intellicode, final long deactivatedOrgId) {
        if (!checkInternetConnectionAndInform())
        {
            return;
        }

        ApiManager.getAccountAdapter().changeOrganization(new IApiCallBackSuccess<StopitResponse<String>>() {
            @Override
            public void onApiSuccess(StopitResponse<String> response) {
                UserData userData = response.getUserDataDecrypted();
                if (userData == null)
                {
                    onOrganizationChangeFailure(getString(R.string.change_org_err));
                    return;
                }

                onOrganizationChangeSuccess(userData);
            }
        }, new IApiCallBackError() {
            @Override
            public void showApiInProgressView() {
                StopitActivity.this.showApiInProgressView();
            }

            @Override
            public void hideApiInProgressView() {
                StopitActivity.this.hideApiInProgressView();
            }

            @Override
            public boolean needToHandle() {
                return true;
            }

            @Override
            public void onError(Call call, ApiError apiError) {
                // A deactivated-user error here starts sign-out for the intellicode that was being
                // switched to, not the stored one.
                if (isDeactivatedUserError(apiError))
                {
                    deactivateUser(apiError, intellicode, deactivatedOrgId);
                }
                else
                {
                    onOrganizationChangeFailure(apiError.getMessage());
                }
            }

            @Override
            public void onFailure(Call call, Throwable error) {
                onOrganizationChangeFailure(getString(R.string.change_org_err));
            }
        }, intellicode);
    }

    /**
     * Releases the suspension lock taken in prepareToSuspendAccount and replaces all stored user
     * data with the new organization's. It then either downloads that organization's branding
     * assets, which end in goToNextScreen, or goes straight to MainActivity.
     */
    void onOrganizationChangeSuccess(UserData userData) {
        suspendingAccount.setFinished();

        // Branding is cleared before saving, so the branding read back below belongs to the new
        // organization.
        BrandingHelper.clearBranding(true);
        DBHelper.saveAllUserData(userData);

        final Branding branding = DBHelper.getBranding();
        if (branding == null || !branding.isUrlsToDownload())
        {
            startMainActivity();
            return;
        }
        downloadBrandingAssets(branding);
    }

    /**
     * Also releases the suspension lock, so a later suspended error can try again.
     */
    void onOrganizationChangeFailure(String errorMsg) {
        suspendingAccount.setFinished();
        showAlertDialog(errorMsg);
    }

    //Check for problems (possibly, some terms may be changed for user from expert
    // panel in accordance with Organization rules
    // like restricted Media Upload, Media Detection, Chat access)
    public void statusCheck() {
        // Runs the check for the stored intellicode.
        statusCheck(DBHelper.getIntellicode());
    }

    /**
     * Silently refreshes stored user data from the server. When offline it returns without a
     * message, and the lock drops overlapping checks. The saved app language is sent along with
     * the intellicode.
     */
    public void statusCheck(final String intellicode) {
        if (!isInternetConnection())
        {
            //if there in no any internet connection we won't inform user
            return;
        }

        if (statusBeingChecked.isRunning()) return;
        statusBeingChecked.setRunning();

        final String language = LocaleHelper.getSavedLanguage(this);

        // Each callback path releases the lock before doing anything else, so trouble in the later
        // handling does not leave checks blocked.
        IApiCallBackSuccess<StopitResponse<String>> successCallBack = new IApiCallBackSuccess<StopitResponse<String>>() {
            @Override
            public void onApiSuccess(StopitResponse<String> response) {
                statusBeingChecked.setFinished();

                UserData userData = response.getUserDataDecrypted();
                if (userData == null)
                {
                    onStatusCheckFailure();
                    return;
                }

                onStatusCheckSuccess(userData);
            }
        };

        IApiCallBackError errorCallBack = new IApiCallBackError() {
            @Override
            public void showApiInProgressView() {
                StopitActivity.this.showApiInProgressView();
            }

            @Override
            public void hideApiInProgressView() {
                StopitActivity.this.hideApiInProgressView();
            }

            @Override
            public boolean needToHandle() {
                return true;
            }

            @Override
            public void onError(Call call, ApiError apiError) {
                statusBeingChecked.setFinished();
                // Account-level errors start their own flow; any other error goes to the silent
                // onStatusCheckFailure.
                if (!isAccountValid(apiError))
                {
                    return;
                }

                onStatusCheckFailure();
            }

            @Override
            public void onFailure(Call call, Throwable error) {
                statusBeingChecked.setFinished();
                onStatusCheckFailure();
            }
        };

        ApiManager.getAccountAdapter()
                .statusCheck(successCallBack, errorCallBack, intellicode, language);
    }

    /**
     * Saves fresh user data and downloads branding assets only when they changed. The old logo and
     * background URLs are read before the branding is cleared, then compared with the new ones.
     * Example: old logo a with no background, against new logo a with background b, triggers a
     * download; equal pairs, including two nulls, do not.
     */
    void onStatusCheckSuccess(UserData userData) {
        if (userData == null)
        {
            showAlertDialog(R.string.unknown_err_msg);
            return;
        }

        if (!isResponseUserDataValid(userData))
        {
            return;
        }

        //get urls of Branding assets as it is known at the moment (if there is any Branding in DB)
        Branding currentBranding = DBHelper.getBranding();
        String currentBrandingLogoUrl = null;
        String currentBrandingImageUrl = null;
        if (currentBranding != null)
        {
            currentBrandingLogoUrl = currentBranding.getLogoUrl();
            currentBrandingImageUrl = currentBranding.getBgImageUrl();
        }

        BrandingHelper.clearBranding(false);
        DBHelper.saveUserData(userData);

        // If the new data has no branding, there is nothing to download; the stored data is
        // already updated.
        final Branding newBranding = DBHelper.getBranding();
        if (newBranding == null)
        {
            return;
        }

        String newBrandingLogoUrl = newBranding.getLogoUrl();
        String newBrandingImageUrl = newBranding.getBgImageUrl();
        // TextUtils.equals treats two nulls as equal, so a branding that never had a background
        // does not trigger a download on that account.
        if (!(TextUtils.equals(currentBrandingLogoUrl, newBrandingLogoUrl)) || !(TextUtils.equals
                (currentBrandingImageUrl, newBrandingImageUrl)))
        {
            //branding assets have changed - download the new ones
            downloadBrandingAssets(newBranding);
            return;
        }
    }

    void onStatusCheckFailure() {
        //failures of the status check are not reported to the user
    }

    /**
     * Registers with an access code. Server errors go straight to the default onError alert,
     * without the account checks that the organization-id variant performs. A successful response
     * goes to onLoginSuccess together with the code, so it can be stored.
     */
    void performLogin(final String accessCode) {
        if (!checkInternetConnectionAndInform())
        {
            return;
        }

        ApiManager.getAccountAdapter().register(new IApiCallBackSuccess<StopitResponse<UserData>>() {
            @Override
            public void onApiSuccess(StopitResponse<UserData> response) {
                UserData userData = response.getData();
                onLoginSuccess(userData, accessCode, null);
            }
        }, new IApiCallBackError() {
            @Override
            public void showApiInProgressView() {
                StopitActivity.this.showApiInProgressView();
            }

            @Override
            public void hideApiInProgressView() {
                StopitActivity.this.hideApiInProgressView();
            }

            @Override
            public boolean needToHandle() {
                return true;
            }

            @Override
            public void onError(Call call, ApiError apiError) {
                StopitActivity.this.onError(call, apiError);
            }

            @Override
            public void onFailure(Call call, Throwable error) {
                onLoginFailure();
            }
        }, accessCode);
    }

    void performLogin(long organizationId) {
        performLogin(organizationId, null);
    }

    /**
     * Registers by organization id; orgAddress, when given, is carried on to the terms-of-use
     * screen.
     */
    void performLogin(final long organizationId, final String orgAddress) {
        if (!checkInternetConnectionAndInform())
        {
            return;
        }

        ApiManager.getAccountAdapter().register(new IApiCallBackSuccess<StopitResponse<UserData>>() {
            @Override
            public void onApiSuccess(StopitResponse<UserData> response) {
                UserData userData = response.getData();
                onLoginSuccess(userData, null, orgAddress);
            }
        }, new IApiCallBackError() {
            @Override
            public void showApiInProgressView() {
                StopitActivity.this.showApiInProgressView();
            }

            @Override
            public void hideApiInProgressView() {
                StopitActivity.this.hideApiInProgressView();
            }

            @Override
            public boolean needToHandle() {
                return true;
            }

            @Override
            public void onError(Call call, ApiError apiError) {
                if (!isAccountValid(apiError))
                {
                    return;
                }

                StopitActivity.this.onError(call, apiError);
            }

            @Override
            public void onFailure(Call call, Throwable error) {
                onLoginFailure();
            }
        }, organizationId);
    }

    void onLoginSuccess(UserData userData, String accessCode) {
        onLoginSuccess(userData, accessCode, null);
    }

    /**
     * Handles two kinds of success. With a user intellicode the login is complete, and the
     * terms-of-use screen opens with the serialized UserData. Without one, the response lists
     * organizations instead, and they are stored so the user can pick one in
     * SearchOrganizationActivity, starting at the parent. An empty list, a zero parent id or a
     * missing organization object each show the unknown error.
     */
    void onLoginSuccess(UserData userData, String accessCode, String orgAddress) {
        if (userData == null)
        {
            showAlertDialog(R.string.unknown_err_msg);
            return;
        }

        User user = userData.getUser();
        List<OrgsTreeEntity> organizations = userData.getOrganizations();

        //We'll check whether the User's data is properly parsed. At least, User Intellicode
        // should NOT be empty in case of full success
        if (user == null || TextUtils.isEmpty(user.getIntelliCode()))
        {
            //if there are Organizations inside - the user should choose one from some list
            if (organizations == null || organizations.size() <= 0)
            {
                showAlertDialog(R.string.unknown_err_msg);
                return;
            }

            // The organizations tree is stored before the search screen opens; startMainActivity
            // and onLogout clear it again later.
            DBHelper.save(organizations);

            long parentOrgId = userData.getParentOrgId();
            String parentOrgName = userData.getParentOrgName();

            if (parentOrgId == 0L)
            {
                showAlertDialog(R.string.unknown_err_msg);
                return;
            }
            startOrganizationSearchActivity(parentOrgId, parentOrgName, true);
            return;
        }

        Organization organization = userData.getOrganization();
        if (organization == null)
        {
            showAlertDialog(R.string.unknown_err_msg);
            return;
        }

        //save valid accessCode, if relevant
        if (!TextUtils.isEmpty(accessCode))
        {
            // Stored under the organization id that the server returned; an empty code, as from
            // the organization-id login, is not stored.
            SharedPrefsHelper.saveAccessCodeForOrganization(this, accessCode
                    , organization.getId());
        }
        startTermsOfUseActivity(userData, orgAddress);
    }

    void onLoginFailure() {
        showAlertDialog(R.string.unknown_err_msg);
    }

    /**
     * Starts logout by unsubscribing from the user and organization messaging topics.
     * userUnsubscribed sends the logout request itself once the counter reaches zero. The overlay
     * shown here stays up until then, or until an unsubscription fails.
     */
    public void requestLogout() {
        showApiInProgressView();
        unsubscribeFromFirebase();
    }

    /**
     * Fire-and-forget unsubscription for a deactivated account. The true flag makes the completion
     * handler return early, so neither the topic counter nor any dialog is touched.
     */
    private void unsubscribeFromFirebaseDeactivated(final String intellicode, final long orgId) {
        String userTopicName;
        String orgTopicName;
        if (!TextUtils.isEmpty(intellicode))
        {
            userTopicName = FirebaseHelper.getUserChannel(intellicode);
            unsubscribe(userTopicName, true);
        }

        if (orgId != 0L)
        {
            orgTopicName = FirebaseHelper.getOrgChannel(orgId);
            unsubscribe(orgTopicName, true);
        }
    }

    /**
     * Sets the join counter to 2, for the user and organization topics, before either request
     * starts, so a fast completion cannot reach zero early.
     */
    private void unsubscribeFromFirebase() {
        //user and organization topics
        this.firebaseTopicsCount.set(2);

        String userTopicName;
        String orgTopicName;

        String intellicode = DBHelper.getIntellicode();
        if (!TextUtils.isEmpty(intellicode))
        {
            userTopicName = FirebaseHelper.getUserChannel(intellicode);
            unsubscribe(userTopicName, false);
        }

        Organization organization = DBHelper.getCurrentOrganization();
        if (organization == null || organization.getId() == 0L)
        {
            return;
        }
        orgTopicName = FirebaseHelper.getOrgChannel(organization.getId());
        unsubscribe(orgTopicName, false);
    }

    /**
     * Listeners added to a Task without an executor run on the main thread, so the dialog and view
     * calls in the handler are allowed. A failed unsubscription hides the overlay, shows an error,
     * and does not send the logout.
     */
    private void unsubscribe(final String topicName, final boolean isDeactivated) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (isDeactivated)
                        {
                            return;
                        }
                        if (!task.isSuccessful())
                        {
                            Log.d("FirebaseHelper", "unsubscribeFromTopic " + topicName + " " +
                                    "failed!");
                            userUnsubscribtionJobFailed();
                            showAlertDialog(R.string.unknown_err_msg);
                            return;
                        }

                        Log.d("FirebaseHelper", "unsubscribeFromTopic " + topicName + " " +
                                "success!");
                        userUnsubscribed();
                    }
                });
    }

    /**
     * Only the completion that brings the counter to zero hides the overlay and sends the logout
     * request.
     */
    private void userUnsubscribed() {
        if (firebaseTopicsCount.decrementAndGet() == 0)
        {
            hideApiInProgressView();
            startLogout();
        }
    }

    /**
     * Only hides the overlay; the counter is left as it is.
     */
    private void userUnsubscribtionJobFailed() {
        hideApiInProgressView();
    }

    //method performs api request for logging out from organization and user sessions
    public void startLogout() {
        // Logs out the intellicode that is stored right now.
        String savedIntellicode = DBHelper.getIntellicode();
        requestLogout(savedIntellicode);
    }

    /**
     * Logout request for the given intellicode. A server error is treated like success, so the
     * local data is still cleared. Only a transport failure goes to onLogoutFailure, which does
     * nothing by default, and the local session then stays in place.
     */
    public void requestLogout(final String intellicode) {
        if (!checkInternetConnectionAndInform())
        {
            return;
        }

        ApiManager.getAccountAdapter().logout(new IApiCallBackSuccess<StopitResponse<UserData>>() {
            @Override
            public void onApiSuccess(StopitResponse<UserData> response) {
                onLogoutSuccess();
            }
        }, new IApiCallBackError() {
            @Override
            public void showApiInProgressView() {
                StopitActivity.this.showApiInProgressView();
            }

            @Override
            public void hideApiInProgressView() {
                StopitActivity.this.hideApiInProgressView();
            }

            @Override
            public boolean needToHandle() {
                return true;
            }

            @Override
            public void onError(Call call, ApiError apiError) {
                onLogoutSuccess();
            }

            @Override
            public void onFailure(Call call, Throwable error) {
                onLogoutFailure();
            }
        }, intellicode);
    }

    /**
     * Clears the current organization, releases the deactivation lock, then switches to the first
     * remaining organization that has an intellicode. With none left, the start screen opens and
     * the back stack is cleared.
     */
    public void onLogoutSuccess() {
        clearCurrentOrgInfo();
        deactivatingUserTask.setFinished();

        //check what organizations are available for the user
        RealmResults<Organization> allOrganizationsList = DBHelper.getAllOrganizationsList();
        //if there are no other organization - send the user to the very first Activity
        if (allOrganizationsList.isEmpty())
        {
            showStartActivity(true);
            return;
        }

        //switch to the first organization that has an intellicode
        String intellicode = null;
        for (Organization organization : allOrganizationsList)
        {
            if (organization == null)
            {
                continue;
            }

            if (TextUtils.isEmpty(organization.getIntellicode()))
            {
                continue;
            }

            intellicode = organization.getIntellicode();
            break;
        }

        if (TextUtils.isEmpty(intellicode))
        {
            showStartActivity(true);
        }
        else
        {
            requestOrganizationChange(intellicode);
        }
    }

    //Remove data of the current organization
    void clearCurrentOrgInfo() {
        // Branding is cleared even when no current organization is stored. Otherwise the
        // organization's terms-of-use acceptance is marked declined, so signing in again shows the
        // terms, its record is deleted, and onLogout wipes the session data.
        BrandingHelper.clearBranding(true);

        Organization organization = DBHelper.getCurrentOrganization();
        if (organization == null)
        {
            return;
        }
        SharedPrefsHelper.setTermsOfUseDeclined(this, organization.getId());
        DBHelper.delete(organization);
        onLogout();
    }

    /**
     * Clears the session data held by DBHelper and the stored organizations tree.
     */
    void onLogout() {
        DBHelper.onLogout();
        DBHelper.clear(OrgsTreeEntity.class);
    }

    void onLogoutFailure() {
    }

    /**
     * Opens the app's first screen: productId values 2 and 3 use AlternativeStartActivity, any
     * other value BeginActivity. With clearTask the back stack is replaced.
     */
    void showStartActivity(boolean clearTask) {
        final String applicationId = getString(R.string.productId);
        Intent startIntent;
        if ("2".equals(applicationId) || "3".equals(applicationId))
        {
            startIntent = new Intent(this, AlternativeStartActivity.class);
        }
        else
        {
            startIntent = new Intent(this, BeginActivity.class);
        }

        if (clearTask)
        {
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        // The extra carries the opposite of clearTask, so a call with true puts false into
        // isClearTask.
        startIntent.putExtra("isClearTask", !clearTask);
        startActivity(startIntent);
    }

    /**
     * Opens AlternativeStartActivity on top of the current stack, with isClearTask set to true.
     */
    void showAlternativeStartActivity() {
        Intent alternativeStartIntent = new Intent(this, AlternativeStartActivity.class);
        alternativeStartIntent.putExtra("isClearTask", true);
        startActivity(alternativeStartIntent);
    }

    /**
     * Sends the terms-of-use acceptance for the intellicode in the given data, and errors go to
     * this activity's default onError. A missing user or an empty intellicode shows the unknown
     * error without sending anything.
     */
    void acceptTermsOfUse(final UserData userData) {
        if (!checkInternetConnectionAndInform())
        {
            return;
        }

        if (userData == null || userData.getUser() == null)
        {
            showAlertDialog(R.string.unknown_err_msg);
            return;
        }

        User user = userData.getUser();
        if (user == null || TextUtils.isEmpty(user.getIntelliCode()))
        {
            showAlertDialog(R.string.unknown_err_msg);
            return;
        }
        String intellicode = user.getIntelliCode();

        IApiCallBackSuccess<StopitResponse<Void>> successCallBack = new IApiCallBackSuccess<StopitResponse<Void>>() {
            @Override
            public void onApiSuccess(StopitResponse<Void> response) {
                onAcceptTermsOfUseSuccess(userData);
            }
        };

        ApiManager.getAccountAdapter().acceptTermsOfUse(successCallBack, this, intellicode);
    }

    /**
     * After acceptance, the stored data is replaced and the messaging topics are subscribed.
     * Acceptance is recorded for the organization that is now current, which is read after the
     * save, so it is the new one. The branding from the response then decides between downloading
     * assets and opening MainActivity.
     */
    void onAcceptTermsOfUseSuccess(UserData userData) {
        if (userData == null)
        {
            showAlertDialog(R.string.unknown_err_msg);
            return;
        }
        //clear all previous data before save new Branding if any
        BrandingHelper.clearBranding(true);
        // Branding is cleared first, so only the branding from this response is stored.
        DBHelper.saveAllUserData(userData);

        //subscribe the User to proper Firebase topics
        FirebaseHelper.subscribeToTopic();
        //notify that the ToU for the Organization are accepted
        long organizationId = DBHelper.getCurrentOrganizationId();
        SharedPrefsHelper.setTermsOfUseAccepted(this, organizationId);

        Branding branding = userData.getBranding();
        if (branding == null || !branding.isUrlsToDownload())
        {
            startMainActivity();
            return;
        }
        downloadBrandingAssets(branding);
    }

    /**
     * Submits a new incident with the saved language, decrypting the response into an
     * IncidentDataWrapper. A missing wrapper or incident, or a transport failure, calls
     * onSubmitIncidentFailure; a success passes on the incident and the after-hours message.
     */
    void submitIncident(Incident incident) {
        IApiCallBackSuccess<StopitResponse<String>> successCallBack = new IApiCallBackSuccess<StopitResponse<String>>() {
            @Override
            public void onApiSuccess(StopitResponse<String> response) {
                IncidentDataWrapper incidentDataWrapper = response.getIncidentDataWrapperDecrypted();
                if (incidentDataWrapper == null)
                {
                    onSubmitIncidentFailure();
                    return;
                }

                Incident incident = incidentDataWrapper.getIncident();
                String afterHoursMsg = incidentDataWrapper.getAfterHoursMessage();

                if (incident == null)
                {
                    onSubmitIncidentFailure();
                    return;
                }
                onSubmitIncidentSuccess(incident, afterHoursMsg);
            }
        };

        IApiCallBackError callBackError = new IApiCallBackError() {
            @Override
            public void showApiInProgressView() {
                StopitActivity.this.showApiInProgressView();
            }

            @Override
            public void hideApiInProgressView() {
                StopitActivity.this.hideApiInProgressView();
            }

            @Override
            public boolean needToHandle() {
                return true;
            }

            @Override
            public void onError(Call call, ApiError apiError) {
                if (!isAccountValid(apiError))
                {
                    return;
                }

                // The failure hook runs only once the user presses OK on the server message.
                showAlertDialog("", apiError.getMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onSubmitIncidentFailure();
                    }
                });
            }


            @Override
            public void onFailure(Call call, Throwable error) {
                onSubmitIncidentFailure();
            }
        };

        String language = getSavedLanguage();
        ApiManager.getIncidentsAdapter().submitIncident(successCallBack, callBackError, incident, language);
    }

    void onSubmitIncidentSuccess(Incident incident, String afterHoursMessage) {
    }

    void onSubmitIncidentFailure() {
    }

    /**
     * The uploader calls this as each file starts: it shows the upload overlay and adds a progress
     * row named after the file, which onProgressChanged later finds by name.
     */
    @Override
    public void onUploadStarted(String fileName) {
        showUploadInProgressView();
        StopitProgressItem stopitProgressItem = new StopitProgressItem(this);
        stopitProgressItem.setFileName(fileName);
        progressItems.add(stopitProgressItem);
        progressItemsContainer.addView(stopitProgressItem);
    }

    /**
     * Marks the attachment as uploaded and reports it on the incident stored by
     * requestIncidentUpdateInitial; the result of that per-file update decrements
     * uploadFilesCount.
     */
    @Override
    public void onUploadFinished(final IncidentAttachment incidentAttachment, final String intellicode, final String salt) {
        incidentAttachment.setUploadStatus(1);
        requestIncidentUpdate(incidentToUpdateId, incidentAttachment, intellicode, salt);
    }

    /**
     * A failed upload counts as one finished file, carrying the upload error message.
     */
    @Override
    public void onUploadFailed() {
        String errMsg = getString(R.string.incident_media_upload_err);
        onUpdateIncidentFailure(errMsg);
    }

    /**
     * Updates the first row whose file name matches; progress for a name that has no row is
     * ignored.
     */
    @Override
    public void onProgressChanged(String fileName, long bytesTotal, long bytesDone) {
        for (StopitProgressItem progressItem : progressItems)
        {
            if (!progressItem.isEqual(fileName))
            {
                continue;
            }

            progressItem.setProgress(bytesTotal, bytesDone);
            break;
        }
    }

    /**
     * Uses the stored intellicode and salt and the current organization's id, so a current
     * organization must be stored.
     */
    void requestIncidentUpdateInitial(long incidentId, List<MediaItem> mediaItems) {
        requestIncidentUpdateInitial(incidentId, mediaItems, DBHelper.getIntellicode(), DBHelper.getSalt(),
                DBHelper.getCurrentOrganization().getId());
    }

    //registers the attachments at the incident first, then the files are uploaded
    void requestIncidentUpdateInitial(final long incidentId, List<MediaItem> mediaItems, final String intellicode,
                                      final String salt, long organizationId) {
        // First step of attaching media. Each media item becomes an IncidentAttachment with a
        // remote path built from the incident id, the file name and the organization id. The whole
        // list is then registered on the incident in one update, and the files are uploaded only
        // after that succeeds.
        final List<IncidentAttachment> attachments = new ArrayList<>();
        // Stored before any upload starts, so onUploadFinished knows which incident each finished
        // file belongs to.
        this.incidentToUpdateId = incidentId;
        for (MediaItem mediaItem : mediaItems)
        {
            File file = new File(mediaItem.getPath());
            attachments.add(new IncidentAttachment(this, file,
                    AmazonHelper.getAttachmentsDirectory(incidentId, file.getName(), organizationId),
                    mediaItem.isSensitive()));
        }

        showApiInProgressView();

        IApiCallBackSuccess<StopitResponse<String>> successCallBack = new IApiCallBackSuccess<StopitResponse<String>>() {
            @Override
            public void onApiSuccess(StopitResponse<String> response) {
                // Decrypted with the intellicode and salt passed to this method rather than the
                // stored ones.
                IncidentDataWrapper incidentDataWrapper = response.getIncidentDataWrapperDecrypted(intellicode,
                        salt);
                boolean isResponseValid = !(incidentDataWrapper == null || incidentDataWrapper.getIncident() ==
                        null);

                if (!isResponseValid)
                {
                    String msgTxt = getString(R.string.incident_update_err);
                    onUpdateIncidentInitialFailure(msgTxt);
                    return;
                }

                onUpdateIncidentInitialSuccess(attachments, intellicode, salt);
            }
        };

        IApiCallBackError errorCallback = new IApiCallBackError() {
            @Override
            public void showApiInProgressView() {
                StopitActivity.this.showApiInProgressView();
            }

            @Override
            public void hideApiInProgressView() {
                StopitActivity.this.hideApiInProgressView();
            }

            @Override
            public void onError(Call call, ApiError apiError) {
                if (!isAccountValid(apiError))
                {
                    return;
                }

                onUpdateIncidentInitialFailure(apiError.getMessage());
            }

            @Override
            public void onFailure(Call call, Throwable error) {
                String msgTxt = getString(R.string.incident_update_err);
                onUpdateIncidentInitialFailure(msgTxt);
            }

            @Override
            public boolean needToHandle() {
                return true;
            }
        };

        ApiManager.getIncidentsAdapter().updateIncident(successCallBack, errorCallback, incidentId, attachments,
                intellicode, salt);
    }

    /**
     * Sets the counter to the number of attachments before any upload starts, then starts one
     * upload per attachment, with this activity as the progress and result callback. The Handler
     * is bound to the looper of the calling thread.
     */
    void onUpdateIncidentInitialSuccess(List<IncidentAttachment> attachments, String intellicode, String salt) {
        Log.d("StopitActivity", "MediaAttachments incident initial update success count " + attachments.size());
        uploadFilesCount.set(attachments.size());
        for (IncidentAttachment attachment : attachments)
        {
            AmazonHelper.sendMedia(getBaseContext(), attachment, this, new Handler(), intellicode, salt);
        }
    }

    void onUpdateIncidentInitialFailure(String errMsg) {
    }

    /**
     * Per-file update using the stored intellicode and salt.
     */
    void requestIncidentUpdate(long incidentId, IncidentAttachment incidentAttachment) {
        String intellicode = DBHelper.getIntellicode();
        String salt = DBHelper.getSalt();

        requestIncidentUpdate(incidentId, incidentAttachment, intellicode, salt);
    }

    /**
     * Reports one uploaded attachment on the incident. Success saves the returned incident. A
     * missing incident, a server error other than the account ones, or a transport failure each
     * count as a failed file. Both outcomes decrement uploadFilesCount.
     */
    void requestIncidentUpdate(final long incidentId, final IncidentAttachment incidentAttachment, final String
            intellicode, final String salt) {
        final List<IncidentAttachment> endpoints = new ArrayList<>();
        endpoints.add(incidentAttachment);

        IApiCallBackSuccess<StopitResponse<String>> successCallBack = new IApiCallBackSuccess<StopitResponse<String>>() {
            @Override
            public void onApiSuccess(StopitResponse<String> response) {
                IncidentDataWrapper incidentDataWrapper = response.getIncidentDataWrapperDecrypted(intellicode,
                        salt);
                boolean isResponseValid = !(incidentDataWrapper == null || incidentDataWrapper.getIncident() ==
                        null);

                if (!isResponseValid)
                {
                    String msgTxt = getString(R.string.incident_media_upload_err);
                    onUpdateIncidentFailure(msgTxt);
                    return;
                }

                String afterHoursMsg = incidentDataWrapper.getAfterHoursMessage();
                onUpdateIncidentSuccess(incidentDataWrapper.getIncident(), afterHoursMsg);
            }
        };

        IApiCallBackError errorCallback = new IApiCallBackError() {
            @Override
            public void showApiInProgressView() {
                StopitActivity.this.showApiInProgressView();
            }

            @Override
            public void hideApiInProgressView() {
                StopitActivity.this.hideApiInProgressView();
            }

            @Override
            public void onError(Call call, ApiError apiError) {
                if (!isAccountValid(apiError))
                {
                    return;
                }

                onUpdateIncidentFailure(apiError.getMessage());
            }

            @Override
            public void onFailure(Call call, Throwable error) {
                String msgTxt = getString(R.string.incident_update_err);
                onUpdateIncidentFailure(msgTxt);
            }

            @Override
            public boolean needToHandle() {
                return true;
            }
        };

        ApiManager.getIncidentsAdapter().updateIncident(successCallBack, errorCallback, incidentId, endpoints,
                intellicode, salt);
    }

    /**
     * Saves the incident and, if this was the last file, ends the batch. Example: with 3 files the
     * counter goes from 3 to 2, 1 and 0, and only the third result hides the overlay and calls
     * onUpdateIncidentFinished with its after-hours message.
     */
    void onUpdateIncidentSuccess(Incident incident, String afterHoursMessage) {
        DBHelper.save(incident);

        if (uploadFilesCount.decrementAndGet() == 0)
        {
            hideUploadInProgressView();
            onUpdateIncidentFinished(afterHoursMessage);
        }
    }

    /**
     * A failure also counts as a finished file, so a mixed batch still ends. The message passed to
     * onUpdateIncidentFinished comes from whichever file finishes last, success or failure.
     */
    void onUpdateIncidentFailure(String errMsg) {
        if (uploadFilesCount.decrementAndGet() == 0)
        {
            hideUploadInProgressView();
            onUpdateIncidentFinished(errMsg);
        }
    }

    /**
     * Hook called once per attachment batch with the message of the last file to finish; empty by
     * default.
     */
    void onUpdateIncidentFinished(String successMsg) {
    }

    /**
     * Empty by default; subclasses that attach media override it.
     */
    void updateIncident(long incidentId, List<MediaItem> mediaItems) {
    }

    /**
     * Fetches the incident list, with a lock against overlapping refreshes that every callback
     * path releases first. The list is decrypted from the response and passed on as it is.
     */
    void requestIncidentsList() {
        if (incidentsBeingRefreshed.isRunning())
        {
            return;
        }
        incidentsBeingRefreshed.setRunning();

        IApiCallBackSuccess<StopitResponse<String>> successCallback = new IApiCallBackSuccess<StopitResponse<String>>() {
            @Override
            public void onApiSuccess(StopitResponse<String> response) {
                incidentsBeingRefreshed.setFinished();

                List<Incident> incidentList = response.getIncidentsListDecrypted();
                onRequestIncidentsSuccess(incidentList);
            }
        };
        IApiCallBackError errorCallback = new IApiCallBackError() {

            @Override
            public void showApiInProgressView() {
                StopitActivity.this.showApiInProgressView();
            }

            @Override
            public void hideApiInProgressView() {
                StopitActivity.this.hideApiInProgressView();
            }

            @Override
            public boolean needToHandle() {
                return true;
            }

            @Override
            public void onError(Call call, ApiError apiError) {
                // Released before the account check, so a later refresh is still possible after a
                // suspended or deactivated error.
                incidentsBeingRefreshed.setFinished();

                if (!isAccountValid(apiError))
                {
                    return;
                }

                String msgText = apiError.getMessage();
                onRequestIncidentsFailure(msgText);
            }

            @Override
            public void onFailure(Call call, Throwable error) {
                incidentsBeingRefreshed.setFinished();

                String msgText = getString(R.string.incidents_list_request_failed);
                onRequestIncidentsFailure(msgText);
            }
        };

        ApiManager.getIncidentsAdapter().requestIncidentsList(successCallback, errorCallback);
    }

    void onRequestIncidentsSuccess(List<Incident> incidentList) {
        //it's reasonable to override this method where it could be needed
    }

    void onRequestIncidentsFailure(String errorMsg) {
        //it's reasonable to override this method where it could be needed
    }

    /**
     * Fetches one incident after an online check. Errors use this activity's default onError, and
     * the decrypted incident goes to onRequestIncidentByIdSuccess.
     */
    void requestIncidentById(long incidentId) {
        if (!checkInternetConnectionAndInform())
        {
            return;
        }

        IApiCallBackSuccess<StopitResponse<String>> successCallBack = new IApiCallBackSuccess<StopitResponse<String>>() {
            @Override
            public void onApiSuccess(StopitResponse<String> response) {
                Incident incidentRetrieved = response.getIncidentDecrypted();

                onRequestIncidentByIdSuccess(incidentRetrieved);
            }
        };

        ApiManager.getIncidentsAdapter().getIncidentById(successCallBack, this, incidentId);
    }

    //Called with the Incident retrieved by its id
    void onRequestIncidentByIdSuccess(Incident incidentRetrieved) {

    }

    //Request data of one Incident via incidentId and code
    void requestIncidentByIdAndCode(long incidentId, String intellicode) {
        // Looks up an incident by its id and an intellicode. Unlike most responses here, the
        // lookup data is read from getData with no decryption step. Server errors other than the
        // account ones show the default alert; a transport failure shows
        // incident_by_id_and_code_err.
        if (!checkInternetConnectionAndInform())
        {
            return;
        }

        IApiCallBackSuccess<StopitResponse<LookupData>> successCallBack = new IApiCallBackSuccess<StopitResponse<LookupData>>() {
            @Override
            public void onApiSuccess(StopitResponse<LookupData> response) {
                LookupData lookupData = response.getData();

                onRequestIncidentByIdAndCodeSuccess(lookupData);
            }
        };

        IApiCallBackError errorCallBack = new IApiCallBackError() {
            @Override
            public void showApiInProgressView() {
                StopitActivity.this.showApiInProgressView();
            }

            @Override
            public void hideApiInProgressView() {
                StopitActivity.this.hideApiInProgressView();
            }

            @Override
            public boolean needToHandle() {
                return true;
            }

            @Override
            public void onError(Call call, ApiError apiError) {
                if (!isAccountValid(apiError))
                {
                    return;
                }

                StopitActivity.this.onError(call, apiError);
            }

            @Override
            public void onFailure(Call call, Throwable error) {
                onRequestIncidentByIdAndCodeFailure();
            }
        };

        ApiManager.getIncidentsAdapter().getIncidentByIdAndCode(successCallBack, errorCallBack, incidentId, intellicode);
    }

    void onRequestIncidentByIdAndCodeSuccess(LookupData lookupData) {

    }

    void onRequestIncidentByIdAndCodeFailure() {
        showAlertDialog(R.string.incident_by_id_and_code_err);
    }

    /**
     * Fetches the dynamic questions in the saved language. Server errors pass their own message to
     * the failure hook; transport failures pass a fixed string.
     */
    void requestDynamicQuestions() {

        String language = getSavedLanguage();

        IApiCallBackSuccess<StopitResponse<String>> successCallBack = new IApiCallBackSuccess<StopitResponse<String>>() {
            @Override
            public void onApiSuccess(StopitResponse<String> response) {
                QuestionsDataWrapper questionsDataWrapper = response.getDynamicQuestionsDecrypted();
                onRequestDynamicQuestionsSuccess(questionsDataWrapper);
            }
        };

        IApiCallBackError errorCallBack = new IApiCallBackError() {

            @Override
            public void showApiInProgressView() {
                StopitActivity.this.showApiInProgressView();
            }

            @Override
            public void hideApiInProgressView() {
                StopitActivity.this.hideApiInProgressView();
            }

            @Override
            public boolean needToHandle() {
                return true;
            }

            @Override
            public void onError(Call call, ApiError apiError) {
                if (!isAccountValid(apiError))
                {
                    return;
                }

                onRequestDynamicQuestionsFailure(apiError.getMessage());
            }

            @Override
            public void onFailure(Call call, Throwable error) {
                String errMsg = getString(R.string.dynamic_questions_request_failure);
                onRequestDynamicQuestionsFailure(errMsg);
            }
        };

        ApiManager.getIncidentsAdapter().getDynamicQuestions(successCallBack, errorCallBack, language);
    }

    void onRequestDynamicQuestionsSuccess(QuestionsDataWrapper questionsDataWrapper) {
        //it's reasonable to override this where it could be needed
    }

    void onRequestDynamicQuestionsFailure(String errMsg) {
        //it's reasonable to override this where it could be needed
    }

    /**
     * Fetches the inbox broadcast list and drops calls while one is already running. The messages
     * are read from the wrapper returned by getData.
     */
    void requestBroadcastMessages() {
        if (broadcastsBeingRefreshed.isRunning()) return;
        broadcastsBeingRefreshed.setRunning();

        IApiCallBackSuccess<StopitResponse<BroadcastListWrapper>> successCallBack = new IApiCallBackSuccess<StopitResponse<BroadcastListWrapper>>() {
            @Override
            public void onApiSuccess(StopitResponse<BroadcastListWrapper> response) {

                broadcastsBeingRefreshed.setFinished();

                BroadcastListWrapper broadcastListWrapper = response.getData();

                onRetrieveBroadcastMessagesSuccess(broadcastListWrapper.getMessages());
            }
        };


        IApiCallBackError callBackError = new IApiCallBackError() {
            @Override
            public void showApiInProgressView() {
                StopitActivity.this.showApiInProgressView();
            }

            @Override
            public void hideApiInProgressView() {
                StopitActivity.this.hideApiInProgressView();
            }

            @Override
            public boolean needToHandle() {
                return true;
            }


            @Override
            public void onError(Call call, ApiError apiError) {
                broadcastsBeingRefreshed.setFinished();
                if (!isAccountValid(apiError))
                {
                    return;
                }

                onRetrieveBroadcastMessagesFailure(apiError.getMessage());
            }

            @Override
            public void onFailure(Call call, Throwable error) {
                broadcastsBeingRefreshed.setFinished();
                String errMsg = getString(R.string.unknown_broadcasts_err_msg);
                onRetrieveBroadcastMessagesFailure(errMsg);
            }
        };

        ApiManager.getBroadcastsAdapter().getMessagesList(successCallBack, callBackError);
    }

    /**
     * The default only logs the list.
     */
    void onRetrieveBroadcastMessagesSuccess(List<BroadcastMessage> messagesList) {
        Log.d("StopitActivity", "Broadcast" + messagesList);
    }

    void onRetrieveBroadcastMessagesFailure(String errMsg) {
    }

    /**
     * Marks a broadcast as read or unread in the background; the overlay methods are empty here,
     * so nothing covers the screen. Errors show a dialog, and onUpdateBroadcastMessageFailure runs
     * only after its OK.
     */
    void updateBroadcastMessage(final String messageId, boolean isRead) {
        IApiCallBackSuccess<StopitResponse<BroadcastMessageWrapper>> successCallBack = new IApiCallBackSuccess<StopitResponse<BroadcastMessageWrapper>>() {
            @Override
            public void onApiSuccess(StopitResponse<BroadcastMessageWrapper> response) {
                onUpdateBroadcastMessageSuccess(messageId);
            }
        };

        IApiCallBackError callBackError = new IApiCallBackError() {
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

            @Override
            public void onError(Call call, ApiError apiError) {
                if (!isAccountValid(apiError))
                {
                    return;
                }

                showAlertDialog("", apiError.getMessage(), false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onUpdateBroadcastMessageFailure();
                    }
                });
            }

            @Override
            public void onFailure(Call call, Throwable error) {
                String errorStr = getString(R.string.update_inbox_message_failure);
                showAlertDialog("", errorStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onUpdateBroadcastMessageFailure();
                    }
                });
            }
        };

        ApiManager.getBroadcastsAdapter().updateMessage(successCallBack, callBackError, messageId, isRead);
    }

    void onUpdateBroadcastMessageSuccess(String messageId) {
    }

    void onUpdateBroadcastMessageFailure() {
    }

    /**
     * Fetches one broadcast's details; a transport failure passes an empty message to the failure
     * hook.
     */
    void requestBroadcastMessageById(final String messageId) {
        Log.d("StopitActivity", "details for a broadcast message id " + messageId);

        IApiCallBackSuccess<StopitResponse<BroadcastMessageWrapper>> successCallBack = new IApiCallBackSuccess<StopitResponse<BroadcastMessageWrapper>>() {
            @Override
            public void onApiSuccess(StopitResponse<BroadcastMessageWrapper> response) {
                BroadcastMessageWrapper broadcastMessageWrapper = response.getData();

                onRetrieveBroadcastMessageSuccess(broadcastMessageWrapper.getMessage());
            }
        };


        IApiCallBackError callBackError = new IApiCallBackError() {
            @Override
            public void showApiInProgressView() {
                StopitActivity.this.showApiInProgressView();
            }

            @Override
            public void hideApiInProgressView() {
                StopitActivity.this.hideApiInProgressView();
            }

            @Override
            public boolean needToHandle() {
                return true;
            }


            @Override
            public void onError(Call call, ApiError apiError) {
                if (!isAccountValid(apiError))
                {
                    return;
                }

                onRetrieveBroadcastMessageFailure(apiError.getMessage());
            }

            @Override
            public void onFailure(Call call, Throwable error) {
                onRetrieveBroadcastMessageFailure("");
            }
        };

        ApiManager.getBroadcastsAdapter().getMessageById(successCallBack, callBackError, messageId);
    }

    void onRetrieveBroadcastMessageSuccess(BroadcastMessage message) {
    }

    void onRetrieveBroadcastMessageFailure(String errMsg) {
    }

    /**
     * Deletes a broadcast without the progress overlay. Success reports the id that was requested,
     * and errors call the failure hook only after the dialog's OK.
     */
    void deleteBroadcastMessageById(final String messageId) {
        IApiCallBackSuccess<StopitResponse<BroadcastMessageWrapper>> successCallBack = new IApiCallBackSuccess<StopitResponse<BroadcastMessageWrapper>>() {
            @Override
            public void onApiSuccess(StopitResponse<BroadcastMessageWrapper> response) {
                onDeleteBroadcastMessageSuccess(messageId);
            }
        };


        IApiCallBackError callBackError = new IApiCallBackError() {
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


            @Override
            public void onError(Call call, ApiError apiError) {
                if (!isAccountValid(apiError))
                {
                    return;
                }

                showAlertDialog("", apiError.getMessage(), false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDeleteBroadcastMessageFailure();
                    }
                });
            }

            @Override
            public void onFailure(Call call, Throwable error) {
                String errorStr = getString(R.string.delete_inbox_message_failure);
                showAlertDialog("", errorStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDeleteBroadcastMessageFailure();
                    }
                });
            }
        };

        ApiManager.getBroadcastsAdapter().deleteMessageById(successCallBack, callBackError, messageId);
    }

    void onDeleteBroadcastMessageSuccess(String messageId) {
    }

    void onDeleteBroadcastMessageFailure() {
    }


    /**
     * Fetches the media URL of a broadcast attachment, returning silently when offline; the
     * attachment data is decrypted from the response.
     */
    void retrieveBroadcastMessageMediaUrl(final String messageId) {
        Log.d("StopitActivity", "URL for a broadcast message id " + messageId);
        if (!isInternetConnection()) return;

        IApiCallBackSuccess<StopitResponse<String>> successCallBack = new IApiCallBackSuccess<StopitResponse<String>>() {
            @Override
            public void onApiSuccess(StopitResponse<String> response) {
                BroadcastAttachmentWrapper broadcastAttachmentWrapper = response.getBroadcastAttachmentDecrypted();

                onRetrieveMessageURLSuccess(broadcastAttachmentWrapper);
            }
        };


        IApiCallBackError callBackError = new IApiCallBackError() {
            @Override
            public void showApiInProgressView() {
                StopitActivity.this.showApiInProgressView();
            }

            @Override
            public void hideApiInProgressView() {
                StopitActivity.this.hideApiInProgressView();
            }

            @Override
            public boolean needToHandle() {
                return true;
            }


            @Override
            public void onError(Call call, ApiError apiError) {
                if (!isAccountValid(apiError))
                {
                    return;
                }

                onRetrieveMessageURLFailure(apiError.getMessage());
            }

            @Override
            public void onFailure(Call call, Throwable error) {
                onRetrieveMessageURLFailure("");
            }
        };

        ApiManager.getBroadcastsAdapter().getMessageMediaUrl(successCallBack, callBackError, messageId);
    }

    void onRetrieveMessageURLSuccess(BroadcastAttachmentWrapper broadcastAttachmentWrapper) {
    }

    void onRetrieveMessageURLFailure(String error) {
    }

    /**
     * Fetches the unread inbox count, returning silently when offline; errors call the failure
     * hook with no message.
     */
    void retrieveInboxUnreadCount() {
        if (!isInternetConnection())
        {
            return;
        }

        IApiCallBackSuccess<StopitResponse<String>> successCallBack = new IApiCallBackSuccess<StopitResponse<String>>() {
            @Override
            public void onApiSuccess(StopitResponse<String> response) {
                UnreadInboxCounter inboxCounter = response.getUnreadInboxCounter();
                onRetrieveInboxUnreadCountSuccess(inboxCounter);
            }
        };

        IApiCallBackError errorCallBack = new IApiCallBackError() {
            @Override
            public void showApiInProgressView() {
                StopitActivity.this.showApiInProgressView();
            }

            @Override
            public void hideApiInProgressView() {
                StopitActivity.this.hideApiInProgressView();
            }

            @Override
            public boolean needToHandle() {
                return true;
            }

            @Override
            public void onError(Call call, ApiError apiError) {
                if (!isAccountValid(apiError))
                {
                    return;
                }
                onRetrieveInboxUnreadCountFailure();
            }

            @Override
            public void onFailure(Call call, Throwable error) {
                onRetrieveInboxUnreadCountFailure();
            }
        };

        ApiManager.getBroadcastsAdapter().getUnreadInboxCount(successCallBack, errorCallBack);
    }

    void onRetrieveInboxUnreadCountSuccess(UnreadInboxCounter inboxCounter) {
    }

    void onRetrieveInboxUnreadCountFailure() {
    }


    //Messenger
    void retrieveChatHistory(final long organizationId) {
        // Loads an organization's chat history without the progress overlay; a null decrypted
        // wrapper counts as a failure.
        IApiCallBackSuccess<StopitResponse<String>> successCallBack = new IApiCallBackSuccess<StopitResponse<String>>() {
            @Override
            public void onApiSuccess(StopitResponse<String> response) {
                ChatHistoryWrapper chatHistoryWrapper = response.getChatHistoryDecrypted();

                if (chatHistoryWrapper != null)
                {
                    List<ChatMessage> chatMessages = chatHistoryWrapper.getAllMessages();
                    String afterHoursMsg = chatHistoryWrapper.getAfterHoursMessage();
                    onRetrieveChatHistorySuccess(chatMessages, afterHoursMsg);
                    return;
                }

                onRetrieveChatHistoryFailure();
            }
        };

        IApiCallBackError callBackError = new IApiCallBackError() {

            @Override
            public void showApiInProgressView() {
            }

            @Override
            public void hideApiInProgressView() {
            }

            @Override
            public boolean needToHandle() {
                return true;
            }

            @Override
            public void onError(Call call, ApiError apiError) {
                if (!isAccountValid(apiError))
                {
                    return;
                }
                //If there are no messages yet - do not crash it
                if (apiError.getCode() == 100017)
                {
                    // An empty list and no after-hours message let the screen show an empty chat
                    // instead of an error.
                    onRetrieveChatHistorySuccess(new ArrayList<ChatMessage>(), null);
                    return;
                }

                //general error handle
                StopitActivity.this.onError(call, apiError);
            }

            @Override
            public void onFailure(Call call, Throwable error) {
                onRetrieveChatHistoryFailure();
            }
        };

        ApiManager.getMessengerApiAdapter().getChatHistory(successCallBack, callBackError,
                organizationId);
    }

    void onRetrieveChatHistorySuccess(List<ChatMessage> chatMessages, String forChatAgentsMessage) {
    }

    void onRetrieveChatHistoryFailure() {
    }

    //Messenger
    void retrieveLookupChatHistory(final long incidentId, final String intellicode, final String salt) {
        // Variant for an incident looked up by code: the history is decrypted with the given
        // intellicode and salt, and the results go to the lookup hooks.
        IApiCallBackSuccess<StopitResponse<String>> successCallBack = new IApiCallBackSuccess<StopitResponse<String>>() {
            @Override
            public void onApiSuccess(StopitResponse<String> response) {
                ChatHistoryWrapper chatHistoryWrapper = response.getChatHistoryDecrypted(intellicode, salt);

                if (chatHistoryWrapper != null)
                {
                    List<ChatMessage> chatMessages = chatHistoryWrapper.getAllMessages();
                    String afterHoursMsg = chatHistoryWrapper.getAfterHoursMessage();
                    onRetrieveLookupChatHistorySuccess(chatMessages, afterHoursMsg);

                    return;
                }

                onRetrieveLookupChatHistoryFailure();
            }


        };

        IApiCallBackError callBackError = new IApiCallBackError() {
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

            @Override
            public void onError(Call call, ApiError apiError) {
                if (!isAccountValid(apiError))
                {
                    return;
                }
                //If there are no messages yet - do not crash it
                if (apiError.getCode() == 100017)
                {
                    onRetrieveLookupChatHistorySuccess(new ArrayList<ChatMessage>(), null);
                    return;
                }

                //general error handle
                StopitActivity.this.onError(call, apiError);
            }

            @Override
            public void onFailure(Call call, Throwable error) {
                onRetrieveLookupChatHistoryFailure();
            }
        };

        ApiManager.getMessengerApiAdapter().getLookupChatHistory(successCallBack, callBackError,
                incidentId, intellicode, salt);
    }

    void onRetrieveLookupChatHistorySuccess(List<ChatMessage> chatMessages, String forChatAgentsMessage) {
    }

    void onRetrieveLookupChatHistoryFailure() {
    }

    /**
     * Sends the position to the messenger adapter's updateMessages without the progress overlay.
     * Server errors other than the account ones use the default alert.
     */
    void updateChatMessages(long position) {
        IApiCallBackSuccess<StopitResponse<Void>> successCallBack = new IApiCallBackSuccess<StopitResponse<Void>>() {
            @Override
            public void onApiSuccess(StopitResponse<Void> response) {
                onUpdateChatMessagesSuccess();
            }
        };

        IApiCallBackError callBackError = new IApiCallBackError() {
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

            @Override
            public void onError(Call call, ApiError apiError) {
                if (!isAccountValid(apiError))
                {
                    return;
                }

                StopitActivity.this.onError(call, apiError);
            }

            @Override
            public void onFailure(Call call, Throwable error) {
                onUpdateChatMessagesFailure();
            }
        };

        ApiManager.getMessengerApiAdapter().updateMessages(successCallBack, callBackError,
                position);
    }

    void onUpdateChatMessagesSuccess() {
    }

    void onUpdateChatMessagesFailure() {
    }

    /**
     * Fetches the total unread messenger count in the background. Server errors other than the
     * account ones use the default alert; transport failures go to the failure hook.
     */
    void retrieveUnreadChatMessagesCount() {
        IApiCallBackSuccess<StopitResponse<String>> successCallBack = new IApiCallBackSuccess<StopitResponse<String>>() {
            @Override
            public void onApiSuccess(StopitResponse<String> response) {
                UnreadMessengerCounter unreadMessengerCounter = response.getUnreadMessengerCounter();
                retrieveTotalUnreadMessagesCountSuccess(unreadMessengerCounter);
            }
        };

        IApiCallBackError errorCallBack = new IApiCallBackError() {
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

            @Override
            public void onError(Call call, ApiError apiError) {
                if (!isAccountValid(apiError))
                {
                    return;
                }
                StopitActivity.this.onError(call, apiError);
            }

            @Override
            public void onFailure(Call call, Throwable error) {
                retrieveTotalUnreadMessagesCountFailure();
            }
        };

        ApiManager.getMessengerApiAdapter().getTotalUnreadMessagesCount(successCallBack,
                errorCallBack);
    }

    void retrieveTotalUnreadMessagesCountSuccess(UnreadMessengerCounter unreadMessengerCounter) {
    }

    void retrieveTotalUnreadMessagesCountFailure() {
    }

    /**
     * Fetches the information resources; the list is read from getData with no decryption step.
     */
    void requestResources() {
        IApiCallBackSuccess<StopitResponse<ResourcesListDataWrapper>> successCallBack = new
                IApiCallBackSuccess<StopitResponse<ResourcesListDataWrapper>>() {
                    @Override
                    public void onApiSuccess(StopitResponse<ResourcesListDataWrapper> response) {
                        List<InformationResource> listOfResources = response.getData().getResources();
                        onRequestResourcesSuccess(listOfResources);
                    }
                };

        IApiCallBackError errorCallBack = new IApiCallBackError() {
            @Override
            public void showApiInProgressView() {
                StopitActivity.this.showApiInProgressView();
            }

            @Override
            public void hideApiInProgressView() {
                StopitActivity.this.hideApiInProgressView();
            }

            @Override
            public boolean needToHandle() {
                return true;
            }

            @Override
            public void onError(Call call, ApiError apiError) {
                if (!isAccountValid(apiError))
                {
                    return;
                }

                onRequestResourcesFailure(apiError.getMessage());
            }

            @Override
            public void onFailure(Call call, Throwable error) {
                String errMsg = getString(R.string.unknown_resources_err_msg);
                onRequestResourcesFailure(errMsg);
            }
        };

        ApiManager.getResourcesAdapter().getInformationResources(successCallBack, errorCallBack);
    }

    void onRequestResourcesSuccess(List<InformationResource> listOfResources) {

    }

    void onRequestResourcesFailure(String errorMsg) {
    }

    //******************************************* API calls resources end *******************************************//
    public void startMessengerActivity(long incidentId) {
        // Opens the messenger for one incident, passed by id.
        Intent messengerIntent = new Intent(this, MessengerActivity.class);
        messengerIntent.putExtra("incidentId", incidentId);
        startActivity(messengerIntent);
    }

    /**
     * Empty by default; subclasses override this overload.
     */
    public void startMessengerActivity(Incident incident, User user, Messenger messenger) {
    }

    /**
     * Includes isTopOrg and the parent name; the single-argument overload passes only the id.
     */
    void startOrganizationSearchActivity(long parentOrganizationId, String parentOrgName, boolean isTopOrg) {
        Intent orgSearchIntent = new Intent(this, SearchOrganizationActivity.class);
        orgSearchIntent.putExtra("isTopOrg", isTopOrg);
        orgSearchIntent.putExtra("organizationId", parentOrganizationId);
        orgSearchIntent.putExtra("organizationName", parentOrgName);
        startActivity(orgSearchIntent);
    }

    void startOrganizationSearchActivity(long parentOrganizationId) {
        Intent orgSearchIntent = new Intent(this, SearchOrganizationActivity.class);
        orgSearchIntent.putExtra("organizationId", parentOrganizationId);
        startActivity(orgSearchIntent);
    }

    void startTermsOfUseActivity() {
        Intent termsOfUseIntent = new Intent(this, TermsOfUseActivity.class);
        startActivity(termsOfUseIntent);
    }

    /**
     * UserData travels as the string produced by getUserDataExtrasString, and orgAddress is added
     * only when it is non-empty.
     */
    void startTermsOfUseActivity(UserData userData, @Nullable String orgAddress) {
        Intent termsOfUseIntent = new Intent(this, TermsOfUseActivity.class);
        if (!TextUtils.isEmpty(orgAddress))
        {
            termsOfUseIntent.putExtra("orgAddress", orgAddress);
        }
        termsOfUseIntent.putExtra("userData", UserData.getUserDataExtrasString(userData));
        startActivity(termsOfUseIntent);
    }

    /**
     * Opens the main screen as a new task that replaces the back stack, after clearing the stored
     * organizations tree. When a notification is pending, its sender id goes along, and the
     * incident id picks the tab: 0 opens the broadcasts, any other value opens that incident's
     * messenger.
     */
    public void startMainActivity() {
        DBHelper.clear(OrgsTreeEntity.class);
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (isNotificationToDeliver)
        {
            mainIntent.putExtra("notificationSenderId", notificationSenderId);
            if (notificationIncidentId == 0L)
            {
                //DELIVER BROADCAST TAB
                mainIntent.setAction("actionNewBroadcast");
            }
            else
            {
                //DELIVER MESSENGER MESSAGE
                mainIntent.setAction("actionNewMessengerMessage");
                mainIntent.putExtra("incidentId", notificationIncidentId);
            }
        }

        startActivity(mainIntent);
    }

    //****************************************** Menu and options flow start ************************************************//


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppOnForegroundEvent event) {
        // Runs a status check each time the app comes to the foreground, but only when a user with
        // an intellicode is stored, and not the first time after an external camera or gallery app
        // returns.
        if (isFinishing() || event == null)
        {
            return;
        }

        if (isBackFromCamera)
        {
            // Reset here, so only the first foreground event after the external app is skipped.
            setIsBackFromCamera(false);
            return;
        }

        User user = DBHelper.getUser();
        if (user == null || TextUtils.isEmpty(user.getIntelliCode()))
        {
            return;
        }
        statusCheck();
    }

    static void setIsBackFromCamera(boolean state) {
        isBackFromCamera = state;
    }

    /**
     * Catch-all EventBus subscriber: it receives every posted event and does nothing unless a
     * subclass overrides it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Object object) {

    }

    /**
     * The tag is replaced only when a non-null one is given, so a null argument keeps the previous
     * tag.
     */
    public void showOptionsPopup(Object popupTag) {
        if (optionsPopup == null)
        {
            optionsPopup = new OptionsPopup(this);
            optionsPopup.setOnOptionsPopupChoiceListener(this);
        }
        if (popupTag != null)
        {
            optionsPopup.setTag(popupTag);
        }
        optionsPopup.show();
    }


    /**
     * Media choices are refused while the current organization forbids uploads. Otherwise the
     * needed permission is checked first, and if a request had to be made, the choice resumes in
     * onPermissionsGranted. The camera flag is set just before each external app is launched.
     */
    @Override
    public void handleOptionsPopupChoice(OptionsPopup optionsPopup, int choice) {
        if (isMediaRestricted())
        {
            showAlertDialog(R.string.org_media_upload_restricted);
            return;
        }

        switch (choice)
        {
            case Constants.OPTIONS_POPUP_ACTION_TAKE_PHOTO:
                if (isCameraRestricted(Constants.CAMERA_FOR_PHOTO_REQUEST_PERMISSION_CODE))
                {
                    return;
                }
                setIsBackFromCamera(true);
                prepareToTakePhoto();
                break;
            case Constants.OPTIONS_POPUP_ACTION_TAKE_VIDEO:
                if (isCameraRestricted(Constants.CAMERA_FOR_VIDEO_REQUEST_PERMISSION_CODE))
                {
                    return;
                }
                setIsBackFromCamera(true);
                prepareToRecordVideo();
                break;
            case Constants.OPTIONS_POPUP_ACTION_PICK_PHOTO:
                if (isSDCardRestricted(Constants.EXTERNAL_STORAGE_FOR_PHOTO_GALLERY_REQUEST_PERMISSION_CODE))
                {
                    return;
                }
                setIsBackFromCamera(true);
                pickPhotoFromGallery();
                break;
            case Constants.OPTIONS_POPUP_ACTION_PICK_VIDEO:
                if (isSDCardRestricted(Constants.EXTERNAL_STORAGE_FOR_VIDEO_GALLERY_REQUEST_PERMISSION_CODE))
                {
                    return;
                }
                setIsBackFromCamera(true);
                pickVideoFromGallery();
                break;
        }
    }

    @Override
    public void handleOptionsPopupCancel() {
    }

    /**
     * Having no current organization counts as restricted.
     */
    boolean isMediaRestricted() {
        Organization organization = DBHelper.getCurrentOrganization();
        return organization == null || !organization.isMediaUploadAllowed();
    }

    /**
     * True means the caller must stop: either there is no camera, and an alert is shown, or a
     * camera permission request was just started. Below API 23 permissions are granted at install
     * time, so false is returned there.
     */
    boolean isCameraRestricted(int requestCode) {
        if (!CameraHelper.hasCamera())
        {
            showAlertDialog(R.string.no_camera_available_err);
            return true;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return false;
        }
        if (!StopitPermissionsHelper.isCameraPermitted(this))
        {
            StopitPermissionsHelper.requestCameraPermission(this, requestCode);
            return true;
        }

        return false;
    }

    /**
     * Same contract as isCameraRestricted, for external storage: unavailable storage shows an
     * alert, and a missing read/write permission starts a request.
     */
    boolean isSDCardRestricted(int requestCode) {
        if (!CameraHelper.isExternalStorageAvailable())
        {
            showAlertDialog(R.string.no_SDCard_available_err);
            return true;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return false;
        }
        if (!StopitPermissionsHelper.isExternalStorageReadWritePermitted(this))
        {
            StopitPermissionsHelper.requestExternalStoragePermission(this, requestCode);
            return true;
        }

        return false;
    }

    /**
     * Creates the output file first and gives the camera a content URI for it through
     * FileProvider, since newer Android versions refuse to share raw file URIs with another app.
     * Without a camera app, or when the file cannot be created, nothing is launched.
     */
    void prepareToTakePhoto() {
        Intent callCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (callCameraIntent.resolveActivity(getPackageManager()) == null)
        {
            return;
        }

        File image = null;
        try
        {
            image = createImageFile();
        }
        catch (IOException e)
        {
            showAlertDialog(R.string.unknown_err_msg);
        }
        if (image == null)
        {
            return;
        }

        Uri photoUri = FileProvider.getUriForFile(this, getString(R.string.fileprovider_name), image);

        // With EXTRA_OUTPUT the camera writes the full image into that file, and onActivityResult
        // reads it from currentPhotoPath instead of from the result intent.
        callCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(callCameraIntent, Constants.TAKE_PHOTO_REQUEST_CODE);
    }

    /**
     * Names the file incident_ plus the formatted current time and an underscore; createTempFile
     * then adds a random number and .jpg, inside the app's external pictures directory. That
     * directory must be covered by the FileProvider paths, and the path is kept in
     * currentPhotoPath.
     */
    public File createImageFile() throws IOException {
        // Create an image file name
        final String timeStamp = DateUtils.getMediaFilePrefixFormatted(System.currentTimeMillis());
        final String imageFileName = MEDIA_FILE_PREFIX + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        //StorageDir must be included in paths given to FileProvider
        File imageFile = File.createTempFile(imageFileName, MEDIA_FILE_SUFFIX, storageDir);
        Log.d("StopitActivity", "fileName " + imageFileName);

        currentPhotoPath = imageFile.getAbsolutePath();

        return imageFile;
    }

    /**
     * No output file is given, so the recorded video comes back as a URI in the result intent.
     */
    void prepareToRecordVideo() {
        Intent callCameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (callCameraIntent.resolveActivity(getPackageManager()) != null)
        {
            startActivityForResult(callCameraIntent, Constants.VIDEO_RECORD_REQUEST_CODE);
        }
    }

    /**
     * Lets the user pick an image from any app that handles ACTION_PICK; the chosen URI comes back
     * in onActivityResult.
     */
    void pickPhotoFromGallery() {
        Intent getPhotoIntent = new Intent(Intent.ACTION_PICK);
        getPhotoIntent.setType("image/*");

        if (getPhotoIntent.resolveActivity(getPackageManager()) != null)
        {
            startActivityForResult(getPhotoIntent, Constants.GALLERY_PHOTO_PICK_REQUEST_CODE);
        }
    }

    void pickVideoFromGallery() {
        Intent getVideoIntent = new Intent(Intent.ACTION_PICK);
        getVideoIntent.setType("video/*");

        if (getVideoIntent.resolveActivity(getPackageManager()) != null)
        {
            startActivityForResult(getVideoIntent, Constants.GALLERY_VIDEO_PICK_REQUEST_CODE);
        }
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column, using a cursor the
     * activity manages, and reads the first row; a null cursor gives null.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = managedQuery(contentUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null)
        {
            return null;
        }

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Dispatches results by request code. A taken photo is read from currentPhotoPath and picked
     * or recorded media from the result URI. Secure-code results are handed on whatever the result
     * code, and an answered dynamic question is forwarded to ReportActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == Constants.TAKE_PHOTO_REQUEST_CODE && !TextUtils.isEmpty
                (currentPhotoPath))
        {
            if (TextUtils.isEmpty(currentPhotoPath))
            {
                showAlertDialog(R.string.attachment_err);
            }
            else if (!isValidMimeType(currentPhotoPath))
            {
                // A photo of an unsupported type is reported and, when possible, deleted, so it
                // does not stay in the app's pictures directory.
                showAlertDialog(R.string.attachment_err);
                File invalidFile = new File(currentPhotoPath);
                if (invalidFile.exists() && invalidFile.canWrite())
                {
                    boolean isDeleted = invalidFile.delete();
                    Log.d("ReportActivity", "deleted file " + isDeleted + " path " + currentPhotoPath);
                }
            }
            else
            {
                // When the saved language is ja, the sensitive-content question is skipped and the
                // item is added as not sensitive. Otherwise Yes adds it as sensitive and No as not
                // sensitive.
                if (TextUtils.equals("ja", LocaleHelper.getSavedLanguage(this)))
                {
                    addMediaItem(currentPhotoPath, true, false);
                }
                else
                {
                    showTwoBtnsAlertDialog(null, sensitiveContentMsg, R.string.YES, R.string.NO, false, (dialog, which)
                                    -> addMediaItem(currentPhotoPath, true, true),
                            (dialog, which) -> addMediaItem(currentPhotoPath, true, false)
                    );
                }
            }

        }
        else if (resultCode == Activity.RESULT_OK && (requestCode == Constants.GALLERY_PHOTO_PICK_REQUEST_CODE || requestCode ==
                Constants.VIDEO_RECORD_REQUEST_CODE || requestCode == Constants.GALLERY_VIDEO_PICK_REQUEST_CODE) && data != null)
        {
            Uri originUri = data.getData();
            if (originUri != null)
            {
                if (TextUtils.equals("ja", LocaleHelper.getSavedLanguage(this)))
                {
                    // isCaptured is true only for a recorded video; gallery picks of either type
                    // pass false.
                    addMediaItem(originUri, (requestCode == Constants.VIDEO_RECORD_REQUEST_CODE), false);
                }
                else
                {
                    showTwoBtnsAlertDialog(null, sensitiveContentMsg, R.string.YES, R.string.NO, false, (dialog, which)
                                    -> addMediaItem(originUri, (requestCode == Constants.VIDEO_RECORD_REQUEST_CODE), true),
                            (dialog, which) -> addMediaItem(originUri, (requestCode == Constants.VIDEO_RECORD_REQUEST_CODE), false)
                    );
                }
            }
        }
        else if (requestCode == Constants.SECURE_MANAGER_REQUEST_CODE)
        {
            manageSecureCodeResult(resultCode);
        }
        else if (resultCode == Activity.RESULT_OK && requestCode == Constants.DYNAMIC_QUESTION_ACTIVITY_REQUEST_CODE && data != null)
        {
            if (data.hasExtra("dynamicQuestion"))
            {
                DynamicQuestion dynamicQuestion = (DynamicQuestion) data.getSerializableExtra("dynamicQuestion");
                if (dynamicQuestion.isUserAnswer())
                {
                    // The result intent itself is retargeted to ReportActivity, so all of its
                    // extras, including the answered question, go along.
                    data.setClass(this, ReportActivity.class);
                    startActivity(data);
                }
            }

        }
    }

    /**
     * Hook for the secure-code screen's result; empty by default.
     */
    void manageSecureCodeResult(int resultCode) {

    }

    /**
     * On API 23 and later, a missing read permission starts a request and returns without adding
     * the item. The path is then resolved from the URI and its type checked; an unsupported file
     * is reported and, if writable, deleted.
     */
    void addMediaItem(Uri uri, boolean isCaptured, boolean isSensitive) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!StopitPermissionsHelper.isExternalStorageReadPermitted(this))
            {
                StopitPermissionsHelper.requestExternalStorageReadPermission(this, Constants.EXTERNAL_STORAGE_READING_REQUEST_PERMISSION_CODE);
                return;
            }
        }
        String realPath = getRealPathFromURI(uri);
        if (TextUtils.isEmpty(realPath))
        {
            showAlertDialog(R.string.attachment_err);
            return;
        }
        if (!isValidMimeType(realPath))
        {
            showAlertDialog(R.string.attachment_err);
            File invalidFile = new File(realPath);
            if (invalidFile.exists() && invalidFile.canWrite())
            {
                boolean isDeleted = invalidFile.delete();
                Log.d("ReportActivity", "deleted file " + isDeleted + " path " + realPath);
            }
            return;
        }

        addMediaItem(realPath, isCaptured, isSensitive);
    }

    /**
     * Hook that receives a validated local path; empty by default.
     */
    void addMediaItem(String path, boolean isCaptured, boolean isSensitive) {
    }

    /**
     * True only when the resolved MIME type appears in the supported_mime_types array; an empty
     * path or a type that cannot be resolved gives false.
     */
    boolean isValidMimeType(String path) {
        if (TextUtils.isEmpty(path))
        {
            return false;
        }
        String mimeType = getMimeType(path);
        String[] supportedTypesArray = getResources().getStringArray(R.array.supported_mime_types);
        List<String> supportedTypes = Arrays.asList(supportedTypesArray);
        return supportedTypes.contains(mimeType);
    }

    String getMimeType(String path) {
        // A file path becomes a file-scheme URI, so its type always comes from the file extension.
        Uri uri = Uri.fromFile(new File(path));
        return getMimeType(uri);
    }

    //method for retrieving MIME type of the file
    String getMimeType(Uri uri) {
        // A content URI is first looked up through the ContentResolver. When that gives nothing,
        // or for any other scheme, the type comes from the lower-cased extension. Example:
        // /pics/incident_1.JPG gives JPG, lower-cased to jpg, which maps to image/jpeg; a name
        // without an extension yields no type.
        String mimeType = null;
        String scheme = uri.getScheme();

        if (!TextUtils.isEmpty(scheme) && scheme.equals(ContentResolver.SCHEME_CONTENT))
        {
            ContentResolver cr = getContentResolver();
            mimeType = cr.getType(uri);
        }

        if (!TextUtils.isEmpty(mimeType))
        {
            Log.d("StopitActivity", "mimeType " + mimeType);
            return mimeType;
        }

        //fall back to the file extension
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(fileExtension.toLowerCase());
        Log.d("StopitActivity", "mimeType " + mimeType);
        return mimeType;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied back on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Resumes the flow that a permission request interrupted. A camera grant goes on to the
     * storage check with its own storage code, so a photo may need two grants before
     * prepareToTakePhoto runs. A storage grant launches the pending action directly.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode)
        {
            case Constants.CAMERA_FOR_PHOTO_REQUEST_PERMISSION_CODE:
                if (isSDCardRestricted(Constants.EXTERNAL_STORAGE_FOR_PHOTO_REQUEST_PERMISSION_CODE))
                {
                    return;
                }
                prepareToTakePhoto();
                break;
            case Constants.CAMERA_FOR_VIDEO_REQUEST_PERMISSION_CODE:
                if (isSDCardRestricted(Constants.EXTERNAL_STORAGE_FOR_VIDEO_REQUEST_PERMISSION_CODE))
                {
                    return;
                }
                prepareToRecordVideo();
                break;
            case Constants.EXTERNAL_STORAGE_FOR_PHOTO_REQUEST_PERMISSION_CODE:
                prepareToTakePhoto();
                break;
            case Constants.EXTERNAL_STORAGE_FOR_VIDEO_REQUEST_PERMISSION_CODE:
                prepareToRecordVideo();
                break;
            case Constants.EXTERNAL_STORAGE_FOR_PHOTO_GALLERY_REQUEST_PERMISSION_CODE:
                pickPhotoFromGallery();
                break;
            case Constants.EXTERNAL_STORAGE_FOR_VIDEO_GALLERY_REQUEST_PERMISSION_CODE:
                pickVideoFromGallery();
                break;
            // The QR scanner and location grants only call their hooks, which subclasses override.
            case Constants.CAMERA_FOR_QR_SCANNER_REQUEST_PERMISSION_CODE:
                initScanner();
                break;
            case Constants.LOCATION_REQUEST_PERMISSION_CODE:
                setLocation();
                break;
            default:
                break;
        }
    }

    void initScanner() {
    }

    void setLocation() {

    }

    /**
     * A denial is only logged, and the interrupted action is not retried.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d("StopitActivity", "Permission has been denied for request code " + requestCode);
    }

    /**
     * Empty TextWatcher methods, so subclasses can attach this activity to fields and override
     * only what they need.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    //******************************************* ASSETS DOWNLOAD START *******************************************//

    void downloadBrandingAssets(Branding branding) {
        //get the URLs
        String imageUrl = branding.getBgImageUrl();
        // Starts one download per non-empty URL into paths built from the organization id; the
        // logo download writes a medium and a small version in one call.
        String logoUrl = branding.getLogoUrl();

        final long organizationId = DBHelper.getCurrentOrganizationId();

        int downloadCount = branding.getUrlsToDownloadCount();
        // The counter is set from the branding's own URL count before any download starts, so the
        // first completion cannot bring it to zero early. Example: a background and a logo URL
        // give 2, and only the second onDownloadFinished moves on.
        downloadAssetsCount.set(downloadCount);

        if (!TextUtils.isEmpty(imageUrl))
        {
            showApiInProgressView();
            String filePath = BrandingHelper.getPathForBackground(organizationId);
            Imager.downloadImage(getBaseContext(), imageUrl, filePath, this);
        }

        if (!TextUtils.isEmpty(logoUrl))
        {
            showApiInProgressView();
            String mediumPath = BrandingHelper.getPathForLogo(organizationId);
            String smallPath = BrandingHelper.getPathForSmallLogo(organizationId);
            Imager.downloadLogoImage(getBaseContext(), logoUrl, mediumPath, smallPath, this);
        }
    }

    /**
     * Each finished download decrements the counter; at zero the overlay is hidden and the flow
     * continues to goToNextScreen.
     */
    @Override
    public void onDownloadFinished() {
        if (downloadAssetsCount.decrementAndGet() == 0)
        {
            hideApiInProgressView();
            onDownloadAssetsFinished();
        }
    }

    void onDownloadAssetsFinished() {
        goToNextScreen();
    }

    /**
     * Shows the terms of use when no organization is current or its terms were not accepted for
     * that id; otherwise opens MainActivity.
     */
    void goToNextScreen() {
        Organization organization = DBHelper.getCurrentOrganization();
        if (organization == null || !SharedPrefsHelper.isTermsOfUseAccepted(this, organization.getId()))
        {
            startTermsOfUseActivity();
            return;
        }

        startMainActivity();
    }

    //******************************************* ASSETS DOWNLOAD END *******************************************//

    @Override
    protected void onResume() {

        // Receivers are registered on every resume and unregistered on every pause, so
        // notification dialogs appear only on the screen in front. RECEIVER_NOT_EXPORTED limits
        // them to broadcasts sent from within this app.
        IntentFilter messengerIntentFilter = new IntentFilter();
        messengerIntentFilter.addAction("actionNewMessengerMessage");
        ContextCompat.registerReceiver(this, messengerMessageReceiver, messengerIntentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter inboxIntentFilter = new IntentFilter();
        inboxIntentFilter.addAction("actionNewBroadcast");
        ContextCompat.registerReceiver(this, inboxMessageReceiver, inboxIntentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        super.onResume();
    }

    /**
     * Logs an analytics event named after the screen, with no parameters; an empty name or a
     * missing analytics instance skips it.
     */
    void logScreenViewEvent(String screenName) {
        if (TextUtils.isEmpty(screenName) || mFirebaseAnalytics == null)
        {
            return;
        }
        Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent(screenName, params);
        Log.d("Stopit Activity", "Firebase analytics event " + screenName);
    }

    /**
     * Subclasses return a non-empty name to have their screen logged from onCreate.
     */
    String getScreenName() {
        return "";
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The catch covers unregistering a receiver that is not registered, which Android reports
        // by throwing.
        try
        {
            unregisterReceiver(messengerMessageReceiver);
            unregisterReceiver(inboxMessageReceiver);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    String getSavedLanguage() {
        return LocaleHelper.getSavedLanguage(this);
    }

    /**
     * Wraps the base context in the saved app language before the activity is attached, so every
     * resource lookup on this screen uses that language; with no saved choice, the system locale
     * stays.
     */
    @Override
    protected void attachBaseContext(Context base) {

        String language = SharedPrefsHelper.getSelectedAppLanguage(base);
        if (TextUtils.isEmpty(language))
        {
            super.attachBaseContext(base);
        }
        else
        {
            super.attachBaseContext(LocaleHelper.setLocale(base, new Locale(language)));
        }
    }

    //******************************************* Upload in progress start *******************************************//
    private void addUploadInProgressView() {
        // Same lookup order as the API overlay: a layout_progress view in the subclass layout, or
        // else an inflated upload_in_progress appended to the content root. The rows container is
        // looked up once.
        if (uploadInProgressView == null)
        {
            uploadInProgressView = findViewById(R.id.layout_progress);
        }

        if (uploadInProgressView == null)
        {
            ViewGroup decorView = (ViewGroup) findViewById(android.R.id.content);
            uploadInProgressView = getLayoutInflater().inflate(R.layout.upload_in_progress, null);
            decorView.addView(uploadInProgressView);
        }

        if (progressItemsContainer == null && uploadInProgressView != null)
        {
            progressItemsContainer = (LinearLayout) uploadInProgressView.findViewById(R.id.progress_items_container);
        }

    }

    public void showUploadInProgressView() {
        hideKeyboardIfShown();//hide keyboard to make the process indicator view much readable

        addUploadInProgressView();

        uploadInProgressView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the overlay and removes every row, and clears progressItems too, so the list and the
     * container stay in step for the next batch.
     */
    public void hideUploadInProgressView() {
        if (uploadInProgressView != null)
        {
            uploadInProgressView.setVisibility(View.GONE);
        }


        if (progressItemsContainer != null)
        {
            progressItemsContainer.removeAllViews();
        }

        progressItems.clear();
    }

    /**
     * Rows added in onUploadStarted and matched by file name in onProgressChanged.
     */
    private List<StopitProgressItem> progressItems = new ArrayList<>();

    //******************************************* Upload in progress end *******************************************//

}
