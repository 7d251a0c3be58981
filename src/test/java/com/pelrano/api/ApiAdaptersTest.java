package com.pelrano.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelrano.api.adapters.ApiError;
import com.pelrano.app.Constants;
import com.pelrano.db.DBHelper;
import com.pelrano.models.BroadcastMessage;
import com.pelrano.models.Incident;
import com.pelrano.models.data_wrappers.BroadcastListWrapper;
import com.pelrano.models.data_wrappers.ChatHistoryWrapper;
import com.pelrano.models.data_wrappers.StopitResponse;
import com.pelrano.models.data_wrappers.UserData;
import com.pelrano.models.messenger.ChatMessage;
import com.pelrano.stubs.BackendServer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

/**
 * The app's own adapters against the stand-in backend, answers decrypted into the app's models.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiAdaptersTest {
    private static final String INTELLICODE = "a9e1c7d2-4b6f-4e0a-9d3c-5f2b8e7a1c01";

    private BackendServer server;

    /**
     * Records one call's outcome; Retrofit may answer on the main looper or on its own thread.
     */
    private static class Result<T> implements IApiCallBackSuccess<T>, IApiCallBackError {
        volatile T data;
        volatile ApiError error;
        volatile Throwable failure;

        @Override
        public void onApiSuccess(T data) {
            this.data = data;
        }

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
        public void onError(Call call, ApiError error) {
            this.error = error;
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            failure = t;
        }

        Result<T> await() throws InterruptedException {
            for (int i = 0; i < 400 && data == null && error == null && failure == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertNull("failure " + failure, failure);
            assertTrue("no answer", data != null || error != null);
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(0);
        System.setProperty("pelrano.backend", server.getUrl());
        ApiManager.reset();
        DBHelper.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("pelrano.backend");
        ApiManager.reset();
    }

    private UserData checkIn(String intellicode) throws InterruptedException {
        Result<StopitResponse<String>> r = new Result<>();
        ApiManager.getAccountAdapter().statusCheck(r, r, intellicode, "en");
        assertNull(r.await().error);
        return r.data.getUserDataDecrypted();
    }

    private void signIn() throws InterruptedException {
        DBHelper.saveAllUserData(checkIn(INTELLICODE));
        assertEquals(INTELLICODE, DBHelper.getIntellicode());
    }

    private void control(String path, String json) throws Exception {
        new OkHttpClient().newCall(new Request.Builder().url(server.getUrl() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute().close();
    }

    @Test
    public void registerByAccessCode_givesNewUserOfThatOrganization() throws Exception {
        Result<StopitResponse<UserData>> r = new Result<>();
        ApiManager.getAccountAdapter().register(r, r, "lincoln");
        UserData userData = r.await().data.getData();

        assertEquals(101, userData.getOrganization().getId());
        assertEquals("Lincoln High School", userData.getOrganization().getName());
        assertFalse(userData.getUser().getIntelliCode().isEmpty());
        assertFalse(userData.getUser().getSalt().isEmpty());
        assertEquals(server.getUrl() + "/images/logo.png", userData.getBranding().getLogoUrl());
        assertEquals(3, userData.getHelpContacts().size());
        assertEquals("user" + userData.getUser().getId(), userData.getMessenger().getSelf().getUserName());
        // the new user checks in with its own intellicode
        assertEquals(userData.getUser().getId(), checkIn(userData.getUser().getIntelliCode()).getUser().getId());
    }

    @Test
    public void registerParentOrganization_answersWithItsChildren() throws Exception {
        Result<StopitResponse<UserData>> r = new Result<>();
        ApiManager.getAccountAdapter().register(r, r, 200L);
        UserData userData = r.await().data.getData();

        assertNull(userData.getUser());
        assertEquals(200, userData.getParentOrgId());
        assertEquals("Springfield Public Schools", userData.getParentOrgName());
        assertEquals(4, userData.getOrganizations().size());
    }

    @Test
    public void checkIn_decryptsTheUsersData() throws Exception {
        UserData userData = checkIn(INTELLICODE);

        assertEquals(1, userData.getUser().getId());
        assertEquals("5f1d0c9e8b7a6f43", userData.getUser().getSalt());
        assertEquals(101, userData.getOrganization().getId());
        assertEquals(server.getUrl() + "/pages/privacy", userData.getConfiguration().getPrivacyPolicyUrl());
        assertEquals("741741", userData.getCtlInfo().getMobile());
    }

    @Test
    public void incidentsList_decryptsTheUsersIncidents() throws Exception {
        signIn();
        Result<StopitResponse<String>> r = new Result<>();
        ApiManager.getIncidentsAdapter().requestIncidentsList(r, r);
        List<Incident> incidents = r.await().data.getIncidentsListDecrypted();

        assertEquals(2, incidents.size());
        Map<Long, Incident> byId = new HashMap<>();
        for (Incident incident : incidents) {
            byId.put(incident.getId(), incident);
        }
        assertEquals("K7M2QX", byId.get(100101L).getRetrievalCode());
        assertEquals(3, byId.get(100101L).getMessagesCount());
        assertEquals(1, byId.get(100101L).getAttachmentsCount());
        assertTrue(byId.get(100102L).isClosed());
    }

    @Test
    public void inboxList_parsesMessagesThroughTheBroadcastDeserializer() throws Exception {
        signIn();
        Result<StopitResponse<BroadcastListWrapper>> r = new Result<>();
        ApiManager.getBroadcastsAdapter().getMessagesList(r, r);
        List<BroadcastMessage> messages = r.await().data.getData().getMessages();

        assertEquals(4, messages.size());
        Map<String, BroadcastMessage> byId = new HashMap<>();
        for (BroadcastMessage message : messages) {
            byId.put(message.getId(), message);
        }
        assertEquals("Safety week poster", byId.get("b-1001").getTitle());
        assertEquals(Constants.INBOX_MSG_STATUS_NEW, byId.get("b-1001").getStatusId());
        assertEquals(Constants.INBOX_MSG_STATUS_READ, byId.get("b-1004").getStatusId());
        assertTrue(byId.get("b-1001").getDate() > 0);
    }

    @Test
    public void chatHistory_decryptsMessagesThroughTheChatDeserializer() throws Exception {
        signIn();
        Result<StopitResponse<String>> r = new Result<>();
        ApiManager.getMessengerApiAdapter().getChatHistory(r, r, 100101L);
        ChatHistoryWrapper history = r.await().data.getChatHistoryDecrypted();

        List<ChatMessage> messages = history.getAllMessages();
        assertEquals(3, messages.size());
        ChatMessage first = messages.get(0);
        assertEquals("srv-1", first.getUniqueId());
        assertEquals(100101L, first.getIncidentId());
        assertTrue(first.isIncoming());
        assertFalse(messages.get(1).isIncoming());
        assertEquals("Yes, I am at home.", messages.get(1).getMessage());
        assertTrue(first.getMessageDate() > 0);
        assertNull(history.getAfterHoursMessage());
    }

    @Test
    public void errors_becomeApiErrorsWithTheServersCode() throws Exception {
        Result<StopitResponse<UserData>> bad = new Result<>();
        ApiManager.getAccountAdapter().register(bad, bad, "no-such-code");
        assertEquals(ApiError.ST_INVALID_ACCESS_CODE, bad.await().error.getCode());
        assertNotNull(bad.error.getMessage());

        control("/stub/account_state", "{\"intellicode\":\"" + INTELLICODE + "\",\"state\":\"suspended\"}");
        Result<StopitResponse<String>> suspended = new Result<>();
        ApiManager.getAccountAdapter().statusCheck(suspended, suspended, INTELLICODE, "en");
        assertEquals(Constants.ST_SUSPENDED_ACCOUNT_ERR, suspended.await().error.getCode());
        assertNull(suspended.data);
    }
}
