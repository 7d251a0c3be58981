/*
 * Base class for the app's API adapters, extending BaseApiAdapter with a check for the
 * StopitResponse envelope and a Gson deserializer for BroadcastMessage. Subclasses build their
 * requests, then pass their callbacks through checkResponse. checkResponse hides the progress view
 * and routes each result to success or error.
 */
package com.pelrano.api.adapters;

import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.pelrano.api.IApiCallBackError;
import com.pelrano.api.IApiCallBackSuccess;
import com.pelrano.api.deserializers.BroadcastMessageDeserializer;
import com.pelrano.db.DBHelper;
import com.pelrano.models.BroadcastMessage;
import com.pelrano.models.data_wrappers.StopitResponse;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class StopitApiAdapter<ApiService> extends BaseApiAdapter<ApiService> {

    /**
     * Builds an unencrypted {"intellicode": stored value} object for requests that need no
     * encryption.
     */
    JsonObject getParamsWithIntellicode() {
        JsonObject params = new JsonObject();
        params.addProperty("intellicode", DBHelper.getIntellicode());
        return params;
    }

    <T> Callback<StopitResponse<T>> checkResponse(final IApiCallBackSuccess<StopitResponse<T>> callBack,
                                                  final IApiCallBackError errorCallBack) {

        // Routing: a non-2xx status always goes to onError with the Response. A 2xx with a null
        // body goes to onError with the Response. A 2xx with null data and a code other than
        // 100000 goes to onError built from the envelope. Anything else succeeds, so code 100000
        // with null data reaches onApiSuccess. The 2xx error cases and transport failures are
        // reported only when needToHandle() is true.
        return new Callback<StopitResponse<T>>() {
            @Override
            public void onResponse(Call<StopitResponse<T>> call, Response<StopitResponse<T>> response) {
                Log.i("StopitApiAdapter", String.format(Locale.US, "Success = %b, Code = %d",
                        response.isSuccessful(), response.code()));
                // Hidden before routing, so the callbacks run with the progress view already gone.
                errorCallBack.hideApiInProgressView();
                if (response.isSuccessful()) {
                    Log.d("response ", "responce string "+response.toString());
                    StopitResponse<T> stopitResponse = response.body();
                    if (stopitResponse == null || (stopitResponse.getData() == null && stopitResponse.getCode() != 100000 )) {
                        if (errorCallBack.needToHandle()) {
                            if(stopitResponse == null){
                                errorCallBack.onError(call, new ApiError(response));
                            }else {
                                errorCallBack.onError(call, new ApiError(stopitResponse));
                            }

                        }

                    } else {
                        callBack.onApiSuccess(stopitResponse);
                    }
                } else {
                    errorCallBack.onError(call, new ApiError(response));
                }
            }

            @Override
            public void onFailure(Call<StopitResponse<T>> call, Throwable t) {
                errorCallBack.hideApiInProgressView();
                Log.i("StopitApiAdapter", "onFailure " + t);

                if (errorCallBack.needToHandle()) {
                    errorCallBack.onError(call, new ApiError(t));
                }
            }
        };
    }

    @Override
    void registerTypeAdapters(GsonBuilder builder) {
        // Registered on the shared builder, so every adapter built on this base deserializes
        // BroadcastMessage through the custom deserializer.
        builder.registerTypeAdapter(BroadcastMessage.class, new BroadcastMessageDeserializer<>());
    }

}
