/*
 * Receives Firebase Cloud Messaging messages, logs their metadata and turns data payloads into a
 * user notification through NotificationHelper. Only the data map drives the notification: org_id
 * and incident_id are parsed from digit-only strings, title and body are taken as they are, and
 * the message id is passed along. New registration tokens are only logged.
 */
package com.pelrano.gcm.firebase;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelrano.app.StopitApp;
import com.pelrano.utils.NotificationHelper;

import java.util.Map;

public class FireBaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FireBase onMessageRec";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "FirebaseNotification From: " + remoteMessage.getFrom());
        Log.d(TAG, "FirebaseNotification To: " + remoteMessage.getTo());
        Log.d(TAG, "FirebaseNotification Message-id: " + remoteMessage.getMessageId());
        Log.d(TAG, "FirebaseNotification Message-type: " + remoteMessage.getMessageType());
        Log.d(TAG, "FirebaseNotification Message-collapse-key: " + remoteMessage.getCollapseKey());
        Log.d(TAG, "FirebaseNotification Data payload: " + remoteMessage.getData());
        Log.d(TAG, "FirebaseNotification body: " + (remoteMessage.getNotification() == null ? "null" : remoteMessage.getNotification().getBody()));
        Log.d(TAG, "FirebaseNotification appState: " + StopitApp.getAppForegraundState());

        // Messages with no data entries are logged and dropped, even if they carry a notification
        // part.
        Map rawPayloadMap = remoteMessage.getData();
        if (rawPayloadMap == null || rawPayloadMap.size() <= 0) {
            return;
        }

        Log.d(TAG, "FirebaseNotification retrieving remote data...");
        Log.d(TAG, "Message data payload: " + rawPayloadMap);
        // A missing, empty or non-numeric id stays 0. "42" becomes 42, while "4a" or "-1" leaves
        // 0, since isDigitsOnly rejects the letter and the minus sign.
        long orgId = 0;
        String orgIdTxt = (String)rawPayloadMap.get("org_id");
        if(!TextUtils.isEmpty(orgIdTxt) && TextUtils.isDigitsOnly(orgIdTxt)) {
            orgId = Long.valueOf(orgIdTxt);
        }
        long incidentId = 0;
        String incidentIdTxt = (String)rawPayloadMap.get("incident_id");
        if(!TextUtils.isEmpty(incidentIdTxt) && TextUtils.isDigitsOnly(incidentIdTxt)) {
            incidentId = Long.valueOf(incidentIdTxt);
        }
        String title = (String)rawPayloadMap.get("title");
        String text = (String)rawPayloadMap.get("body");
        String messageId = remoteMessage.getMessageId();

        // An orgId of 0 or a missing title stops the notification. An incidentId of 0 and a null
        // body are still passed on.
        if(orgId == 0 || TextUtils.isEmpty(title)) {
            return;
        }

        Log.d(TAG, "FirebaseNotification notification helper is about to be called...");
        NotificationHelper.notifyUserNewPush(getBaseContext(), title, text, orgId, incidentId, messageId);

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // The token goes nowhere but the debug log.
        Log.d(TAG, "onNewToken: " + token);
    }
}
