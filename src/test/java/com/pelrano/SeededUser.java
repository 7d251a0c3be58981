package com.pelrano;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelrano.api.ApiManager;
import com.pelrano.api.IApiCallBackError;
import com.pelrano.api.IApiCallBackSuccess;
import com.pelrano.api.adapters.ApiError;
import com.pelrano.db.DBHelper;
import com.pelrano.models.data_wrappers.StopitResponse;
import com.pelrano.models.data_wrappers.UserData;
import com.pelrano.utils.SharedPrefsHelper;

import org.robolectric.RuntimeEnvironment;

import retrofit2.Call;

/**
 * Users of the backend stand-in's seed (stubs/data/backend.json), stored on the device as the app
 * stores them once they have joined: their check-in data saved and the terms accepted.
 */
public final class SeededUser {
    /** Lincoln High School (101); owns incidents 100101 (password K7M2QX) and 100102 (P4W9TZ). */
    public static final String LINCOLN = "a9e1c7d2-4b6f-4e0a-9d3c-5f2b8e7a1c01";
    /** Riverside Middle School (102): off hours, no media upload; owns incident 100201 (R8D3NV). */
    public static final String RIVERSIDE = "c3b2a190-8e7d-4c6b-a5f4-e3d2c1b0a902";

    public static UserData join(String intellicode) throws InterruptedException {
        // A one-slot array, because the anonymous callback can only write through an effectively
        // final holder.
        final StopitResponse<String>[] answer = new StopitResponse[1];
        IApiCallBackError error = new IApiCallBackError() {
            public void showApiInProgressView() {
            }

            public void hideApiInProgressView() {
            }

            public boolean needToHandle() {
                return true;
            }

            // Any API error or failure fails the test at once.
            public void onError(Call call, ApiError error) {
                throw new AssertionError(error.getMessage());
            }

            public void onFailure(Call call, Throwable t) {
                throw new AssertionError(t);
            }
        };
        ApiManager.getAccountAdapter().statusCheck(new IApiCallBackSuccess<StopitResponse<String>>() {
            public void onApiSuccess(StopitResponse<String> response) {
                answer[0] = response;
            }
        }, error, intellicode, null);
        // Idles the main looper so posted callbacks run. It waits at most 400 rounds of 25 ms,
        // about 10 seconds.
        for (int i = 0; i < 400 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertNotNull("no check-in answer", answer[0]);
        UserData userData = answer[0].getUserDataDecrypted();
        // Stores the user as joined, with the terms accepted for the user's organization so the
        // app won't ask again.
        DBHelper.saveAllUserData(userData);
        SharedPrefsHelper.setTermsOfUseAccepted(RuntimeEnvironment.getApplication(), userData.getOrganization().getId());
        return userData;
    }
}
