/*
 * Retrofit calls for the broadcast inbox: list, unread count, fetching one message, looking up a
 * message URL, update and delete. Each one is a POST with a JSON body, and its result is wrapped
 * in StopitResponse.
 */
package com.pelrano.api.services;

import com.google.gson.JsonObject;
import com.pelrano.models.data_wrappers.BroadcastListWrapper;
import com.pelrano.models.data_wrappers.BroadcastMessageWrapper;
import com.pelrano.models.data_wrappers.StopitResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface BroadcastApiService {

    @POST("/v5/intellicodes/inbox/list")
    Call<StopitResponse<BroadcastListWrapper>> getMessagesList(@Body JsonObject body);

    /**
     * The count is typed as a String payload rather than a number.
     */
    @POST("/v5/intellicodes/inbox/count")
    Call<StopitResponse<String>> getUnreadInboxCount(@Body JsonObject body);

    @POST("/v5/intellicodes/inbox/get_inbox_message")
    Call<StopitResponse<BroadcastMessageWrapper>> getMessageById(@Body JsonObject body);

    @POST("/v5/intellicodes/inbox/get_message_url")
    Call<StopitResponse<String>> getMessageUrl(@Body JsonObject body);

    @POST("/v5/intellicodes/inbox/update")
    Call<StopitResponse<BroadcastMessageWrapper>> updateMessage(@Body JsonObject body);

    @POST("/v5/intellicodes/inbox/delete")
    Call<StopitResponse<BroadcastMessageWrapper>> deleteMessageById(@Body JsonObject body);

}
