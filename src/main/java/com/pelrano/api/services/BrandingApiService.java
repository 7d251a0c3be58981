/*
 * Declares one Retrofit GET that downloads an image from an absolute URL as a raw response body.
 */
package com.pelrano.api.services;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface BrandingApiService {

    @GET
    Call<ResponseBody> imageDownload(@Url String imageUrl);

}
