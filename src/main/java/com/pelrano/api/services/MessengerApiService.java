/*
 * Retrofit POST calls for the messenger: chat history, total unread count and a message update.
 * The first two return String payloads, and the update returns no data.
 */
package com.pelrano.api.services;

import com.google.gson.JsonObject;
import com.pelrano.models.data_wrappers.StopitResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface MessengerApiService {

    @POST("/v5/intellicodes/getchathistory")
    Call<StopitResponse<String>> getChatHistory(@Body JsonObject body);

    @POST("/v5/intellicodes/getunreadcount")
    Call<StopitResponse<String>> getTotalUnreadMessagesCount(@Body JsonObject body);

    @POST("/v5/intellicodes/updatemsgs")
    Call<StopitResponse<Void>> updateMessages(@Body JsonObject body);

}
