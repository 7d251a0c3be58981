package com.pelrano.stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Instant;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * The organization's side of the chat: logs in to the chat server as the admin the app invites, joins the
 * incident rooms (<incidentId>@conference.<host>) when invited or asked, keeps every group-chat message it
 * sees per room and posts the admin's replies.
 */
public final class XmppAdmin {

    static final String CA_FILE = "src/main/assets/certificate/sf_bundle-g2-g1.crt";

    /** One group-chat message as seen in a room; from is the occupant JID (room@conference.host/nick). */
    public static final class Line {
        public final String id;
        public final String from;
        public final String body;
        public final long time;

        Line(String id, String from, String body, long time) {
            this.id = id;
            this.from = from;
            this.body = body;
            this.time = time;
        }
    }

    private final Map<String, List<Line>> rooms = new LinkedHashMap<>();
    private final Set<MultiUserChat> listened = new HashSet<>();
    private XMPPTCPConnection connection;
    private MultiUserChatManager manager;
    private String host;

    /** Logs in as user@host over TLS that trusts only the app's chat CA, and joins every room it is invited to. */
    public synchronized void start(String host, String user, String password) throws Exception {
        this.host = host;
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        try (InputStream in = new FileInputStream(CA_FILE)) {
            trust.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);

        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(user, password)
                .setXmppDomain(host)
                .setHost(host)
                .setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setCustomX509TrustManager((X509TrustManager) tmf.getTrustManagers()[0])
                .setResource("admin-" + UUID.randomUUID())
                .build());
        connection.connect().login();
        manager = MultiUserChatManager.getInstanceFor(connection);
        manager.addInvitationListener((conn, muc, inviter, reason, roomPassword, message, invitation) -> {
            try {
                join(muc, roomPassword);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public synchronized void stop() {
        if (connection != null)
            connection.disconnect();
        connection = null;
    }

    /** Joins the incident's room, creating it with this password if it does not exist yet. */
    public void join(long incidentId, String password) throws Exception {
        join(manager.getMultiUserChat(roomJid(incidentId)), password);
    }

    private synchronized void join(MultiUserChat muc, String password) throws Exception {
        if (muc.isJoined())
            return;
        String room = muc.getRoom().toString();
        if (listened.add(muc))
            muc.addMessageListener(message -> record(room, message));
        MucEnterConfiguration.Builder enter = muc.getEnterConfigurationBuilder(
                Resourcepart.from(connection.getUser().getLocalpart().toString()));
        if (password != null)
            enter.withPassword(password);
        MultiUserChat.MucCreateConfigFormHandle created = muc.createOrJoin(enter.build());
        if (created != null) {
            if (password != null)
                created.getConfigFormManager().setRoomSecret(password).submitConfigurationForm();
            else
                created.makeInstant();
        }
    }

    /** The room's messages in the order seen, each stanza id once. */
    public List<Line> messages(long incidentId) {
        synchronized (rooms) {
            List<Line> lines = rooms.get(roomJid(incidentId).toString());
            return lines != null ? new ArrayList<>(lines) : new ArrayList<Line>();
        }
    }

    /** Posts an admin's reply into the room, joining it first if needed; returns the reply's stanza id. */
    public String reply(long incidentId, String body) throws Exception {
        MultiUserChat muc = manager.getMultiUserChat(roomJid(incidentId));
        if (!muc.isJoined())
            join(muc, null);
        String id = UUID.randomUUID().toString();
        Message message = new Message(muc.getRoom(), Message.Type.groupchat);
        message.setStanzaId(id);
        message.setBody(body);
        muc.sendMessage(message);
        add(muc.getRoom().toString(), new Line(id, muc.getRoom() + "/" + muc.getNickname(), body,
                Instant.now().toEpochMilli()));
        return id;
    }

    private void record(String room, Message message) {
        if (message.getType() != Message.Type.groupchat || message.getBody() == null)
            return;
        DelayInformation delay = DelayInformation.from(message);
        // The wall clock, as prosody's delay stamps (Robolectric fakes System.currentTimeMillis in its sandbox)
        Date time = delay != null ? delay.getStamp() : Date.from(Instant.now());
        add(room, new Line(message.getStanzaId(), String.valueOf(message.getFrom()), message.getBody(),
                time.getTime()));
    }

    private void add(String room, Line line) {
        synchronized (rooms) {
            List<Line> lines = rooms.get(room);
            if (lines == null)
                rooms.put(room, lines = new ArrayList<>());
            for (Line seen : lines)
                if (line.id != null && line.id.equals(seen.id))
                    return;
            lines.add(line);
        }
    }

    private EntityBareJid roomJid(long incidentId) {
        return JidCreate.entityBareFromOrThrowUnchecked(incidentId + "@conference." + host);
    }
}
