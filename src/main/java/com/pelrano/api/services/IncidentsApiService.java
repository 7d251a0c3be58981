/*
 * Retrofit calls for incidents: submit, update, lookup by id and code, list, view, dynamic
 * questions and a ctl event. Every call is a POST with a JSON body. Most results are typed as a
 * String payload, and only the lookup binds to a model, LookupData.
 */
package com.pelrano.api.services;

import com.google.gson.JsonObject;
import com.pelrano.models.data_wrappers.LookupData;
import com.pelrano.models.data_wrappers.StopitResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface IncidentsApiService {

    @POST("/v5/intellicodes/incidents")
    Call<StopitResponse<String>> submitIncident(@Body JsonObject body);

    /**
     * The incident id fills the {incident_id} path segment, and the body travels separately.
     */
    @POST("/v5/intellicodes/incidents/{incident_id}")
    Call<StopitResponse<String>> updateIncident(@Path("incident_id") long incidentId, @Body JsonObject body);

    @POST("/v5/intellicodes/incidents/lookup")
    Call<StopitResponse<LookupData>> getIncidentByIdAndCode(@Body JsonObject body);

    @POST("/v5/intellicodes/incidents/list")
    Call<StopitResponse<String>> getIncidentsList(@Body JsonObject body);

    @POST("/v5/intellicodes/incidents/{incident_id}/view")
    Call<StopitResponse<String>> getIncidentById(@Path("incident_id") long incidentId, @Body JsonObject body);

    @POST("/v5/intellicodes/incidents/questions")
    Call<StopitResponse<String>> getDynamicQuestions(@Body JsonObject body);

    @POST("/v5/intellicodes/ctl")
    Call<StopitResponse<String>> sendCTLEvent(@Body JsonObject body);

}
