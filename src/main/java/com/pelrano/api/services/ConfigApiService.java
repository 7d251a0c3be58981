/*
 * Declares one GET that fetches a JSON status file and binds it to VersionStatusWrapper. The
 * leading slash resolves the path from the host root.
 */
package com.pelrano.api.services;

import com.pelrano.models.data_wrappers.VersionStatusWrapper;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ConfigApiService {

    @GET("/statuschecknew.json")
    Call<VersionStatusWrapper> requestAppInfo();

}
