/*
 * Retrofit declarations for account calls: registration, logout, terms acceptance, check-in, and a
 * cloud search in which one call returns search URL data and another queries an absolute URL. Each
 * method returns an unexecuted Call, so nothing is sent until the caller runs or enqueues it.
 */
package com.pelrano.api.services;

import com.google.gson.JsonObject;
import com.pelrano.models.cloudsearch.SearchResult;
import com.pelrano.models.cloudsearch.SearchUrlData;
import com.pelrano.models.data_wrappers.StopitResponse;
import com.pelrano.models.data_wrappers.UserData;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface AccountApiService {

    /**
     * Two register overloads exist. This one puts the organization id in the path, and the next
     * posts to the bare path with only the body.
     */
    @POST("/v5/intellicodes/register/{entity_id}")
    Call<StopitResponse<UserData>> register(@Path("entity_id") long orgId, @Body JsonObject body);

    @POST("/v5/intellicodes/register")
    Call<StopitResponse<UserData>> register(@Body JsonObject body);

    @POST("/v5/devices/logouts")
    Call<StopitResponse<UserData>> logout(@Body JsonObject body);

    @POST("/v5/intellicodes/accept_terms_of_use")
    Call<StopitResponse<Void>> acceptTermsOfUse(@Body JsonObject body);

    @POST("/v5/intellicodes/check_in")
    Call<StopitResponse<String>> statusCheck(@Body JsonObject body);

    @GET("/v5/org_search")
    Call<StopitResponse<SearchUrlData>> getCloudSearchUrl();

    @GET
    Call<SearchResult> search(@Url String searchUrl,
                              @Query("q") String searchText,
                              @Query("q.options") String options,
                              @Query("q.parser") String parser,
                              @Query("return") String fieldsToReturn,
                              @Query("size") String pageSize,
                              @Query("sort") String sort);

}
