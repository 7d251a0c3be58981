/*
 * Broadcast inbox requests: list, fetch, mark read or unread, delete, get the media URL, and count
 * unread messages. Each method reads the stored intellicode from DBHelper and puts it, with any
 * operation fields, into a params object. It encrypts that object with
 * EncryptionHelper.getEncryptedData under "data", adds the intellicode again in clear, and
 * enqueues the matching BroadcastApiService call with checkResponse wrapping the callbacks.
 * Results come back asynchronously through the callbacks. Only getMessagesList checks the
 * intellicode before sending.
 */
package com.pelrano.api.adapters;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.pelrano.api.ApiKeys;
import com.pelrano.api.IApiCallBackError;
import com.pelrano.api.IApiCallBackSuccess;
import com.pelrano.api.services.BroadcastApiService;
import com.pelrano.db.DBHelper;
import com.pelrano.models.data_wrappers.BroadcastListWrapper;
import com.pelrano.models.data_wrappers.BroadcastMessageWrapper;
import com.pelrano.models.data_wrappers.StopitResponse;
import com.pelrano.utils.EncryptionHelper;

import retrofit2.Call;

public class BroadcastApiAdapter extends StopitApiAdapter<BroadcastApiService> {
    @Override
    Class<BroadcastApiService> provideServiceClass() {
        return BroadcastApiService.class;
    }

    /**
     * A missing or empty intellicode returns before the progress view is shown, so neither
     * callback fires and the caller gets no signal at all.
     */
    public void getMessagesList(IApiCallBackSuccess<StopitResponse<BroadcastListWrapper>>
                                                 successCallback,
                                         IApiCallBackError errorCallback) {
        String intellicode = DBHelper.getIntellicode();
        if (TextUtils.isEmpty(intellicode)) {
            return;
        }
        errorCallback.showApiInProgressView();
        JsonObject params = new JsonObject();
        params.addProperty(ApiKeys.ST_API_KEY_INTELLICODE, intellicode);

        // The resulting body is {"data": <encrypted {"intellicode": ...}>, "intellicode": ...},
        // with the clear copy beside the encrypted one.
        JsonObject payload = new JsonObject();
        payload.addProperty(ApiKeys.ST_API_KEY_DATA, EncryptionHelper.getEncryptedData(params));
        payload.addProperty(ApiKeys.ST_API_KEY_INTELLICODE, intellicode);

        // Logs only the key names, not their values.
        Log.d("BroadcastApiAdapter", "params: " + params.keySet());
        Call<StopitResponse<BroadcastListWrapper>> call = getService().getMessagesList(payload);
        call.enqueue(checkResponse(successCallback, errorCallback));
    }

    /**
     * There is no intellicode check here: a null value from DBHelper is added by Gson's
     * addProperty as JSON null, and the request is still sent.
     */
    public void updateMessage(IApiCallBackSuccess<StopitResponse<BroadcastMessageWrapper>>
                                                 successCallback,
                                         IApiCallBackError errorCallback,
                                         String messageId, boolean isUnread) {
        // Here the progress view is shown before the intellicode is read, unlike getMessagesList,
        // where the empty check comes first.
        errorCallback.showApiInProgressView();
        String intellicode = DBHelper.getIntellicode();
        JsonObject params = new JsonObject();
        params.addProperty(ApiKeys.ST_API_KEY_INTELLICODE, intellicode);
        params.addProperty(ApiKeys.ST_API_KEY_MESSAGE_ID, messageId);
        // isUnread=true sends action "unread" and false sends "read"; the action travels inside
        // the encrypted params, not in clear.
        params.addProperty(ApiKeys.ST_API_KEY_ACTION, isUnread ? ApiKeys.ST_API_KEY_UNREAD : ApiKeys.ST_API_KEY_READ);

        JsonObject payload = new JsonObject();
        payload.addProperty(ApiKeys.ST_API_KEY_DATA, EncryptionHelper.getEncryptedData(params));
        payload.addProperty(ApiKeys.ST_API_KEY_INTELLICODE, intellicode);

        Call<StopitResponse<BroadcastMessageWrapper>> call = getService().updateMessage(payload);
        call.enqueue(checkResponse(successCallback, errorCallback));
    }

    /**
     * Uses the same params as getMessageMediaUrl (intellicode plus message_id); only the service
     * endpoint and result type differ.
     */
    public void getMessageById(IApiCallBackSuccess<StopitResponse<BroadcastMessageWrapper>>
                                                 successCallback,
                                         IApiCallBackError errorCallback,
                                         String messageId) {
        errorCallback.showApiInProgressView();
        String intellicode = DBHelper.getIntellicode();
        JsonObject params = new JsonObject();
        params.addProperty(ApiKeys.ST_API_KEY_INTELLICODE, intellicode);
        params.addProperty(ApiKeys.ST_API_KEY_MESSAGE_ID, messageId);

        JsonObject payload = new JsonObject();
        payload.addProperty(ApiKeys.ST_API_KEY_DATA, EncryptionHelper.getEncryptedData(params));
        payload.addProperty(ApiKeys.ST_API_KEY_INTELLICODE, intellicode);

        Log.d("BroadcastApiAdapter", "params: " + params.keySet());
        Call<StopitResponse<BroadcastMessageWrapper>> call = getService().getMessageById(payload);
        call.enqueue(checkResponse(successCallback, errorCallback));
    }

    /**
     * The result is a String inside StopitResponse rather than a message wrapper.
     */
    public void getMessageMediaUrl(IApiCallBackSuccess<StopitResponse<String>>
                                        successCallback,
                                IApiCallBackError errorCallback,
                                String messageId) {
        errorCallback.showApiInProgressView();
        String intellicode = DBHelper.getIntellicode();
        JsonObject params = new JsonObject();
        params.addProperty(ApiKeys.ST_API_KEY_INTELLICODE, intellicode);
        params.addProperty(ApiKeys.ST_API_KEY_MESSAGE_ID, messageId);

        JsonObject payload = new JsonObject();
        payload.addProperty(ApiKeys.ST_API_KEY_DATA, EncryptionHelper.getEncryptedData(params));
        payload.addProperty(ApiKeys.ST_API_KEY_INTELLICODE, intellicode);

        Log.d("BroadcastApiAdapter", "params: " + params.keySet());
        Call<StopitResponse<String>> call = getService().getMessageUrl(payload);
        call.enqueue(checkResponse(successCallback, errorCallback));
    }

    /**
     * Deletion has its own endpoint, yet the params also carry action "delete", in the same form
     * as updateMessage's read or unread action.
     */
    public void deleteMessageById(IApiCallBackSuccess<StopitResponse<BroadcastMessageWrapper>>
                                                 successCallback,
                                         IApiCallBackError errorCallback,
                                         String messageId) {
        errorCallback.showApiInProgressView();
        String intellicode = DBHelper.getIntellicode();
        JsonObject params = new JsonObject();
        params.addProperty(ApiKeys.ST_API_KEY_INTELLICODE, intellicode);
        params.addProperty(ApiKeys.ST_API_KEY_MESSAGE_ID, messageId);
        params.addProperty(ApiKeys.ST_API_KEY_ACTION, ApiKeys.ST_API_KEY_DELETE);

        JsonObject payload = new JsonObject();
        payload.addProperty(ApiKeys.ST_API_KEY_DATA, EncryptionHelper.getEncryptedData(params));
        payload.addProperty(ApiKeys.ST_API_KEY_INTELLICODE, intellicode);

        Call<StopitResponse<BroadcastMessageWrapper>> call = getService().deleteMessageById(payload);
        call.enqueue(checkResponse(successCallback, errorCallback));
    }

    /**
     * The params carry only the intellicode, and the count arrives as a String in StopitResponse,
     * not as a number.
     */
    public void getUnreadInboxCount(IApiCallBackSuccess<StopitResponse<String>>
                                                 successCallback,
                                         IApiCallBackError errorCallback) {
        errorCallback.showApiInProgressView();
        String intellicode = DBHelper.getIntellicode();
        JsonObject params = new JsonObject();
        params.addProperty(ApiKeys.ST_API_KEY_INTELLICODE, intellicode);

        JsonObject payload = new JsonObject();
        payload.addProperty(ApiKeys.ST_API_KEY_DATA, EncryptionHelper.getEncryptedData(params));
        payload.addProperty(ApiKeys.ST_API_KEY_INTELLICODE, intellicode);

        Log.d("BroadcastApiAdapter", "params: " + params.keySet());
        Call<StopitResponse<String>> call = getService().getUnreadInboxCount(payload);
        call.enqueue(checkResponse(successCallback, errorCallback));
    }
}
