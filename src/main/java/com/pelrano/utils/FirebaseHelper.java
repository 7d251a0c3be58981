/*
 * Builds push topic names and subscribes to them through Firebase Cloud Messaging.
 * subscribeToTopic covers only the user and organization currently stored. subscribeAll walks
 * every stored organization, collects one Task per topic, and waits on all of them with
 * Tasks.whenAll before recording success in SharedPrefsHelper. Each single subscription logs its
 * own outcome.
 */
package com.pelrano.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelrano.app.Constants;
import com.pelrano.db.DBHelper;
import com.pelrano.models.Organization;

import java.util.ArrayList;
import java.util.List;

/**
 * Push topics: one per user ("USER_" + intellicode) and one per organization ("ORG_ID_" + id).
 */
public class FirebaseHelper {

    public static String getUserChannel(String intellicode) {
        return Constants.CHANNEL_PREFIX_USER + intellicode;
    }

    public static String getOrgChannel(long orgId) {
        return Constants.CHANNEL_PREFIX_ORG_ID + orgId;
    }

    /**
     * Subscribes the current user and organization.
     */
    public static void subscribeToTopic() {
        String intellicode = DBHelper.getIntellicode();
        // Skips the user topic when no intellicode is stored.
        if (!TextUtils.isEmpty(intellicode)) {
            subscribe(getUserChannel(intellicode));
        }
        long orgId = DBHelper.getCurrentOrganizationId();
        // An id of 0 is treated as no current organization, so no organization topic is
        // subscribed.
        if (orgId != 0L) {
            subscribe(getOrgChannel(orgId));
        }
    }

    /**
     * Subscribes every organization registered on this device with its user; the initial
     * subscription counts as done once all of them succeeded.
     */
    public static void subscribeAll(final Context context) {
        // The application context is kept for the listener, which may run after the passed
        // Activity has gone.
        final Context appContext = context.getApplicationContext();
        List<Task<Void>> tasks = new ArrayList<>();
        for (Organization organization : DBHelper.getAllOrganizationsList()) {
            // An organization without an intellicode gets neither topic, not even its organization
            // topic.
            if (organization == null || TextUtils.isEmpty(organization.getIntellicode())) {
                continue;
            }
            tasks.add(subscribe(getUserChannel(organization.getIntellicode())));
            tasks.add(subscribe(getOrgChannel(organization.getId())));
        }
        // whenAll fails if any task fails. With an empty list it succeeds at once, so the flag is
        // saved even when nothing was subscribed.
        Tasks.whenAll(tasks).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    SharedPrefsHelper.saveInitialFirebaseSubscriptionDone(appContext);
                }
            }
        });
    }

    private static Task<Void> subscribe(final String topicName) {
        // Returns the task with the logging listener attached, so callers can still wait on it.
        return FirebaseMessaging.getInstance().subscribeToTopic(topicName)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Log.d("FirebaseHelper", "subscribeToTopic " + topicName + " " + task.isSuccessful());
                    }
                });
    }
}
