/*
 * Issues the incident-related calls of IncidentsApiService through the StopitApiAdapter base,
 * which supplies the service, Gson and checkResponse. Most methods follow one pattern: show the
 * progress view, read the stored intellicode, build a JSON payload, encrypt it with
 * EncryptionHelper into a "data" field beside a plain "intellicode", and enqueue with
 * checkResponse, which hides the progress view when the call ends. updateIncident differs by
 * encrypting with a caller-supplied intellicode and password. getIncidentByIdAndCode differs by
 * sending the incident id and pass code without encryption. Every method returns at once, and
 * results arrive only through the callbacks.
 */
package com.pelrano.api.adapters;

import android.util.Log;

import com.google.gson.JsonObject;
import com.pelrano.api.IApiCallBackError;
import com.pelrano.api.IApiCallBackSuccess;
import com.pelrano.api.services.IncidentsApiService;
import com.pelrano.db.DBHelper;
import com.pelrano.models.Incident;
import com.pelrano.models.IncidentAttachment;
import com.pelrano.models.data_wrappers.LookupData;
import com.pelrano.models.data_wrappers.StopitResponse;
import com.pelrano.utils.EncryptionHelper;

import java.util.List;

public class IncidentsApiAdapter extends StopitApiAdapter<IncidentsApiService> {

    /**
     * Sent as "source_id" in every submitted incident payload.
     */
    private static final int SOURCE_ID = 1;

    /**
     * Returns the Retrofit interface class for this adapter, as the base class requires.
     */
    @Override
    Class<IncidentsApiService> provideServiceClass() {
        return IncidentsApiService.class;
    }

    /**
     * The payload shape before encryption is {"incident":{...fields..., "language_code":code},
     * "intellicode":..., "source_id":1}. incident must not be null: Gson turns null into JsonNull,
     * and the JsonObject cast below would then throw after the progress view is already shown.
     */
    public void submitIncident(final IApiCallBackSuccess<StopitResponse<String>> callBack,
                               final IApiCallBackError errorCallBack,
                               final Incident incident,
                               final String languageCode) {

        errorCallBack.showApiInProgressView();

        // Read once, so the value inside the encrypted payload and the plain top-level field
        // always match.
        final String intellicode = DBHelper.getIntellicode();

        JsonObject data = new JsonObject();
        JsonObject incidentJson = (JsonObject) getGson().toJsonTree(incident);
        incidentJson.addProperty("language_code", languageCode);

        data.add("incident", incidentJson);
        data.addProperty("intellicode", intellicode);
        data.addProperty("source_id", SOURCE_ID);

        JsonObject params = new JsonObject();
        params.addProperty("data", EncryptionHelper.getEncryptedData(data));
        params.addProperty("intellicode", intellicode);

        getService()
                .submitIncident(params)
                .enqueue(checkResponse(callBack, errorCallBack));
    }

    /**
     * The encrypted payload carries only the intellicode; the server identifies the caller's
     * incidents from it.
     */
    public void requestIncidentsList(final IApiCallBackSuccess<StopitResponse<String>> callBack,
                                     final IApiCallBackError errorCallBack) {

        errorCallBack.showApiInProgressView();

        final String intellicode = DBHelper.getIntellicode();

        JsonObject data = new JsonObject();
        data.addProperty("intellicode", intellicode);

        JsonObject params = new JsonObject();
        params.addProperty("data", EncryptionHelper.getEncryptedData(data));
        params.addProperty("intellicode", intellicode);

        Log.d("IncidentsApiAdapter", "requestIncidentsList params: " + data);

        getService()
                .getIncidentsList(params)
                .enqueue(checkResponse(callBack, errorCallBack));
    }

    /**
     * incident_id is passed to the service separately, outside the encrypted data, which holds
     * only the intellicode.
     */
    public void getIncidentById(final IApiCallBackSuccess<StopitResponse<String>> callBack,
                                final IApiCallBackError errorCallBack,
                                long incident_id) {

        errorCallBack.showApiInProgressView();

        final String intellicode = DBHelper.getIntellicode();

        JsonObject data = new JsonObject();
        data.addProperty("intellicode", intellicode);

        JsonObject params = new JsonObject();
        params.addProperty("data", EncryptionHelper.getEncryptedData(data));
        params.addProperty("intellicode", intellicode);

        Log.d("IncidentsApiAdapter", "getIncidentById params: " + data);

        getService()
                .getIncidentById(incident_id, params)
                .enqueue(checkResponse(callBack, errorCallBack));
    }

    /**
     * Skips the stored intellicode and encryption entirely: the params hold the raw incident id
     * and pass code. Success is typed as LookupData rather than a String.
     */
    public void getIncidentByIdAndCode(final IApiCallBackSuccess<StopitResponse<LookupData>> callBack,
                                final IApiCallBackError errorCallBack,
                                long incident_id, String passCode) {

        errorCallBack.showApiInProgressView();

        JsonObject params = new JsonObject();
        params.addProperty("incident_id", incident_id);
        params.addProperty("pass_code", passCode);

        // The pass code is kept out of the log
        Log.d("IncidentsApiAdapter", "getIncidentByIdAndCode incident_id: " + incident_id);

        getService()
                .getIncidentByIdAndCode(params)
                .enqueue(checkResponse(callBack, errorCallBack));
    }

    /**
     * Sends only the attachments list under "incident". It uses the caller's intellicode and
     * password with the three-argument getEncryptedData instead of the stored intellicode. A null
     * list becomes a JSON null under "attachments".
     */
    public void updateIncident(final IApiCallBackSuccess<StopitResponse<String>> callBack,
                               final IApiCallBackError errorCallBack,
                               long incidentId,
                               List<IncidentAttachment> attachments,
                               String intellicode,
                               String password) {

        errorCallBack.showApiInProgressView();

        JsonObject incident = new JsonObject();
        incident.add("attachments", getGson().toJsonTree(attachments));

        JsonObject data = new JsonObject();
        data.add("incident", incident);
        data.addProperty("intellicode", intellicode);

        Log.d("IncidentsApiAdapter", "updateIncident params: " + data);

        JsonObject params = new JsonObject();
        params.addProperty("data", EncryptionHelper.getEncryptedData(data, intellicode, password));
        params.addProperty("intellicode", intellicode);

        getService()
                .updateIncident(incidentId, params)
                .enqueue(checkResponse(callBack, errorCallBack));

    }

    /**
     * language_code travels inside the encrypted payload alongside the intellicode.
     */
    public void getDynamicQuestions(final IApiCallBackSuccess<StopitResponse<String>> callBack,
                                    final IApiCallBackError errorCallBack,
                                    String languageCode) {
        errorCallBack.showApiInProgressView();

        final String intellicode = DBHelper.getIntellicode();

        JsonObject data = new JsonObject();
        data.addProperty("intellicode", intellicode);
        data.addProperty("language_code", languageCode);

        JsonObject params = new JsonObject();
        params.addProperty("data", EncryptionHelper.getEncryptedData(data));
        params.addProperty("intellicode", intellicode);

        Log.d("IncidentsApiAdapter", "getDynamicQuestions params: " + data);

        getService()
                .getDynamicQuestions(params)
                .enqueue(checkResponse(callBack, errorCallBack));
    }

    /**
     * Sends a CTL event with the given mobile phone and code.
     */
    public void sendCTLEvent(final IApiCallBackSuccess<StopitResponse<String>> callBack,
                             final IApiCallBackError errorCallBack,
                             String mobilePhone,
                             String code) {

        // The encrypted payload holds the intellicode, mobile_phone and code.
        errorCallBack.showApiInProgressView();

        final String intellicode = DBHelper.getIntellicode();

        JsonObject data = new JsonObject();
        data.addProperty("intellicode", intellicode);
        data.addProperty("mobile_phone", mobilePhone);
        data.addProperty("code", code);

        JsonObject params = new JsonObject();
        params.addProperty("data", EncryptionHelper.getEncryptedData(data));
        params.addProperty("intellicode", intellicode);

        // Logs only the key names ("data", "intellicode"), not the values.
        Log.d("IncidentsApiAdapter", "sendCTLEvent params: " + params.keySet());

        getService()
                .sendCTLEvent(params)
                .enqueue(checkResponse(callBack, errorCallBack));
    }

}
