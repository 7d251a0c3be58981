package com.pelrano.api.app_version;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds one Retrofit service per adapter instance, with a Gson converter and 10 second connect,
 * read and write timeouts.
 */
abstract class ConfigBaseApiAdapter <ApiService> {

    /**
     * Milliseconds, so each timeout is 10 s.
     */
    private static final int TIME_OUT = 10000;
    private static String BASE_URL;

    static {
        BASE_URL = "https://statuscheck.service.example";
    }

    private final ApiService mApiService;
    private final Gson mGson;


    ConfigBaseApiAdapter() {
        OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(TIME_OUT, TimeUnit.MILLISECONDS)
                .readTimeout(TIME_OUT, TimeUnit.MILLISECONDS)
                .writeTimeout(TIME_OUT, TimeUnit.MILLISECONDS);
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Lenient parsing accepts JSON that is not strictly well formed, and subclasses add their
        // type adapters to this same builder before create().
        registerTypeAdapters(gsonBuilder.setLenient());


        mGson = gsonBuilder.create();
        // getBaseUrl() is static, so every subclass sends requests to the same host.
        Retrofit adapter = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .client(okHttpClient.build())
                .build();
        // provideServiceClass() is called from this constructor, so an override must not rely on
        // subclass fields, which are not yet set.
        mApiService = adapter.create(provideServiceClass());

    }

    /**
     * Adds interceptors for OkHttpClient builder
     * @param okHttpClient the OkHttpClient.Builder instance
     */
    void addInterceptors(OkHttpClient.Builder okHttpClient) {

    }


    /**
     * Override this method to provide you ApiService class
     * @return Class implementation of ApiService class
     */
    abstract Class<ApiService> provideServiceClass();

    /**
     *  Override this method to handle custom type adapters
     * @param gsonBuilder {@link GsonBuilder}
     */
    void registerTypeAdapters(GsonBuilder gsonBuilder) {
    }

    /**
     * Base URL for sending requests
     * @return Base URL for sending requests
     */
    static String getBaseUrl() {
        return System.getProperty("pelrano.backend", BASE_URL);
    }

    ApiService getService() {
        return mApiService;
    }

    /**
     * GSON instance for all adapter requests
     * @return the adapter's Gson
     */
    Gson getGson() {
        return mGson;
    }
}
