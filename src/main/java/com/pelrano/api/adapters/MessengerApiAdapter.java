/*
 * Chat-room calls over MessengerApiService, built on the StopitApiAdapter base. Each method shows
 * the progress view, encrypts a small JSON payload into "data", adds a plain "intellicode", and
 * enqueues with the base checkResponse. Three methods use the stored intellicode and the default
 * encryption. getLookupChatHistory takes the intellicode and password from the caller and hits the
 * same getChatHistory endpoint. The room id travels only inside the encrypted payload, under the
 * key "roomID".
 */
package com.pelrano.api.adapters;

import android.util.Log;

import com.google.gson.JsonObject;
import com.pelrano.api.IApiCallBackError;
import com.pelrano.api.IApiCallBackSuccess;
import com.pelrano.api.services.MessengerApiService;
import com.pelrano.db.DBHelper;
import com.pelrano.models.data_wrappers.StopitResponse;
import com.pelrano.utils.EncryptionHelper;

public class MessengerApiAdapter extends StopitApiAdapter<MessengerApiService> {

    @Override
    Class<MessengerApiService> provideServiceClass() {
        return MessengerApiService.class;
    }

    /**
     * The encrypted payload is just {"roomID": roomId}; the stored intellicode appears only in the
     * outer params.
     */
    public void getChatHistory(final IApiCallBackSuccess<StopitResponse<String>> callBack,
                               final IApiCallBackError errorCallBack, long roomId) {

        errorCallBack.showApiInProgressView();
        final String intellicode = DBHelper.getIntellicode();

        JsonObject data = new JsonObject();
        data.addProperty("roomID", roomId);

        JsonObject params = new JsonObject();
        params.addProperty("data", EncryptionHelper.getEncryptedData(data));
        params.addProperty("intellicode", intellicode);

        Log.d("BroadcastApiAdapter", "params: " + params);

        getService()
                .getChatHistory(params)
                .enqueue(checkResponse(callBack, errorCallBack));
    }

    /**
     * Same request as getChatHistory, but the encryption key material and the outer intellicode
     * come from the arguments rather than from DBHelper.
     */
    public void getLookupChatHistory(final IApiCallBackSuccess<StopitResponse<String>> callBack,
                               final IApiCallBackError errorCallBack, long roomId,
                                     String intellicode, String password) {

        errorCallBack.showApiInProgressView();

        JsonObject data = new JsonObject();
        data.addProperty("roomID", roomId);

        JsonObject params = new JsonObject();
        params.addProperty("data", EncryptionHelper.getEncryptedData(data, intellicode, password));
        params.addProperty("intellicode", intellicode);

        Log.d("BroadcastApiAdapter", "params: " + params);

        getService()
                .getChatHistory(params)
                .enqueue(checkResponse(callBack, errorCallBack));
    }

    /**
     * Typed as StopitResponse<Void>. When the envelope's data is null, the base checkResponse
     * treats the call as a success only if its code is 100000.
     */
    public void updateMessages(final IApiCallBackSuccess<StopitResponse<Void>> callBack,
                               final IApiCallBackError errorCallBack, long roomId) {

        errorCallBack.showApiInProgressView();
        final String intellicode = DBHelper.getIntellicode();

        JsonObject data = new JsonObject();
        data.addProperty("roomID", roomId);

        JsonObject params = new JsonObject();
        params.addProperty("data", EncryptionHelper.getEncryptedData(data));
        params.addProperty("intellicode", intellicode);

        getService()
                .updateMessages(params)
                .enqueue(checkResponse(callBack, errorCallBack));
    }

    /**
     * Here the intellicode is both the encrypted payload and the plain outer field.
     */
    public void getTotalUnreadMessagesCount(final IApiCallBackSuccess<StopitResponse<String>> callBack,
                                            final IApiCallBackError errorCallBack) {

        errorCallBack.showApiInProgressView();
        final String intellicode = DBHelper.getIntellicode();

        JsonObject data = new JsonObject();
        data.addProperty("intellicode", intellicode);

        JsonObject params = new JsonObject();
        params.addProperty("data", EncryptionHelper.getEncryptedData(data));
        params.addProperty("intellicode", intellicode);

        Log.d("BroadcastApiAdapter", "params: " + params);

        getService()
                .getTotalUnreadMessagesCount(params)
                .enqueue(checkResponse(callBack, errorCallBack));
    }

}
