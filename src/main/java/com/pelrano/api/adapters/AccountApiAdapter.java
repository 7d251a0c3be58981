/*
 * Account requests: registration by access code or retrieval code, terms acceptance, status
 * checks, logout, and fetching the cloud search URL. Apart from logout's early return on an empty
 * intellicode, each method shows the caller's progress view, builds a JSON body and enqueues the
 * matching AccountApiService call with checkResponse wrapping both callbacks. Results arrive
 * asynchronously through those callbacks rather than as return values. Depending on the endpoint,
 * bodies are plain or carry the intellicode encrypted under "data" beside a clear copy.
 */
package com.pelrano.api.adapters;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.pelrano.api.ApiKeys;
import com.pelrano.api.IApiCallBackError;
import com.pelrano.api.IApiCallBackSuccess;
import com.pelrano.api.services.AccountApiService;
import com.pelrano.models.cloudsearch.SearchUrlData;
import com.pelrano.models.data_wrappers.StopitResponse;
import com.pelrano.models.data_wrappers.UserData;
import com.pelrano.utils.EncryptionHelper;

import retrofit2.Call;

public class AccountApiAdapter extends StopitApiAdapter<AccountApiService> {
    /**
     * Tells the base adapter which Retrofit interface to create.
     */
    @Override
    Class<AccountApiService> provideServiceClass() {
        return AccountApiService.class;
    }
    /**
     * Sends the access code as a plain JSON body; the UserData arrives through successCallback
     * once the call completes.
     */
    public void register(IApiCallBackSuccess<StopitResponse<UserData>>
                                                 successCallback,
                                         IApiCallBackError errorCallback,
                                         String accessCode) {
        errorCallback.showApiInProgressView();
        JsonObject params = new JsonObject();
        params.addProperty(ApiKeys.ST_API_KEY_ACCESS_CODE, accessCode);

        Log.d("AccountApiAdapter", "register params: " + params);
        Call<StopitResponse<UserData>> regCall = getService().register(params);
        regCall.enqueue(checkResponse(successCallback, errorCallback));
    }

    /**
     * This overload is chosen by a long argument: the retrieval code goes to the service as its
     * own argument, and the body is an empty JSON object.
     */
    public void register(IApiCallBackSuccess<StopitResponse<UserData>>
                                                 successCallback,
                                         IApiCallBackError errorCallback,
                                         long retrievalCode) {
        errorCallback.showApiInProgressView();
        JsonObject params = new JsonObject();

        Call<StopitResponse<UserData>> regCall = getService().register(retrievalCode, params);
        regCall.enqueue(checkResponse(successCallback, errorCallback));
    }

    public void acceptTermsOfUse(IApiCallBackSuccess<StopitResponse<Void>>
                                                 successCallback,
                                         IApiCallBackError errorCallback,
                                         String intellicode) {
        errorCallback.showApiInProgressView();
        JsonObject params = new JsonObject();
        params.addProperty(ApiKeys.ST_API_KEY_INTELLICODE, intellicode);

        Log.d("AccountApiAdapter", "params: " + params.keySet());
        Call<StopitResponse<Void>> call = getService().acceptTermsOfUse(params);
        call.enqueue(checkResponse(successCallback, errorCallback));
    }

    /**
     * The intellicode is encrypted with the check-in variant of EncryptionHelper and placed under
     * "data", and the same intellicode is also sent in clear, giving {"data": <encrypted>,
     * "intellicode": intellicode}.
     */
    public void statusCheck(IApiCallBackSuccess<StopitResponse<String>>
                                                 successCallback,
                                         IApiCallBackError errorCallback,
                                         String intellicode,
                                         String incidentId) {
        errorCallback.showApiInProgressView();
        JsonObject params = new JsonObject();
        params.addProperty(ApiKeys.ST_API_KEY_INTELLICODE, intellicode);

        JsonObject payload = new JsonObject();
        payload.addProperty(ApiKeys.ST_API_KEY_DATA, EncryptionHelper.getEncryptedDataForCheckin(params));
        payload.addProperty(ApiKeys.ST_API_KEY_INTELLICODE, intellicode);

        Call<StopitResponse<String>> call = getService().statusCheck(payload);
        call.enqueue(checkResponse(successCallback, errorCallback));
    }
    /**
     * Builds the same payload as statusCheck and sends it through the same statusCheck service
     * call.
     */
    public void changeOrganization(IApiCallBackSuccess<StopitResponse<String>>
                                         successCallback,
                                             IApiCallBackError errorCallback,
                                             String intellicode) {
        errorCallback.showApiInProgressView();
        JsonObject params = new JsonObject();
        params.addProperty(ApiKeys.ST_API_KEY_INTELLICODE, intellicode);

        JsonObject payload = new JsonObject();
        payload.addProperty(ApiKeys.ST_API_KEY_DATA, EncryptionHelper.getEncryptedDataForCheckin(params));
        payload.addProperty(ApiKeys.ST_API_KEY_INTELLICODE, intellicode);

        Call<StopitResponse<String>> call = getService().statusCheck(payload);
        call.enqueue(checkResponse(successCallback, errorCallback));
    }

    public void logout(IApiCallBackSuccess<StopitResponse<UserData>>
                                                 successCallback,
                                         IApiCallBackError errorCallback,
                                         String intellicode) {
        // An empty or null intellicode returns before the progress view is shown, and neither
        // callback is called.
        if (TextUtils.isEmpty(intellicode)) {
            return;
        }
        errorCallback.showApiInProgressView();
        JsonObject params = new JsonObject();
        params.addProperty(ApiKeys.ST_API_KEY_INTELLICODE, intellicode);
        // Unlike statusCheck, the whole payload object comes from the random-IV helper; the clear
        // intellicode is added to it afterwards.
        JsonObject payload = EncryptionHelper.getEncryptedRandomIVRequestData(params);
        payload.addProperty(ApiKeys.ST_API_KEY_INTELLICODE, intellicode);

        Log.d("AccountApiAdapter", "params: " + params.keySet());
        Call<StopitResponse<UserData>> call = getService().logout(payload);
        call.enqueue(checkResponse(successCallback, errorCallback));
    }

    /**
     * Sends no body; the search URL data arrives through successCallback.
     */
    public void getCloudSearchUrl(IApiCallBackSuccess<StopitResponse<SearchUrlData>> successCallback,
    IApiCallBackError errorCallBack) {
        errorCallBack.showApiInProgressView();

        Call<StopitResponse<SearchUrlData>> call = getService().getCloudSearchUrl();
        call.enqueue(checkResponse(successCallback,errorCallBack));
    }
}
