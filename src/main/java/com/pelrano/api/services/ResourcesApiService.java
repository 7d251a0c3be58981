/*
 * Declares one POST that sends a JSON body and gets back the information resources list wrapped in
 * StopitResponse.
 */
package com.pelrano.api.services;

import com.google.gson.JsonObject;
import com.pelrano.models.data_wrappers.ResourcesListDataWrapper;
import com.pelrano.models.data_wrappers.StopitResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ResourcesApiService {

    @POST("/v5/intellicodes/resources")
    Call<StopitResponse<ResourcesListDataWrapper>> getInformationResources(@Body JsonObject body);

}
