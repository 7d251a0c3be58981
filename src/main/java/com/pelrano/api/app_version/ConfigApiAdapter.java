/*
 * Issues the app-info request through the Retrofit service built by the base adapter and routes
 * the outcome to caller callbacks. requestAppInfo shows the in-progress view and enqueues the
 * call. The Callback from checkResponse then hides that view before dispatching. A successful
 * response with a body goes to onApiSuccess and a non-successful code always goes to onError. A
 * body-less success or a transport failure reaches onError only when needToHandle() returns true.
 */
package com.pelrano.api.app_version;

import android.util.Log;

import com.pelrano.api.IApiCallBackError;
import com.pelrano.api.IApiCallBackSuccess;
import com.pelrano.api.adapters.ApiError;
import com.pelrano.api.services.ConfigApiService;
import com.pelrano.models.data_wrappers.VersionStatusWrapper;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Provides api requests wrappers and response wrapper to handle all api calls result
 */
public class ConfigApiAdapter extends ConfigBaseApiAdapter<ConfigApiService> {

    /**
     * Overrides {@link ConfigBaseApiAdapter#provideServiceClass()}
     */
    @Override
    Class<ConfigApiService> provideServiceClass() {
        return ConfigApiService.class;
    }

    /**
     * Checks response
     *
     * @param callBackSuccess callback for successfully response
     * @param callBackError   callback for handling errors
     * @return {@link Callback} handling the {@link VersionStatusWrapper} response
     */
    Callback<VersionStatusWrapper> checkResponse(final IApiCallBackSuccess<VersionStatusWrapper> callBackSuccess, final IApiCallBackError callBackError) {
        // Retrofit invokes exactly one of onResponse or onFailure for the enqueued call, so each
        // path below hides the progress view once.
        return new Callback<VersionStatusWrapper>() {

            @Override
            public void onResponse(Call<VersionStatusWrapper> call, Response<VersionStatusWrapper> response) {
                Log.i("StopitApiAdapter", String.format(Locale.US, "Success = %b, Code = %d", response.isSuccessful(), response.code()));
                // Hidden before branching so the view is dismissed whether the success or the
                // error callback runs next.
                callBackError.hideApiInProgressView();
                if (response.isSuccessful()) {
                    Log.d("response ", "responce string " + response.toString());
                    VersionStatusWrapper body = response.body();

                    // A 2xx reply whose body could not be produced is reported as an ApiError
                    // built from the raw response, but only if the error callback asks to handle
                    // it.
                    if (body == null) {
                        if(callBackError.needToHandle()) {

                            if(body == null) {
                                callBackError.onError(call, new ApiError(response));
                            } else {
                                callBackError.onError(call, new ApiError(body));
                            }
                        }
                    } else {
                        callBackSuccess.onApiSuccess(body);
                    }
                } else {
                    // Non-2xx codes are reported without consulting needToHandle().
                    callBackError.onError(call, new ApiError(response));
                }
            }

            @Override
            public void onFailure(Call<VersionStatusWrapper> call, Throwable t) {
                callBackError.hideApiInProgressView();
                Log.i("StopitApiAdapter", "onFailure " + t);
                // Network or conversion failures are dropped silently when needToHandle() returns
                // false.
                if(callBackError.needToHandle()) {
                    callBackError.onError(call, new ApiError(t));
                }
            }
        };
    }

    /**
     * Entry point: progress view first, then an asynchronous call, so callers must not expect a
     * result on return.
     */
    public void requestAppInfo(final IApiCallBackSuccess<VersionStatusWrapper> callBackSuccess, final IApiCallBackError callBackError) {
        callBackError.showApiInProgressView();
        Call<VersionStatusWrapper> call = getService().requestAppInfo();
        call.enqueue(checkResponse(callBackSuccess, callBackError));
    }


}
