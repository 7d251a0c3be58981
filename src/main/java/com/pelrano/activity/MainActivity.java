/*
 * Hosts the four-tab home screen: a ViewPager fed by MainPagerAdapter is bound to a branded tab
 * layout whose tabs get custom icon-and-title views, with tab 1 as the incidents tab. On resume,
 * and whenever tab 1 is selected while online, it refreshes incidents, broadcast messages and
 * unread counters. List callbacks replace the matching database tables, and the two unread-count
 * callbacks meet through a shared atomic counter before the tab badge changes. A notification
 * launch either restarts through the splash screen for another organization or opens the incidents
 * tab. Fragments call its public methods to navigate, batch-edit inbox messages, attach media and
 * start a report.
 */
package com.pelrano.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelrano.R;
import com.pelrano.api.ApiManager;
import com.pelrano.api.IApiCallBackError;
import com.pelrano.api.IApiCallBackSuccess;
import com.pelrano.api.adapters.ApiError;
import com.pelrano.app.Constants;
import com.pelrano.db.DBHelper;
import com.pelrano.event.RightButtonVisibleEvent;
import com.pelrano.event.SecureCodeEvent;
import com.pelrano.event.UnreadChatMessageEvent;
import com.pelrano.event.UnreadInboxMessageEvent;
import com.pelrano.fragment.tabs.HelpFragment;
import com.pelrano.fragment.tabs.HomeFragment;
import com.pelrano.fragment.tabs.IncidentsFragment;
import com.pelrano.fragment.tabs.MoreFragment;
import com.pelrano.models.BroadcastMessage;
import com.pelrano.models.DynamicQuestion;
import com.pelrano.models.Incident;
import com.pelrano.models.InformationResource;
import com.pelrano.models.MediaItem;
import com.pelrano.models.data_wrappers.LookupData;
import com.pelrano.models.data_wrappers.QuestionsDataWrapper;
import com.pelrano.models.data_wrappers.StopitResponse;
import com.pelrano.models.data_wrappers.UnreadInboxCounter;
import com.pelrano.models.data_wrappers.UnreadMessengerCounter;
import com.pelrano.utils.BrandingHelper;
import com.pelrano.utils.SecureCodeHelper;
import com.pelrano.utils.SharedPrefsHelper;
import com.pelrano.views.StopitTextView;
import com.pelrano.views.StopitToolbar;
import com.pelrano.views.brandable.BrandableTabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class MainActivity extends StopitActivity implements ViewPager.OnPageChangeListener {

    /**
     * Must match the position of IncidentsFragment in MainPagerAdapter and of its icon in
     * getIconResForPosition, since the badge, right button and refresh all key off this index.
     */
    private static final int PAGER_INCIDENTS_TAB_INDEX = 1;
    private ViewPager mViewPager;
    private BrandableTabLayout mTabLayout;
    private StopitToolbar toolBar;
    /**
     * Target incident for addMediaItem; 0 (the default) means none is set, and then attachments
     * are ignored.
     */
    private long incidentToUpdateId;
    /**
     * Number of mark-unread requests still pending; each success or failure callback decrements
     * it, and the one that reaches zero hides the progress view.
     */
    final AtomicInteger messagesToUpdateCounter = new AtomicInteger();
    final AtomicInteger messagesToDeleteCounter = new AtomicInteger();
    /**
     * Set to 2 before the two unread-count requests; each of their four callbacks decrements it so
     * the badge is refreshed once both have answered.
     */
    private AtomicInteger unreadRequestTask = new AtomicInteger();
    /**
     * The two unread counts keep their last value when a request fails, so the badge sum can mix a
     * fresh and an older count.
     */
    private int unreadChatMessagesCount;
    private int unreadInboxMessagesCount;

    @Override
    int getContentView() {
        return R.layout.activity_main;
    }

    @Override
    String getScreenName() {
        return "";
    }

    @Override
    void initUI() {
        toolBar = initToolbar();
        initOrgSelectorView();
        mViewPager = (ViewPager) findViewById(R.id.main_view_pager);
        mTabLayout = (BrandableTabLayout) findViewById(R.id.incidents_tab_layout);
    }

    /**
     * Wires pager and tabs, then picks the start page from the launch intent. A notification
     * intent needs a non-empty action and a non-zero sender id. Example: sender 7 with current org
     * 7 and action actionNewBroadcast flags IncidentsFragment and opens page 1; sender 9 with
     * current org 7 hands off to the splash screen instead.
     */
    @Override
    void setUI(Bundle savedInstanceState) {
        orgSelector.setTitleActive(this);
        mViewPager.setAdapter(new MainPagerAdapter());
        // A limit of 5 exceeds the 3 neighbours a four-page pager can have, so every tab fragment
        // stays alive once created.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.addOnPageChangeListener(this);
        mTabLayout.setupWithViewPager(mViewPager);
        // Must run after setupWithViewPager, which creates the tabs that this replaces with custom
        // views.
        setCustomTab();

        Intent intent = getIntent();
        int pageIndex = 0;
        if (intent != null) {
            String action = intent.getAction();
            long currentOrgId = DBHelper.getCurrentOrganizationId();
            // Missing extras read as 0, and 0 is treated as no sender and no incident below.
            long notificationSenderId = intent.getLongExtra("notificationSenderId", 0);
            long incidentId = intent.getLongExtra("incidentId", 0);

            boolean isSenderTheCurrentOrg = notificationSenderId != 0 && notificationSenderId == currentOrgId;
            boolean isNotificationIntent = !TextUtils.isEmpty(action) && notificationSenderId != 0;

            if (isNotificationIntent) {
                if (!isSenderTheCurrentOrg) {
                    startSplashActivity(action, notificationSenderId, incidentId);
                    // Returns before a page is selected because the splash activity clears this
                    // task anyway.
                    return;
                } else if (TextUtils.equals(action, "actionNewBroadcast")){
                    IncidentsFragment.setNotificationReceived(true);
                } else if (TextUtils.equals(action, "actionNewMessengerMessage") && intent.hasExtra("incidentId")) {
                    Intent sIntent;
                    // With a secure code enabled the chat is reached through the code check
                    // screen, which gets the same incidentId extra.
                    if (SecureCodeHelper.isCodeEnabled(this)) {
                        sIntent = new Intent(this, SecureCodeCheckActivity.class);
                    } else {
                        sIntent = new Intent(this, MessengerActivity.class);
                        sIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    sIntent.putExtra("incidentId", incidentId);
                    startActivity(sIntent);
                }
                pageIndex = PAGER_INCIDENTS_TAB_INDEX;
            }
        }
        mViewPager.setCurrentItem(pageIndex, true);
        manageLogo(pageIndex);
    }

    /**
     * Rebuilds the notification intent for the splash screen and starts it in a fresh task,
     * clearing every activity of the current one; an incidentId of 0 is left out.
     */
    private void startSplashActivity(String action, long notificationSenderId, long incidentId) {
        Intent intent = new Intent(getBaseContext(), SplashActivity.class);
        intent.setAction(action);
        intent.putExtra("notificationSenderId", notificationSenderId);
        if (incidentId != 0) {
            intent.putExtra("incidentId", incidentId);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    void initData() {

    }

    /**
     * Gives each tab an inflated view with a state-list icon and a tinted title. The titles array
     * is indexed by tab position, so it needs at least as many entries as there are tabs (4).
     */
    private void setCustomTab() {
        String[] mTabsTitles = getResources().getStringArray(R.array.main_tabs_titles);
        LayoutInflater mInflater = getLayoutInflater();
        ColorStateList tintTextStates = BrandingHelper.getTextStatesColors(this, R.color.tab_text_gray);
        View mView;
        TabLayout.Tab mTab;
        int tabsCount = mTabLayout.getTabCount();
        for (int i = 0; i < tabsCount; i++) {
            mTab = mTabLayout.getTabAt(i);
            if (mTab != null) {
                mView = mInflater.inflate(R.layout.main_custom_tab, null, false);
                ImageView imageView = (ImageView) mView.findViewById(R.id.main_tab_icon);
                StateListDrawable drawable = getIconResForPosition(i);
                imageView.setImageDrawable(drawable);
                StopitTextView tabTitle = (StopitTextView) mView.findViewById(R.id.main_tab_title);
                tabTitle.setTextColor(tintTextStates);
                tabTitle.setText(mTabsTitles[i]);
                mTab.setCustomView(mView);
            }
        }
    }

    /**
     * Position 0 and any unexpected position fall back to the home icons; the order 1 activity, 2
     * help, 3 more mirrors MainPagerAdapter.
     */
    private StateListDrawable getIconResForPosition(int position) {
        StateListDrawable drawable;
        switch (position) {
            case 1:
                drawable = BrandingHelper.getTabDrawableStateList(this, R.drawable.ic_activity_inactive,
                        R.drawable.ic_activity_active);
                break;
            case 2:
                drawable = BrandingHelper.getTabDrawableStateList(this, R.drawable.ic_help_inactive,
                        R.drawable.ic_help_active);
                break;
            case 3:
                drawable = BrandingHelper.getTabDrawableStateList(this, R.drawable.ic_more_inactive, R.drawable.ic_more_active);
                break;
            default:
                drawable = BrandingHelper.getTabDrawableStateList(this, R.drawable.ic_home_inactive,
                        R.drawable.ic_home_active);
                break;
        }
        return drawable;
    }

    /**
     * Data is requested before super.onResume runs, so a refresh starts on every return to this
     * screen.
     */
    @Override
    protected void onResume() {
        requestData();
        super.onResume();
    }

    /**
     * Offline it does nothing, so stored data stays as it was.
     */
    void requestData() {
        if (isInternetConnection()) {
            requestIncidentsList();
            requestBroadcastMessages();
            requestUnreadCounts();
        }
    }

    /**
     * Each list callback clears the whole table first; a null or empty result therefore leaves the
     * table empty rather than keeping old rows.
     */
    @Override
    void onRequestResourcesSuccess(List<InformationResource> result) {
        DBHelper.clear(InformationResource.class);
        if (result != null && result.size() > 0) {
            DBHelper.save(result);
        }
    }

    @Override
    void onRequestResourcesFailure(String errMsg) {
        showAlertDialog(errMsg);
    }

    @Override
    void onRequestIncidentsSuccess(List<Incident> result) {
        DBHelper.clear(Incident.class);
        if (result != null && result.size() > 0) {
            DBHelper.save(result);
        }
    }

    @Override
    void onRequestIncidentsFailure(String errMsg) {
        showAlertDialog(errMsg);
    }

    @Override
    void onRetrieveBroadcastMessagesSuccess(List<BroadcastMessage> result) {
        DBHelper.clear(BroadcastMessage.class);
        if (result != null && result.size() > 0) {
            DBHelper.save(result);
        }
    }

    @Override
    void onRetrieveBroadcastMessagesFailure(String errMsg) {
        showAlertDialog(errMsg);
    }

    /**
     * The counter must be set before either request starts, so that a callback arriving early
     * cannot reach zero too soon.
     */
    void requestUnreadCounts() {
        unreadRequestTask.set(2);
        retrieveUnreadChatMessagesCount();
        retrieveInboxUnreadCount();
    }

    @Override
    void retrieveTotalUnreadMessagesCountSuccess(UnreadMessengerCounter response) {
        if (response != null) {
            unreadChatMessagesCount = response.getUnreadCount();
            Bundle extras = new Bundle();
            extras.putInt("unreadChatCount", unreadChatMessagesCount);
            EventBus.getDefault().post(new UnreadChatMessageEvent(extras));
        }
        onRetrieveUnreadFinished();
    }

    @Override
    void retrieveTotalUnreadMessagesCountFailure() {
        onRetrieveUnreadFinished();
    }

    @Override
    void onRetrieveInboxUnreadCountSuccess(UnreadInboxCounter response) {
        if (response != null) {
            unreadInboxMessagesCount = response.getUnreadCount();
            Bundle extras = new Bundle();
            extras.putInt("unreadInboxCount", unreadInboxMessagesCount);
            EventBus.getDefault().post(new UnreadInboxMessageEvent(extras));
        }
        onRetrieveUnreadFinished();
    }

    @Override
    void onRetrieveInboxUnreadCountFailure() {
        onRetrieveUnreadFinished();
    }

    /**
     * Only the callback that brings the counter to zero or below refreshes the badge.
     */
    private void onRetrieveUnreadFinished() {
        if (unreadRequestTask.decrementAndGet() <= 0) {
            manageUnreadTabCounter();
        }
    }

    /**
     * Shows the badge on the incidents tab when chat plus inbox unread is above zero, e.g. 3 + 0
     * shows it and 0 + 0 hides it. It relies on the custom view set by setCustomTab; without it
     * nothing changes.
     */
    private void manageUnreadTabCounter() {
        int totalCount = unreadChatMessagesCount + unreadInboxMessagesCount;
        boolean tabCounterVisible = totalCount > 0;
        TabLayout.Tab mTab = mTabLayout.getTabAt(PAGER_INCIDENTS_TAB_INDEX);
        View tabCustomView = null;
        if (mTab != null) {
            tabCustomView = mTab.getCustomView();
        }
        if (tabCustomView != null) {
            View tabCounter = tabCustomView.findViewById(R.id.main_tab_counter_txt);
            tabCounter.setVisibility(tabCounterVisible ? View.VISIBLE : View.GONE);
        }
    }

    public StopitTextView getToolbarRigntBtn() {
        return toolBar.getRightBtn();
    }

    //region navigate activities
    public void startIncidentDetailsActivity(long incidentId) {
        Intent intent = new Intent(this, ReportDetailsActivity.class);
        intent.putExtra("incidentId", incidentId);
        startActivity(intent);
    }

    public void logout() {
        requestLogout();
    }

    public void startIncidentDetailsActivity(LookupData lookupData) {
        Intent intent = new Intent(this, ReportDetailsActivity.class);
        intent.putExtra("incident", lookupData.getIncident());
        intent.putExtra("lookupIncidentUser", lookupData.getUser());
        intent.putExtra("lookupIncidentMessenger", lookupData.getMessenger());
        intent.putExtra("readOnly", true);
        startActivity(intent);
    }

    public void startResDetailsActivity(String resourceUrl) {
        Intent intent = new Intent(this, ResourceDetailsActivity.class);
        intent.putExtra("resourceUrl", resourceUrl);
        startActivity(intent);
    }

    public void startChangeLangActivity() {
        Intent intent = new Intent(this, ChangeLanguageActivity.class);
        startActivity(intent);
    }

    public void getIncidentByIdAndCode(long incidentId, String securityCode) {
        requestIncidentByIdAndCode(incidentId, securityCode);
    }

    /**
     * A response without an incident is routed to the failure callback, the same as a failed
     * request.
     */
    @Override
    void onRequestIncidentByIdAndCodeSuccess(LookupData lookupData) {
        if (lookupData != null && lookupData.getIncident() != null) {
            startIncidentDetailsActivity(lookupData);
        } else {
            onRequestIncidentByIdAndCodeFailure();
        }
    }

    public void setIncidentToUpdateId(long incidentToUpdateId) {
        this.incidentToUpdateId = incidentToUpdateId;
    }

    /**
     * Sends the file as a one-item list to update the incident set through setIncidentToUpdateId;
     * a missing or unreadable file, or no incident id, is dropped silently.
     */
    @Override
    void addMediaItem(String itemPath, boolean isCaptured, boolean isSensitive) {
        File itemFile = new File(itemPath);
        if (itemFile.exists() && itemFile.canRead() && incidentToUpdateId > 0) {
            MediaItem mediaItem = new MediaItem(itemPath, isCaptured);
            mediaItem.setSensitive(isSensitive);
            List<MediaItem> mediaItems = new ArrayList<>();
            mediaItems.add(mediaItem);
            requestIncidentUpdateInitial(incidentToUpdateId, mediaItems);
        }
    }

    @Override
    void onUpdateIncidentInitialFailure(String errMsg) {
        showAlertDialog(errMsg);
    }

    /**
     * Falls back to the generic success text when the server message is empty.
     */
    @Override
    void onUpdateIncidentFinished(String successMsg) {
        showAlertDialog(TextUtils.isEmpty(successMsg) ? getString(R.string.incident_update_success) : successMsg);
    }

    @Override
    void onRetrieveBroadcastMessageSuccess(BroadcastMessage message) {
        if (message != null) {
            DBHelper.save(message);
        }
    }

    /**
     * Only messages currently marked read are sent, each as its own request, and the counter is
     * set to that number. Example: 5 items with 2 read set the counter to 2 and send 2 requests.
     */
    public void markBroadcastMessagesUnread(List<BroadcastMessage> inboxItems) {
        final List<BroadcastMessage> readMessages = new ArrayList<>();
        int count = 0;
        for (BroadcastMessage item : inboxItems) {
            if (item.isRead()) {
                readMessages.add(item);
                count++;
            }
        }
        messagesToUpdateCounter.set(count);
        // With no read message no request is sent, so no progress is shown either.
        if (count == 0)
            return;
        showApiInProgressView();
        for (BroadcastMessage readMessage : readMessages) {
            String messageId = readMessage.getId();
            updateBroadcastMessage(messageId, true);
        }
    }

    @Override
    void onUpdateBroadcastMessageSuccess(String messageId) {
        if (!TextUtils.isEmpty(messageId)) {
            DBHelper.updateBroadcastMessageReadState(messageId, false);
        }
        // The local read flag changes only after the server confirms; the success alert is shown
        // only when this is the last pending request.
        if (messagesToUpdateCounter.decrementAndGet() == 0) {
            hideApiInProgressView();
            showAlertDialog(R.string.update_inbox_message_success);
        }
    }

    @Override
    void onUpdateBroadcastMessageFailure() {
        // A failure still counts down, so the progress view hides even when some requests fail,
        // but no success alert appears then.
        if (messagesToUpdateCounter.decrementAndGet() == 0) {
            hideApiInProgressView();
        }
    }

    /**
     * One delete request per message, with the counter set to the list size before any is sent.
     */
    public void deleteBroadcastMessages(List<BroadcastMessage> broadcastMessages) {
        messagesToDeleteCounter.set(broadcastMessages.size());
        showApiInProgressView();
        for (BroadcastMessage message : broadcastMessages) {
            String messageId = message.getId();
            deleteBroadcastMessageById(messageId);
        }
    }

    @Override
    void onDeleteBroadcastMessageSuccess(String messageId) {
        // A message is removed locally only after the server confirms its deletion.
        if (!TextUtils.isEmpty(messageId)) {
            DBHelper.deleteBroadcastMessage(messageId);
        }
        if (messagesToDeleteCounter.decrementAndGet() == 0) {
            hideApiInProgressView();
            showAlertDialog(R.string.delete_inbox_message_success);
        }
    }

    @Override
    void onDeleteBroadcastMessageFailure() {
        if (messagesToDeleteCounter.decrementAndGet() == 0) {
            hideApiInProgressView();
        }
    }

    public void logScreenChangeEvent(String screenName) {
        logScreenViewEvent(screenName);
    }

    /**
     * When showing the right button and the secure code invitation has not been shown yet, it
     * first offers to set a code. The button is shown and the event posted at once, without
     * waiting for the dialog.
     */
    public void manageRightButton(boolean isVisible) {
        if (isVisible) {
            if (!SecureCodeHelper.isSecureCodeInvitationShown(this)) {
                showTwoBtnsAlertDialog(
                        getString(R.string.secure_code_first_visit_title),
                        getString(R.string.secure_code_first_visit_msg),
                        R.string.button_dialog_set_code, R.string.button_not_now_label, false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(MainActivity.this, SecureCodeManagerActivity.class);
                                intent.putExtra("secureCodeAction", Constants.ST_ACTION_SECURE_CODE_SET);
                                // The result returns through manageSecureCodeResult under this
                                // request code.
                                MainActivity.this.startActivityForResult(intent, Constants.SECURE_MANAGER_REQUEST_CODE);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Declining turns the secure code off and notifies listeners with
                                // an empty event.
                                SharedPrefsHelper.saveSecureCodeEnabled(MainActivity.this, false);
                                EventBus.getDefault().post(new SecureCodeEvent(new Bundle()));
                            }
                        });
            }
            toolBar.showRightButton();
            EventBus.getDefault().post(new RightButtonVisibleEvent());
        } else {
            toolBar.hideRightButton();
        }
    }

    /**
     * Any result other than RESULT_OK turns the secure code off; listeners are notified in both
     * cases.
     */
    @Override
    void manageSecureCodeResult(int resultCode) {
        if (resultCode != Activity.RESULT_OK) {
            SharedPrefsHelper.saveSecureCodeEnabled(this, false);
        }
        EventBus.getDefault().post(new SecureCodeEvent(new Bundle()));
    }

    //endregion

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Selecting the incidents tab repeats the online refresh of requestData and logs an empty
     * screen name; every other tab only logs its name. The right button is shown only on the
     * incidents tab.
     */
    @Override
    public void onPageSelected(int position) {
        String screenName = "";
        switch (position) {
            case 1:
                screenName = "";
                if (isInternetConnection()) {
                    requestIncidentsList();
                    requestBroadcastMessages();
                    requestUnreadCounts();
                }
                break;
            case 2:
                screenName = "Get_Help";
                break;
            case 3:
                screenName = "More";
                break;
            default:
                screenName = "Home";
                break;
        }
        manageLogo(position);
        manageRightButton(position == PAGER_INCIDENTS_TAB_INDEX);
        logScreenViewEvent(screenName);
    }

    /**
     * With a branding logo the toolbar shows one logo variant on the home tab (0) and the other on
     * all other tabs.
     */
    private void manageLogo(int position) {
        if (BrandingHelper.isBrandingLogo()) {
            toolBar.changeLogoIcon(position == 0);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onTitleClicked() {
    }

    /**
     * Offline it goes straight to the failure path, whose dialog closes this activity.
     */
    public void prepareToReport() {
        if (isInternetConnection()) {
            requestDynamicQuestions();
        } else {
            onRequestDynamicQuestionsFailure(getString(R.string.no_network_err));
        }
    }

    /**
     * With at least one initial question, the first one opens a question screen for a result; a
     * missing wrapper or an empty list opens the report screen directly.
     */
    @Override
    void onRequestDynamicQuestionsSuccess(QuestionsDataWrapper questionsDataWrapper) {
        if (questionsDataWrapper != null) {
            List<DynamicQuestion> questionList = questionsDataWrapper.getInitialQuestions();
            if (questionList != null && questionList.size() > 0) {
                Intent intent = new Intent(this, DynamicQuestionActivity.class);
                intent.putExtra("dynamicQuestion", questionList.get(0));
                intent.putExtra("isInitialQuestion", true);
                startActivityForResult(intent, Constants.DYNAMIC_QUESTION_ACTIVITY_REQUEST_CODE);
            } else {
                startActivity(new Intent(this, ReportActivity.class));
            }
        } else {
            startActivity(new Intent(this, ReportActivity.class));
        }
    }

    @Override
    void onRequestDynamicQuestionsFailure(String errMsg) {
        // Non-cancelable dialog whose button finishes MainActivity.
        showAlertDialog("", errMsg, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                MainActivity.this.finish();
            }
        });
    }

    /**
     * Sends the event without waiting on the result: every callback is empty and needToHandle
     * returns false.
     */
    public void logCTLEvent(String action, String category) {
        ApiManager.getIncidentsAdapter().sendCTLEvent(new IApiCallBackSuccess<StopitResponse<String>>() {
            @Override
            public void onApiSuccess(StopitResponse<String> response) {

            }
        }, new IApiCallBackError() {
            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onError(Call call, ApiError apiError) {

            }

            @Override
            public void showApiInProgressView() {

            }

            @Override
            public void hideApiInProgressView() {

            }

            @Override
            public boolean needToHandle() {
                return false;
            }
        }, action, category);
    }

    /**
     * Fixed four pages in the order home, incidents, help, more. getItem builds a new fragment
     * each time it is called, and any index other than 1 to 3 gives a HomeFragment.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {
        private final int tabsCount = 4;

        MainPagerAdapter() {
            super(MainActivity.this.getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment;
            switch (i) {
                case 1:
                    fragment = new IncidentsFragment();
                    break;
                case 2:
                    fragment = new HelpFragment();
                    break;
                case 3:
                    fragment = new MoreFragment();
                    break;
                default:
                    fragment = new HomeFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabsCount;
        }

    }

}
