/*
 * Error-side callback each adapter request receives; adapters call showApiInProgressView before
 * enqueueing the request.
 */
package com.pelrano.api;

import com.pelrano.api.adapters.ApiError;

import retrofit2.Call;

public interface IApiCallBackError{
    void showApiInProgressView();
    void hideApiInProgressView();
    boolean needToHandle();
    void onError(Call call, ApiError error);
    void onFailure(Call call, Throwable t);
}
