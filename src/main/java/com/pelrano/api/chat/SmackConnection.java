/*
 * Holds one XMPP session for the app's chat: it reads the account and room settings from the
 * default shared preferences, connects over TLS and logs in, joins one multi-user chat room, and
 * reports each stage to the rest of the app through broadcast intents. connect() must run first,
 * because it creates the connection that every other method uses. Outgoing text arrives as a
 * broadcast and is sent to the room. Incoming room messages and sent messages are stored through
 * DBHelper. The connection callbacks write the shared SmackService.sConnectionState that
 * joinMultiUserChatRoom reads, and disconnect() releases both the connection and the receiver.
 */
package com.pelrano.api.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.pelrano.R;
import com.pelrano.app.Constants;
import com.pelrano.db.DBHelper;
import com.pelrano.models.messenger.ChatMessage;
import com.pelrano.models.messenger.Conversation;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * A single instance is registered as the connection, roster and ping listener, so all of those
 * callbacks arrive here.
 */
public class SmackConnection implements ConnectionListener, RosterListener,
        PingFailedListener, ReceiptReceivedListener {

    private static final String TAG = "SMACK";
    public static Conversation LAST_JOINED_CONVERSATION;

    private final Context context;
    private final String mPassword;
    private final int port;
    private final String mServiceName, mUsername;
    /**
     * Stays null until joinMultiUserChatRoom gets a room from the manager; sendMessage checks it
     * before sending.
     */
    public MultiUserChat xmppRoom;
    private BroadcastReceiver mReceiver;
    /**
     * Created in connect() and set back to null by disconnect(), so passConnection() returns null
     * outside that window.
     */
    public AbstractXMPPConnection mAbstractXMPPConnection;
    private final String roomUrl;
    /**
     * Read with 0 as the default and stored as the incident id of each incoming room message.
     */
    private final long roomId;

    public SmackConnection(Context context) {
        Log.i(TAG, "ChatConnection()");

        this.context = context;

        // The settings are read once, here; a changed preference only takes effect in a new
        // instance. A missing password stays null and is passed as-is to login and to the room
        // join.
        mPassword = PreferenceManager.getDefaultSharedPreferences(this.context).getString("xmpp_password", null);
        port = PreferenceManager.getDefaultSharedPreferences(this.context).getInt("xmpp_port", Constants.ST_DEFAULT_MESSENGER_PORT);
        String jid = PreferenceManager.getDefaultSharedPreferences(this.context).getString("xmpp_jid", null);
        roomUrl = PreferenceManager.getDefaultSharedPreferences(this.context).getString("xmpp_room_url", null);
        roomId = PreferenceManager.getDefaultSharedPreferences(this.context).getLong("xmpp_room_id", 0);

        mServiceName = jid != null ? jid.split("@")[1] : "";
        mUsername = jid != null ? jid.split("@")[0] : "";
    }

    @Override
    public void onReceiptReceived(final Jid fromJid, final Jid toJid, final String receiptId,
                                  final Stanza receipt) {
        Log.d("Received", receiptId);
    }

    /**
     * Returns null before connect() and after disconnect().
     */
    public AbstractXMPPConnection passConnection() {
        return mAbstractXMPPConnection;
    }

    /**
     * Each step is broadcast: progress is shown, the TLS configuration is built, the connection is
     * created, and then joinXMPPRoom connects, logs in and joins the room on the calling thread.
     * The progress broadcast is cleared only after those steps, and only then are pinging and the
     * roster listener set up.
     */
    public void connect() throws IOException, XMPPException, SmackException {
        Log.i(TAG, "connect()");

        showXmppProgress(context.getResources().getString(R.string.message_initializing));

        XMPPTCPConnectionConfiguration conf = null;
        try {
            conf = XMPPTCPConnectionConfiguration.builder()
                    .setResource("STOPit Android")
                    .setUsernameAndPassword(mUsername, mPassword)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .setCustomSSLContext(SmackSSLContext.createContext(context))
                    .setHost(mServiceName)
                    .setPort(port)
                    .setSendPresence(true)
                    .setXmppDomain(mServiceName)
                    .build();
        } catch (KeyStoreException e) {
            showXMPPErrorDialog();
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            showXMPPErrorDialog();
            e.printStackTrace();
        } catch (KeyManagementException e) {
            showXMPPErrorDialog();
            e.printStackTrace();
        }
        if (conf == null) {
            // The error was shown above; without the TLS context there is nothing to connect with.
            removeXmppProgressDialog();
            throw new IOException("The chat connection's TLS context could not be created");
        }
        mAbstractXMPPConnection = new XMPPTCPConnection(conf);
        mAbstractXMPPConnection.addConnectionListener(this);
        // Smack waits at most 10 000 ms for each reply before it fails the request.
        mAbstractXMPPConnection.setReplyTimeout(10 * 1000);
        joinXMPPRoom();

        removeXmppProgressDialog();

        // A keep-alive ping is sent every 300 seconds (five minutes); pingFailed() is told when
        // one fails.
        PingManager.setDefaultPingInterval(300);
        PingManager.getInstanceFor(mAbstractXMPPConnection).registerPingFailedListener(this);

        // Any later roster or presence change calls rebuildRoster through the RosterListener
        // methods below.
        final Roster roster = Roster.getInstanceFor(mAbstractXMPPConnection);
        roster.addRosterListener(this);
    }

    /**
     * Runs connect, login and room join in that order, skipping any step already done, so calling
     * it again after a partial failure resumes where it stopped. A missing room address is
     * reported as a failed join. Errors become an error broadcast instead of being thrown.
     */
    public void joinXMPPRoom() {
        try {
            if (!mAbstractXMPPConnection.isConnected()) {
                mAbstractXMPPConnection.connect();
            }
            if (mAbstractXMPPConnection.isConnected()) {
                Resourcepart resourcepart = Resourcepart.from("STOPit Android");
                if (!mAbstractXMPPConnection.isAuthenticated()) {
                    mAbstractXMPPConnection.login(mUsername, mPassword, resourcepart);
                }
                if (mAbstractXMPPConnection.isAuthenticated()) {
                    System.out.println("Authenticated");
                    if (!TextUtils.isEmpty(roomUrl)) {
                        joinMultiUserChatRoom(roomUrl);
                    } else {
                        xmppRoomJoinedFailed();
                    }
                } else {
                    System.out.println("Not Authenticated");
                }
            }
        } catch (InterruptedException e) {
            showXMPPErrorDialog();
            e.printStackTrace();
        } catch (SmackException e) {
            showXMPPErrorDialog();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            removeXmppProgressDialog();
            showXMPPErrorDialog();
        }
        // The send receiver is (re)registered whether or not the join worked, so later sends still
        // reach sendMessage and are reported as not sent if there is no room.
        try {
            setupSendMessageReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the room at the given address, using the account username as the room nickname and the
     * account password as the room password. The outcome goes out as a joined or a join-failed
     * broadcast, and a joined room gets the incoming message listener first.
     */
    public void joinMultiUserChatRoom(String roomAddress) throws XmppStringprepException {

        // While SmackService reports DISCONNECTED the method returns without joining and sends no
        // join-failed broadcast.
        if (SmackService.getState().equals(ConnectionState.DISCONNECTED)) {
            return;
        }

        MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(
                mAbstractXMPPConnection);

        EntityBareJid jid = null;
        try {
            //check if room address is okay
            jid = JidCreate.entityBareFrom(roomAddress);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            showXMPPErrorDialog();
        }

        try {
            xmppRoom = manager.getMultiUserChat(jid);
            Resourcepart resourcepart = Resourcepart.from(mUsername);
            MucEnterConfiguration.Builder builder =
                    xmppRoom.getEnterConfigurationBuilder(resourcepart);
            builder.withPassword(mPassword);

            xmppRoom.join(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            manager.addInvitationListener(new InvitationListener() {
                @Override
                public void invitationReceived(XMPPConnection conn, MultiUserChat chat,
                                               final EntityJid inviter,
                                               final String reason,
                                               final String password,
                                               final Message message,
                                               final MUCUser.Invite invitation) {
                    System.out.println("Invitation Received!");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // isJoined() decides the result, since any join exception above is only logged.
        if (xmppRoom != null && xmppRoom.isJoined()) {
            System.out.println("joined");
            listenForUpcomingMessagesInRoom();
            xmppRoomJoinedSendBroadcast();
        } else {
            System.out.println("not joined");
            xmppRoomJoinedFailed();
        }
    }

    /**
     * The caller must call connect() again to get a usable session afterwards.
     */
    public void disconnect() {
        Log.i(TAG, "disconnect()");
        try {
            if (mAbstractXMPPConnection != null)
                mAbstractXMPPConnection.disconnect();
        } catch (Exception ex) {
            // The connectionClosed callback is not counted on here, so the shared state is set
            // directly when disconnect throws.
            SmackService.sConnectionState = ConnectionState.DISCONNECTED;
            ex.printStackTrace();
        }
        mAbstractXMPPConnection = null;

        // Unregistering stops further send broadcasts from reaching a connection that no longer
        // exists.
        if (mReceiver != null) {
            context.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private void rebuildRoster() {
        ArrayList<String> rosterBody = new ArrayList<>();
        if (null == mAbstractXMPPConnection)
            return;
        Roster roster;
        try {
            roster = Roster.getInstanceFor(mAbstractXMPPConnection);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }
        if (roster == null) {
            return;
        }
        Collection<RosterEntry> entries = roster.getEntries();
        for (RosterEntry entry : entries)
        {
            // Roster.getPresence gives the best presence known for the bare jid; only an available
            // presence counts as Online.
            boolean isAvailable = roster.getPresence(entry.getJid()).isAvailable();
            String availability = "Offline";
            if (isAvailable) {
                availability = "Online";
            }
            rosterBody.add(entry.getJid() + ": " + availability);
        }
        // The intent is restricted to this app's own package, and on API 16 and later it is
        // flagged as a foreground broadcast.
        Intent cbroadcastIntent = new Intent("stopitcyberbully.newroster");
        cbroadcastIntent.setPackage(context.getPackageName());
        //put in extra roster
        cbroadcastIntent.putStringArrayListExtra("b_body", rosterBody);
        //add flags if is api 16
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            cbroadcastIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        context.sendBroadcast(cbroadcastIntent);
    }

    /**
     * Registers the receiver that turns send broadcasts into sendMessage calls.
     */
    private void setupSendMessageReceiver() {
        // A previous receiver is unregistered first; otherwise each join would leave one more
        // registered receiver and a single broadcast would send the message several times.
        if (mReceiver != null) {
            context.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Missing "b_date" or "b_incident_id" extras arrive as 0; missing strings arrive
                // as null.
                if (TextUtils.equals(action, "stopitcyberbully.sendmessage")) {
                    try {
                        //send message
                        sendMessage(intent.getStringExtra("b_body"),
                                intent.getStringExtra("b_to"),
                                intent.getStringExtra("b_id"),
                                intent.getLongExtra("b_date", 0),
                                intent.getLongExtra("b_incident_id", 0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        //create new filter and register receiver
        IntentFilter cFilter = new IntentFilter();
        cFilter.addAction("stopitcyberbully.sendmessage");
        // The receiver is not exported, so only broadcasts from inside the app reach it (below
        // API 33 through the app's own signature permission).
        ContextCompat.registerReceiver(context, mReceiver, cFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    /**
     * Sends one groupchat message with the caller's stanza id through the joined room and asks for
     * a delivery receipt. It saves the message locally only when the send call returned. Every
     * call then tries to invite the admin into the room, whatever the send result.
     */
    private void sendMessage(String body, String toJID, String stanzaId, long date,
                             long incident_id) {
        Log.i(TAG, "sendMessage()");
        EntityBareJid jid = null;
        try {
            jid = JidCreate.entityBareFrom(toJID);
        } catch (XmppStringprepException e) {
            showXMPPErrorDialog();
            e.printStackTrace();
        }

        // Becomes true only after xmppRoom.sendMessage returns without throwing.
        boolean isSend = false;
        try {
            Message msg = new Message(jid, Message.Type.groupchat);
            msg.setBody(body);
            msg.setStanzaId(stanzaId);
            msg.setType(Message.Type.groupchat);
            msg.addExtension(new DeliveryReceiptRequest());
            // With no room the message is not sent, and the not-sent branch below reports it.
            if (null != xmppRoom) {
                xmppRoom.sendMessage(msg);
                isSend = true;
            }
        } catch (SmackException.NotConnectedException e) {
            showMessageNotSentDialog();
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            showMessageNotSentDialog();
        } catch (Exception e) {
            e.printStackTrace();
            showMessageNotSentDialog();
        }
        // The last constructor argument is false for a sent message; the incoming listener passes
        // true.
        if (isSend) {
            DBHelper.save(new ChatMessage(body, date, stanzaId, incident_id, false));
        } else {
            showMessageNotSentDialog();
        }
        /* Invite the admin into the xmppRoom */

        try {
            // The admin jid comes from DBHelper on each send; a null room or a failed invite is
            // only logged.
            EntityBareJid adminJid = null;
            try {
                adminJid = JidCreate.entityBareFrom(DBHelper.getDocitAdminName());
                xmppRoom.invite(adminJid, "Messenger Invite");

            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores incoming room messages. Only groupchat messages with a non-empty body and stanza id
     * are kept, and an id already in the database is skipped, so a copy of a message this client
     * has already saved under the same id is not stored twice. The arrival time is used as the
     * timestamp and roomId as the incident id.
     */
    private void listenForUpcomingMessagesInRoom() {
        xmppRoom.addMessageListener(new MessageListener() {
            @Override
            public void processMessage(Message message) {
                Log.d("Message", "received");
                Message.Type type = message.getType();
                String body = message.getBody();
                String id = message.getStanzaId();

                if (type.equals(Message.Type.groupchat) && !TextUtils.isEmpty(body) &&
                        !TextUtils.isEmpty(id) && !DBHelper.isChatMessageWithId(id)) {
                    DBHelper.save(new ChatMessage(body, System.currentTimeMillis(), id, roomId, true));
                } else {
                    Log.d("Message", "listenForUpcomingMessagesInRoom ignored");
                }
            }
        });
    }

    /**
     * SMACK CONNECTION LISTENER !
     **/
    @Override
    public void connected(final XMPPConnection connection) {
        // This and the other three connection callbacks keep SmackService.sConnectionState
        // current; it is what joinMultiUserChatRoom checks.
        SmackService.sConnectionState = ConnectionState.CONNECTED;
        Log.i(TAG, "connected()");
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        SmackService.sConnectionState = ConnectionState.CONNECTED;
        Log.i(TAG, "authenticated()");
    }

    @Override
    public void connectionClosed() {
        // A normal close and an error close both map to DISCONNECTED.
        SmackService.sConnectionState = ConnectionState.DISCONNECTED;
        Log.i(TAG, "connectionClosed()");
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        SmackService.sConnectionState = ConnectionState.DISCONNECTED;
        Log.i(TAG, "connectionClosedOnError()");
    }

    @Override
    public void entriesAdded(Collection<Jid> addresses) {
        Log.i(TAG, "entriesAdded()");
        // Entries added, updated and deleted and presence changes all lead to the same full roster
        // rebuild.
        rebuildRoster();
    }

    @Override
    public void entriesUpdated(Collection<Jid> addresses) {
        Log.i(TAG, "entriesUpdated()");
        rebuildRoster();
    }

    @Override
    public void entriesDeleted(Collection<Jid> addresses) {
        Log.i(TAG, "entriesDeleted()");
        rebuildRoster();
    }

    @Override
    public void presenceChanged(Presence presence) {
        Log.i(TAG, "presenceChanged()");
        rebuildRoster();
    }

    @Override
    public void pingFailed() {
        // A failed ping is only logged; the state is changed only by the connection callbacks.
        Log.i(TAG, "pingFailed()");
    }

    /**
     * Values written to SmackService.sConnectionState.
     */
    public enum ConnectionState {
        CONNECTED, CONNECTING, RECONNECTING, DISCONNECTED
    }

    /**
     * These helpers only send broadcast intents without extras; the UI reacts to them, and
     * showXmppProgress's message argument is not put into its intent.
     */
    private void removeXmppProgressDialog() {
        context.sendBroadcast(new Intent("stopitcyberbully.afterxmppconnection"));
    }

    private void xmppRoomJoinedSendBroadcast() {
        context.sendBroadcast(new Intent("stopitcyberbully.xmpproomjoined"));
    }

    private void xmppRoomJoinedFailed() {
        context.sendBroadcast(new Intent("stopitcyberbully.xmpproomjoinedfailed"));
    }

    private void showXmppProgress(String message) {
        context.sendBroadcast(new Intent("stopitcyberbully.beforexmppconnection"));
    }

    private void showXMPPErrorDialog() {
        context.sendBroadcast(new Intent("stopitcyberbully.xmpperror"));
    }

    private void showMessageNotSentDialog() {
        context.sendBroadcast(new Intent("stopitcyberbully.outcomingmessagenotsent"));
    }
}
