/*
 * Builds a Retrofit client on OkHttp with ten-second timeouts, a network interceptor that adds app
 * and language headers to each request, and a lenient Gson converter, then uses it to run a
 * wildcard text search. search turns the user's query into a list of *term* patterns joined by
 * "~", shows the progress view and enqueues the call. checkResponse maps the asynchronous Retrofit
 * result back onto the success and error callback interfaces. The constructor's order matters: the
 * interceptor and Gson must be ready before the Retrofit builder reads getGson().
 */
package com.pelrano.api.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelrano.R;
import com.pelrano.api.IApiCallBackError;
import com.pelrano.api.IApiCallBackSuccess;
import com.pelrano.api.services.AccountApiService;
import com.pelrano.app.StopitApp;
import com.pelrano.models.cloudsearch.SearchResult;
import com.pelrano.utils.LocaleHelper;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CloudsearchApiAdapter {

    private static String BASE_URL = "https://status.example";

    /**
     * Milliseconds, so connect, read and write each get ten seconds.
     */
    private static final int TIME_OUT = 10000;

    private final AccountApiService mApiService;
    private final Gson mGson;

    public CloudsearchApiAdapter() {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .connectTimeout(TIME_OUT, TimeUnit.MILLISECONDS)
                .readTimeout(TIME_OUT, TimeUnit.MILLISECONDS)
                .writeTimeout(TIME_OUT, TimeUnit.MILLISECONDS);

        // Added before build() so the interceptor is part of the client handed to Retrofit below.
        addInterceptors(httpClient);

        GsonBuilder gsonBuilder = new GsonBuilder();
        // setLenient lets Gson accept some non-standard JSON. The hook is empty in this class, so
        // the default mapping is used unless an override adds adapters.
        registerTypeAdapters(gsonBuilder.setLenient());

        // mGson must be assigned here, before the Retrofit builder calls getGson(); moving this
        // below would hand null to GsonConverterFactory.create.
        mGson = gsonBuilder.create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(getGson()))
                .client(httpClient.build())
                .build();

        mApiService = retrofit.create(AccountApiService.class);
    }

    /**
     * The progress view is hidden first on every outcome. A 2xx body with non-null hits goes to
     * onApiSuccess. A 2xx with no body or null hits, and a transport failure, reach onError only
     * when needToHandle() is true. A non-2xx status always reaches onError. For example, a 200
     * whose body has getHits() null yields an ApiError built from the Response.
     */
    Callback<SearchResult> checkResponse(final IApiCallBackSuccess<SearchResult> callBack,
                                             final IApiCallBackError errorCallBack) {

        return new Callback<SearchResult>() {
            @Override
            public void onResponse(Call<SearchResult> call, Response<SearchResult> response) {
                Log.i("StopitApiAdapter", String.format(Locale.US, "Success = %b, Code = %d",
                        response.isSuccessful(), response.code()));
                errorCallBack.hideApiInProgressView();
                if (response.isSuccessful()) {
                    Log.d("response ", "responce string "+response.toString());
                    SearchResult searchResult = response.body();
                    if (searchResult == null || searchResult.getHits()==null) {
                        if (errorCallBack.needToHandle()) {
                                errorCallBack.onError(call, new ApiError(response));

                        }

                    } else {
                        callBack.onApiSuccess(searchResult);
                    }
                } else {
                    errorCallBack.onError(call, new ApiError(response));
                }
            }

            @Override
            public void onFailure(Call<SearchResult> call, Throwable t) {
                errorCallBack.hideApiInProgressView();
                Log.i("StopitApiAdapter", "onFailure " + t);

                if (errorCallBack.needToHandle()) {
                    errorCallBack.onError(call, new ApiError(t));
                }
            }
        };
    }

    private void addInterceptors(OkHttpClient.Builder httpClient) {

        // Reads the app name, versionName, versionCode and saved language from the application
        // context. Each stays an empty string when the context is null, and the two version fields
        // also stay empty if the package lookup throws or returns null.
        httpClient.addNetworkInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                Request.Builder requestBuilder = original.newBuilder();

                String appName = "";
                String appVersion = "";
                String appBuild = "";
                String lang = "";
                Context context = StopitApp.getAppContext();

                // With no app context yet, the request still goes out, with empty header values,
                // instead of failing.
                if (context != null) {
                    appName = context.getString(R.string.app_name);

                    try {
                        PackageInfo info = context.getPackageManager()
                                .getPackageInfo(StopitApp.getAppContext().getPackageName(), 0);
                        if (info != null) {
                            appVersion = info.versionName;
                            // versionCode is sent as a decimal string, so 42 becomes "42".
                            appBuild = String.valueOf(info.versionCode);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    lang = LocaleHelper.getSavedLanguage(context);
                }

                // header() replaces rather than appends, so any value the original request had
                // under one of these names is overwritten.
                requestBuilder
                        .header("osName", "Android")
                        .header("appName", appName)
                        .header("appVersion", appVersion)
                        .header("appBuild", appBuild)
                        .header("Accept-Language", lang);

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });
    }

    /**
     * Empty hook applied to the GsonBuilder before create(); overriding it is how a subclass adds
     * custom type adapters for this client.
     */
    void registerTypeAdapters(GsonBuilder builder) {
    }

    AccountApiService getService() {
        return mApiService;
    }

    Gson getGson() {
        return mGson;
    }

    /**
     * Splits on runs of spaces and wraps each term in asterisks, joined by "~". For example, "red
     * school" gives "*red*~*school*". Trailing spaces are dropped by split, but a leading space
     * yields an empty first term: " red" gives "**~*red*". An empty query gives "**".
     */
    public void search(final IApiCallBackSuccess<SearchResult> callBack, final IApiCallBackError errorCallBack,
                                      String domain, String query) {

        String[] terms = query.split("[ ]{1,}");

        StringBuilder querySb = new StringBuilder();
        for (String term : terms) {
            if (querySb.length() > 0) {
                querySb.append("~");
            }
            querySb.append("*");
            querySb.append(term.trim());
            querySb.append("*");
        }

        // Shown before enqueue; checkResponse hides it again on every outcome.
        errorCallBack.showApiInProgressView();
        // The remaining arguments are fixed: an options string with an 'and' default operator that
        // weights org_name and account_name by 2, the literal "lucene", a list of returned fields,
        // "50", and a descending score sort.
        getService()
                .search(domain, querySb.toString(),
                        "{defaultOperator:'and',fields:['org_name^2','account_name^2','address','city','state']}",
                        "lucene",
                        "_score,org_id,org_name,account_id,account_name,address,city,district,country,state,postal_code",
                        "50", "_score desc")
                .enqueue(checkResponse(callBack, errorCallBack));
    }

    /**
     * Base URL handed to Retrofit in the constructor. It ends in a slash, which Retrofit requires
     * of a base URL.
     */
    private String getBaseUrl() {
        return "https://cloudsearch.amazonaws.com/";
    }


}
