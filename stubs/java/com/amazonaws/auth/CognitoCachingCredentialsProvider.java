// Stand-in for aws-android-sdk-core's CognitoCachingCredentialsProvider: Amazon Cognito, the sign-in
// service that hands out an identity and its session credentials, can't be had. The identity is made on
// the device once per pool and kept in the preferences; the session credentials are made for it.
package com.amazonaws.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.regions.Regions;

import java.util.UUID;

public class CognitoCachingCredentialsProvider implements AWSCredentialsProvider {
    private final SharedPreferences prefs;
    private final String identityKey;
    private final Regions region;
    private AWSSessionCredentials credentials;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        prefs = context.getSharedPreferences("com.amazonaws.android.auth", Context.MODE_PRIVATE);
        identityKey = identityPoolId + ".identityId";
        this.region = region;
    }

    @Override
    public synchronized AWSSessionCredentials getCredentials() {
        // Never renewed here; the SDK's provider fetches them from Cognito and renews them before
        // expiry.
        if (credentials == null) {
            refresh();
        }
        return credentials;
    }

    @Override
    public synchronized void refresh() {
        String identityId = prefs.getString(identityKey, null);
        if (identityId == null) {
            identityId = region.getName() + ":" + UUID.randomUUID();
            prefs.edit().putString(identityKey, identityId).apply();
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        credentials = new BasicSessionCredentials("ASIA" + session.substring(0, 16).toUpperCase(),
                UUID.randomUUID().toString(), identityId + "/" + session);
    }
}
