/*
 * Turns an incoming push into either an in-app broadcast or a system notification.
 * notifyUserNewPush routes by incident id: zero takes the broadcast path, and a nonzero id takes
 * the messenger path unless that chat is already on screen. Both paths read the Boolean foreground
 * state from StopitApp. True sends a broadcast limited to this package for screens already
 * running, false posts a notice whose tap opens MainActivity, and null posts one that opens
 * SplashActivity. notifyUser builds the tap intent and hands it to showNotification, which posts
 * on one shared channel.
 */
package com.pelrano.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pelrano.R;
import com.pelrano.activity.MainActivity;
import com.pelrano.activity.SplashActivity;
import com.pelrano.app.StopitApp;
import com.pelrano.db.DBHelper;
import com.pelrano.models.Organization;

public class NotificationHelper {

    /**
     * Channel id used both by the builder and by the channel created on API 26 and above; a notice
     * posted to a channel id that was never created is not shown there, so the two must stay
     * equal.
     */
    private static final String SN_CHANNEL = "stopit_notification";
    private static final String SN_NAME = "stopit_notification_name";

    public static void notifyUserNewPush(Context context, String notificationTitle, String notificationBody, long notificationSenderId, long incidentId, String notificationImageUrl) {
        Log.d("NotificationHelper", "FirebaseNotification notification helper notifyUserNewPush ...");
        boolean isMessengerRunning = StopitApp.isMessengerRunning;
        long chatId = StopitApp.visibleChatId;
        Log.d("NotificationHelper", "FirebaseNotification notification helper notifyUserNewPush incidentId " + incidentId);

        // An incident id of zero marks a push with no incident attached, so it is never checked
        // against the open chat.
        if (incidentId == 0) {
            notifyUserNewBroadcastMessage(context, notificationTitle, notificationBody, notificationSenderId, notificationImageUrl);
        } else if (!isMessengerRunning || chatId != incidentId) {
            notifyUserNewMessengerMessage(context, notificationTitle, notificationBody, notificationSenderId, incidentId, notificationImageUrl);
        }
    }

    private static void notifyUserNewBroadcastMessage(Context context, String notificationTitle, String notificationBody, long notificationSenderId, String notificationImageUrl) {
        // The getter is read twice, so the three branches are null, true and false in that order;
        // the null check must come first, since unboxing null in the second test would throw.
        if (StopitApp.getAppForegraundState() == null) {
            notifyUser(context, SplashActivity.class, "actionNewBroadcast", notificationTitle,
                    notificationBody, notificationSenderId, 0, notificationImageUrl);
        } else if (StopitApp.getAppForegraundState()) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("actionNewBroadcast");
            // Limiting the broadcast to this app's package keeps it from reaching receivers in
            // other apps.
            broadcastIntent.setPackage(context.getPackageName());
            broadcastIntent.putExtra("notificationTitle", notificationTitle);
            broadcastIntent.putExtra("notificationBody", notificationBody);
            broadcastIntent.putExtra("notificationSenderId", notificationSenderId);
            // The image URL is not put on this broadcast, and no system notice is posted on this
            // branch.
            context.sendBroadcast(broadcastIntent);
        } else {
            notifyUser(context, MainActivity.class, "actionNewBroadcast", notificationTitle,
                    notificationBody, notificationSenderId, 0, notificationImageUrl);
        }
    }

    private static void notifyUser(Context context, Class activity, String notificationType, String title, String message, long notificationSenderId, long incidentId, String notificationImageUrl) {
        //create intent for notification intent(new or click) actions
        Intent intent = new Intent(context.getApplicationContext(), activity);
        intent.setAction(notificationType);
        intent.putExtra("notificationSenderId", notificationSenderId);
        // Zero is left out rather than stored, so the opened activity finds no incidentId extra
        // for broadcasts.
        if (incidentId != 0) {
            intent.putExtra("incidentId", incidentId);
        }
        // NEW_TASK lets an activity start from a non-activity context, and CLEAR_TASK drops any
        // existing task so the target opens as its root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


        // Each notification gets its own request code, from the clock as its id below, so a tap on
        // an older notice still carries its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.d("NotificationHelper", "FirebaseNotification notification helper showNotification ...");
        showNotification(context, pendingIntent, title, message, notificationImageUrl);

    }

    private static void notifyUserNewMessengerMessage(Context context, String notificationTitle, String notificationBody, long notificationSenderId, long incidentId, String notificationImageUrl) {
        // The sender id doubles as an organization id for this lookup; when no copy exists, the
        // body is left unchanged.
        Organization org = DBHelper.getOrganizationCopyById(notificationSenderId);
        String body;
        // With body "New message" and organization "Org A", the text becomes "New message Org A";
        // an empty name adds nothing.
        if(org != null && !TextUtils.isEmpty(org.getName())) {
            body = notificationBody + " " + org.getName();
        } else {
            body = notificationBody;
        }

        if (StopitApp.getAppForegraundState() == null) {
            notifyUser(context, SplashActivity.class, "actionNewBroadcast", notificationTitle,
                    body, notificationSenderId, incidentId, notificationImageUrl);
        } else if (StopitApp.getAppForegraundState()) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("actionNewMessengerMessage");
            broadcastIntent.setPackage(context.getPackageName());
            broadcastIntent.putExtra("notificationTitle", notificationTitle);
            broadcastIntent.putExtra("notificationBody", body);
            broadcastIntent.putExtra("notificationSenderId", notificationSenderId);
            // Unlike the broadcast path, this broadcast carries the incident id so receivers can
            // tell which chat changed.
            broadcastIntent.putExtra("incidentId", incidentId);
            context.sendBroadcast(broadcastIntent);
        } else {
            notifyUser(context, MainActivity.class, "actionNewMessengerMessage", notificationTitle,
                    body, notificationSenderId, incidentId, notificationImageUrl);
        }
    }

    private static void showNotification(Context context, PendingIntent pendingIntent, String title, String message, String notificationImageUrl) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext(),
                SN_CHANNEL);
        // Auto-cancel removes the notice once its content intent is tapped.
        notificationBuilder.setSmallIcon(R.drawable.ic_push).setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // The big-text style shows the whole message when expanded, while the content text below
        // is used in collapsed form.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(message);
        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.setContentTitle(title).setContentText(message);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Channels exist only from API 26; creating one whose id is already registered does
            // not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(SN_CHANNEL,
                        SN_NAME,
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // Tag and id together identify the notice, so the image URL acts as the tag and the
            // clock cast to int gives the low 32 bits of the milliseconds as the id, letting
            // notices posted in different milliseconds stand side by side.
            notificationManager.notify(notificationImageUrl, (int) System.currentTimeMillis(), notificationBuilder.build());
        }
    }
}
