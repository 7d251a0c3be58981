/*
 * Displays and sends the chat for one incident. The incident comes from the intent, either as an
 * id loaded from DBHelper or as a serialized incident with a lookup user and messenger; when both
 * of the latter are present, their credentials drive the chat connection instead of the stored
 * ones. The message list is a Realm query whose change listener refreshes the adapter, and each
 * resume replaces the stored history from the server. Outgoing text leaves as a package-scoped
 * broadcast to the chat service, which this activity binds or restarts after writing connection
 * settings to default preferences. Connection progress and errors arrive as broadcasts that are
 * registered in onResume and removed in onPause.
 */
package com.pelrano.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrano.R;
import com.pelrano.adapter.MessengerAdapter;
import com.pelrano.api.chat.SmackConnection;
import com.pelrano.api.chat.SmackService;
import com.pelrano.app.StopitApp;
import com.pelrano.db.DBHelper;
import com.pelrano.event.AppOnForegroundEvent;
import com.pelrano.models.Branding;
import com.pelrano.models.Incident;
import com.pelrano.models.Organization;
import com.pelrano.models.User;
import com.pelrano.models.messenger.ChatMessage;
import com.pelrano.models.messenger.Messenger;
import com.pelrano.utils.BrandingHelper;
import com.pelrano.views.StopitEditText;
import com.pelrano.views.StopitTextView;
import com.pelrano.views.StopitToolbar;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MessengerActivity extends StopitActivity {

    /**
     * Fallback host that getChatUrl returns when neither the lookup messenger nor DBHelper gives a
     * non-empty URL; it also ends up in the room address and the stored jid.
     */
    final private String defaultChatUrl = "messenger.chat.example";

    /**
     * Zero means no incident id: getLongExtra defaults to 0, so a missing extra and an explicit 0
     * take the same path.
     */
    private long incidentId;
    /**
     * Set only on the lookup path, when no nonzero incidentId is passed. When user and messenger
     * are both non-null, the getChat* helpers read from messenger, and onResume fetches history
     * through the lookup call.
     */
    private User user;
    private Messenger messenger;
    private Incident incident;

    private StopitToolbar toolbar;
    private StopitTextView incidentIdTxt;
    private StopitTextView incidentStatusTxt;
    private StopitTextView incidentDate;

    private StopitEditText messageEdt;
    private View sendBtn;
    private View edtContainer;
    private RelativeLayout edtBackground;

    private RecyclerView messagesRecycler;
    private RealmResults<ChatMessage> messagesList;
    private MessengerAdapter mAdapter;
    private View emptyView;

    /**
     * Replaced by each history response. Only its emptiness is checked, to decide whether sending
     * shows the branding's closed-messenger text.
     */
    private String afterHoursMessage;
    /**
     * Reflects the bindService result and the connection callbacks; onDestroy unbinds only when it
     * is true.
     */
    private boolean mBound;
    /**
     * Cached in onServiceConnected; while non-null, startChatService restarts it instead of
     * binding again, and onPause and onDestroy stop it.
     */
    public SmackService mService = null;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the id and the after-hours text are kept across recreation; incident, user and
        // messenger are not written here.
        outState.putLong("incidentId", incidentId);
        outState.putString("afterHoursMessage", afterHoursMessage);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        incidentId = savedInstanceState.getLong("incidentId");
        afterHoursMessage = savedInstanceState.getString("afterHoursMessage");
    }

    @Override
    protected boolean isIntentTransactionSuccessful(Intent intent) {
        // Example: an extra incidentId=42 loads a DB copy of incident 42 and returns true. With no
        // id or 0, the serialized incident and lookup extras are read, and incidentId is taken
        // from that incident if one is present.
        if (intent != null && (intent.hasExtra("incidentId") || intent.hasExtra("incident"))) {
            incidentId = intent.getLongExtra("incidentId", 0);
            if (incidentId != 0)
                incident = DBHelper.getIncidentCopyById(incidentId);
            else {
                incident = (Incident) intent.getSerializableExtra("incident");
                user = (User) intent.getSerializableExtra("lookupIncidentUser");
                messenger = (Messenger) intent.getSerializableExtra("lookupIncidentMessenger");
                if (incident != null)
                    this.incidentId = incident.getId();
            }
        }
        // False only when neither a nonzero id nor an incident object was obtained, including when
        // the intent is null or has neither extra.
        return incidentId != 0 || incident != null;
    }

    @Override
    int getContentView() {
        return R.layout.activity_messenger;
    }

    @Override
    void initUI() {
        initOrgSelectorView();
        toolbar = initToolbar();

        incidentIdTxt = (StopitTextView) findViewById(R.id.messenger_incident_id);
        incidentStatusTxt = (StopitTextView) findViewById(R.id.messenger_incident_status);
        incidentDate = (StopitTextView) findViewById(R.id.messenger_incident_date);
        edtBackground = (RelativeLayout) findViewById(R.id.messenger_edt_bg_view);
        messagesRecycler = (RecyclerView) findViewById(R.id.messenger_recycler_view);
        messageEdt = (StopitEditText) findViewById(R.id.messenger_edt);
        sendBtn = findViewById(R.id.messenger_send_btn);
        edtContainer = findViewById(R.id.messenger_send_container);

        emptyView = findViewById(R.id.empty_state_message);
    }

    @Override
    void initData() {
        // Live results for this incident. setUI hands this same object to the adapter and attaches
        // the change listener to it, so it must be set before setUI runs.
        messagesList = DBHelper.getChatMessagesList(incidentId);
    }

    @Override
    void onRetrieveChatHistorySuccess(List<ChatMessage> messages, String afterHoursMessage) {
        // Stored messages are cleared before saving, so the response replaces the history rather
        // than merging with it; an empty response leaves the incident with no messages and the
        // listener then shows the empty view.
        DBHelper.clearMessages(incidentId);
        if (messages.size() > 0) {
            DBHelper.save(messages);
            updateChatMessages(incidentId);
        }

        // Stored even when the list is empty, so a later send can show the closed notice.
        this.afterHoursMessage = afterHoursMessage;
    }

    @Override
    void onRetrieveChatHistoryFailure() {
        showAlertDialog(R.string.history_update_err);
    }

    @Override
    void onRetrieveLookupChatHistorySuccess(List<ChatMessage> messages, String afterHoursMessage) {
        // Same replacement as the non-lookup success path, without the updateChatMessages call.
        DBHelper.clearMessages(incidentId);
        if (messages.size() > 0)
            DBHelper.save(messages);

        this.afterHoursMessage = afterHoursMessage;
    }

    @Override
    void onRetrieveLookupChatHistoryFailure() {

    }

    /**
     * The text shown is the branding's closed-messenger text, not afterHoursMessage itself.
     * Nothing is shown when branding is null or its text is empty.
     */
    private void showAfterHoursWarningIfNeeded() {
        if (!TextUtils.isEmpty(afterHoursMessage)) {
            Branding branding = BrandingHelper.getBranding();
            if (branding != null && !TextUtils.isEmpty(branding.getClosedMessengerText()))
                showAlertDialog(branding.getClosedMessengerText());
        }
    }

    @Override
    void setUI(Bundle savedInstanceState) {

        orgSelector.setTitleActive(this);

        toolbar.setBackButton(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        messagesRecycler.setLayoutManager(layoutManager);

        // The adapter reads the live results directly, so the change listener below only needs
        // notifyDataSetChanged.
        mAdapter = new MessengerAdapter(messagesList);
        messagesRecycler.setAdapter(mAdapter);
        messagesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Fires when Realm data behind messagesList changes, such as after the history save. It
        // toggles between the list and the empty view, and it skips the update once the activity
        // is finishing or has no adapter.
        messagesList.addChangeListener(new RealmChangeListener<RealmResults<ChatMessage>>() {
            @Override
            public void onChange(RealmResults<ChatMessage> messages) {
                if (!isFinishing() && mAdapter != null) {
                    mAdapter.notifyDataSetChanged();

                    if (messagesList.size() > 0) {
                        messagesRecycler.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        // Scroll down
                        messagesRecycler.scrollToPosition(messagesList.size() - 1);
                    } else {
                        messagesRecycler.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }

        });

        messageEdt.addTextChangedListener(this);
        sendBtn.setOnClickListener(this);

        // An incident from the DB copy or the intent fills the header at once; otherwise the
        // incident is fetched by id and onRequestIncidentByIdSuccess fills the header and sets the
        // input row.
        if (this.incident != null)
            populateHeader();
        else
            requestIncidentById(incidentId);
    }

    /**
     * Requires a non-null incident. A closed incident hides the input row so no further messages
     * can be typed.
     */
    private void manageIncidentDetails() {
        populateHeader();

        if (incident.isClosed())
            manageEdtContainerVisibility(false);
        else
            manageEdtContainerVisibility(true);
    }

    @Override
    void onRequestIncidentByIdSuccess(Incident incident) {
        // A null result is reported with the room-closed message, and the header stays empty.
        if (incident != null) {
            this.incident = incident;
            manageIncidentDetails();
        } else
            showAlertDialog(R.string.joining_room_closed_message);
    }

    private void populateHeader() {
        // Requires a non-null incident; it is called only after one has been set.
        incidentIdTxt.setText(incident.getIdFormatted());

        String status = getString(incident.getStatusTxtResource());
        // An empty status string hides the badge entirely, including its background.
        if (TextUtils.isEmpty(status))
            incidentStatusTxt.setVisibility(View.GONE);
        else {
            incidentStatusTxt.setVisibility(View.VISIBLE);
            incidentStatusTxt.setBackgroundResource(incident.getStatusBackground());
            incidentStatusTxt.setText(status);
        }

        incidentDate.setText(incident.getDateFormatted(incident.getCreationDate()));
    }

    private void manageEdtContainerVisibility(boolean enabled) {
        // GONE removes the row from layout, so the list can take its space.
        edtContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppOnForegroundEvent appOnForegroundEvent) {

    }

    @Override
    public void onClick(View view) {
        if (view == sendBtn)
            sendMessage();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A whitespace-only text such as "   " trims to empty and hides the button. INVISIBLE
        // keeps its layout space, so the field does not resize while typing.
        if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(s.toString().trim()))
            sendBtn.setVisibility(View.VISIBLE);
        else
            sendBtn.setVisibility(View.INVISIBLE);
    }

    private void sendMessage() {
        // Without a connection nothing is sent and the typed text is kept.
        if (!checkInternetConnectionAndInform()) return;
        // Reconnects first, then broadcasts the message at once without waiting for the
        // connection.
        if (SmackService.getState().equals(SmackConnection.ConnectionState.DISCONNECTED))
            startChatService();
        String body = messageEdt.getText().toString();
        // A random UUID gives each outgoing message its own id.
        String id = UUID.randomUUID().toString();
        String to = getRoomUrl();
        Intent intent = new Intent("stopitcyberbully.sendmessage");
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        intent.putExtra("b_body", body);
        intent.putExtra("b_id", id);
        intent.putExtra("b_date", System.currentTimeMillis());
        intent.putExtra("b_incident_id", incidentId);
        if (!TextUtils.isEmpty(to)) {
            intent.putExtra("b_to", to);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendBroadcast(intent);

        // The warning and the clearing of the field happen after the broadcast is sent, whether or
        // not delivery later fails; a failure comes back through messageSentFailureReceiver.
        showAfterHoursWarningIfNeeded();
        clearMessageEdt();
    }

    private void clearMessageEdt() {
        messageEdt.setText("");
        hideKeyboardIfShown();
    }

    @Override
    protected void onResume() {
        // These six receivers are registered on every resume and unregistered in onPause, so the
        // registrations stay paired.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("stopitcyberbully.newmessage");
        registerReceiver(receiver, filter);

        final IntentFilter filterBeforeXmpp = new IntentFilter();
        filterBeforeXmpp.addAction("stopitcyberbully.beforexmppconnection");
        registerReceiver(beforeXmppReceiver, filterBeforeXmpp);

        final IntentFilter filterAfterXmpp = new IntentFilter();
        filterAfterXmpp.addAction("stopitcyberbully.afterxmppconnection");
        registerReceiver(afterXmppReceiver, filterAfterXmpp);

        final IntentFilter filterErrorXmpp = new IntentFilter();
        filterErrorXmpp.addAction("stopitcyberbully.xmpperror");
        registerReceiver(errorXmppReceiver, filterErrorXmpp);

        final IntentFilter filterRoomJoiningFailed = new IntentFilter();
        filterRoomJoiningFailed.addAction("stopitcyberbully.xmpproomjoinedfailed");
        registerReceiver(xmppRoomJoiningFailed, filterRoomJoiningFailed);

        final IntentFilter notSentFailed = new IntentFilter();
        notSentFailed.addAction("stopitcyberbully.outcomingmessagenotsent");
        registerReceiver(messageSentFailureReceiver, notSentFailed);

        // When messaging is available, the progress view stays up until a room-joined or
        // after-connection broadcast hides it. Only this branch registers the room-joined
        // receiver.
        if (checkIsMessagingAvailableAndInform()) {
            showApiInProgressView();
            startChatService();

            final IntentFilter filterRoomJoined = new IntentFilter();
            filterRoomJoined.addAction("stopitcyberbully.xmpproomjoined");
            registerReceiver(xmppRoomJoinedReceiver, filterRoomJoined);

            manageEdtContainerVisibility(true);
        } else
            manageEdtContainerVisibility(false);

        super.onResume();

        // Set on every resume and reset to 0 only in onDestroy.
        StopitApp.visibleChatId = incidentId;
        // History is fetched only when online: the lookup path uses the intent's user credentials,
        // and the normal path uses the incident id.
        if (checkInternetConnectionAndInform()) {
            if (user != null)
                retrieveLookupChatHistory(incident.getId(), user.getIntelliCode(), user.getSalt());
            else
                retrieveChatHistory(incidentId);
        }
    }

    private boolean checkIsMessagingAvailableAndInform() {
        // The closed check is skipped while the incident is null, for example while it is still
        // being fetched by id.
        if (incident != null && incident.isClosed()) {
            showAlertDialog(R.string.joining_room_closed_message);
            return false;
        }

        Organization currentOrg = DBHelper.getCurrentOrganization();
        // A missing current organization counts the same as one with reporting turned off.
        if (currentOrg == null || !currentOrg.isReportingEnabled()) {
            showAlertDialog(R.string.reporting_disabled_err);
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification with id 1 when the chat leaves the foreground.
        if (manager != null)
            manager.cancel(1);

        // One try covers all receivers, so a failure on one skips the rest of the list; the
        // room-joined one, not registered when messaging is unavailable, comes last.
        try {
            unregisterReceiver(receiver);
            unregisterReceiver(beforeXmppReceiver);
            unregisterReceiver(afterXmppReceiver);
            unregisterReceiver(errorXmppReceiver);
            unregisterReceiver(xmppRoomJoiningFailed);
            unregisterReceiver(messageSentFailureReceiver);
            unregisterReceiver(xmppRoomJoinedReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Kept in its own try so the service is still stopped when an unregister call throws.
        try {
            if (mService != null)
                mService.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the service, then unbinds it only if a bind succeeded, since unbinding a
        // connection that was never bound would throw.
        if (mService != null)
            mService.stop();
        if (mBound)
            unbindService(mConnection);
        super.onDestroy();

        StopitApp.visibleChatId = 0;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MessengerActivity", "receiver.onReceive()");
        }
    };

    /**
     * Shows the progress view while a connection attempt starts; the room-joined or
     * after-connection receivers hide it.
     */
    private BroadcastReceiver beforeXmppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showApiInProgressView();
            Log.d("MessengerActivity", "beforeXmppReceiver.onReceive()");
        }
    };

    private BroadcastReceiver xmppRoomJoinedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideApiInProgressView();
            Log.d("MessengerActivity", "xmppRoomJoinedReceiver.onReceive()");
        }
    };

    private BroadcastReceiver xmppRoomJoiningFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MessengerActivity", "xmppRoomJoinedReceiver.onReceive()");
            // The dialog's button finishes the activity, so a failed room join leaves the chat
            // screen.
            showAlertDialog(getString(R.string.joining_room_failed_title), getString(R.string.joining_room_failed_message), false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    };

    private BroadcastReceiver afterXmppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MessengerActivity", "afterXmppReceiver.onReceive()");
            hideApiInProgressView();
        }
    };

    private BroadcastReceiver errorXmppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MessengerActivity", "errorXmppReceiver.onReceive()");
            // Reports the error but keeps the screen open, unlike a failed room join.
            showAlertDialog(getString(R.string.xmpp_error_title), getString(R.string.xmpp_error_message));
        }
    };

    private BroadcastReceiver messageSentFailureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MessengerActivity", "errorXmppReceiver.onReceive()");
            // Reached when the service reports that an outgoing message was not sent; the text was
            // already cleared in sendMessage.
            showAlertDialog(getString(R.string.xmpp_error_title), getString(R.string.message_not_sent_err));
        }
    };

    /**
     * This helper and the url, password and port helpers below follow one rule: with both lookup
     * user and messenger present, the messenger supplies the value; otherwise DBHelper does.
     */
    private String getChatUserName() {
        String name;
        if (user != null && messenger != null)
            name = messenger.getSelf().getUserName();
        else
            name = DBHelper.getChatUserName();
        return name;
    }

    private String getChatUrl() {
        String url;
        if (user != null && messenger != null)
            url = messenger.getServer().getUrl();
        else
            url = DBHelper.getChatUrl();

        // An empty or null URL from either source falls back to defaultChatUrl.
        if (!TextUtils.isEmpty(url))
            return url;
        return defaultChatUrl;
    }

    private String getChatUserPassword() {
        String pswd;
        if (user != null && messenger != null)
            pswd = messenger.getSelf().getPassword();
        else
            pswd = DBHelper.getChatUserPassword();

        return pswd;
    }

    private int getChatPort() {
        int port;
        if (user != null && messenger != null)
            port = this.messenger.getServer().getPort();
        else
            port = DBHelper.getChatPort();

        return port;
    }

    public String getRoomUrl() {
        return incidentId + "@conference." + getChatUrl();
    }

    void startChatService() {
        try {
            // Does nothing unless the connection is disconnected. Any exception, whether from
            // preferences, binding or restart, is only printed.
            if (SmackService.getState().equals(SmackConnection.ConnectionState.DISCONNECTED)) {
                String chatUserName = getChatUserName();
                String chatUrl = getChatUrl();
                String chatUserPassword = getChatUserPassword();
                int port = getChatPort();
                String room_url = getRoomUrl();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putString("xmpp_jid", chatUserName + "@" + chatUrl).putString("xmpp_password", chatUserPassword).putString("xmpp_room_url", room_url).putLong("xmpp_room_id", incidentId).putInt("xmpp_port", port).apply();

                // Without a chat user name nothing connects; a lookup session uses its own.
                if (!TextUtils.isEmpty(chatUserName)) {
                    if (SmackService.getState().equals(SmackConnection.ConnectionState.DISCONNECTED)) {
                        // The first call binds, and BIND_AUTO_CREATE creates the service if
                        // needed; later calls restart the cached service instead.
                        if (mService == null)
                            mBound = bindService(new Intent(this, SmackService.class), mConnection, Context.BIND_AUTO_CREATE);
                        else {
                            mService.restart();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the binder comes from SmackService's LocalBinder; the service is
            // restarted as soon as it is received.
            SmackService.LocalBinder binder = (SmackService.LocalBinder) service;
            mService = binder.getService();
            mService.restart();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; mService keeps its last value.
            mBound = false;
        }
    };

    private void roomJoiningFailed() {
        // Shows the same non-cancellable room-failure dialog as xmppRoomJoiningFailed; confirming
        // it finishes the activity.
        showAlertDialog(getResources().getString(R.string.joining_room_failed_title), getResources().getString(R.string.joining_room_failed_message), false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    String getScreenName() {
        return "Messenger";
    }
}
