/*
 * Shared base for the API adapters. Its constructor builds an OkHttp client with 10-second
 * timeouts and a header-adding interceptor, a lenient Gson that subclasses can extend, and a
 * Retrofit instance whose service interface comes from the subclass via provideServiceClass.
 * Subclasses then send requests through getService(). The static writeResponseBody copies a
 * downloaded body to a file.
 */
package com.pelrano.api.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelrano.R;
import com.pelrano.app.StopitApp;
import com.pelrano.utils.LocaleHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

abstract class BaseApiAdapter<ApiService> {
    /**
     * Milliseconds, applied to connect, read and write alike: 10 seconds each.
     */
    private static final int TIME_OUT = 10000;
    private final Gson mGson;
    private final ApiService mApiService;
    private static String PROD_URL = "https://api.service.example";
    private static String PREPROD_URL = "https://api-uat.service.example";

    /**
     * Like registerTypeAdapters, this is called from the base constructor, so an override runs
     * before the subclass's own fields are initialized and must not depend on them.
     */
    abstract Class<ApiService> provideServiceClass();

    ApiService getService() {
        return mApiService;
    }

    Gson getGson() {
        return mGson;
    }

    /**
     * Use this method to register your types with custom serializer/deserializer
     *
     * @param builder - gson builder
     */
    void registerTypeAdapters(GsonBuilder builder) {
    }

    /**
     * Order matters: the Gson must be complete before GsonConverterFactory captures it, and the
     * interceptor must be added before build(). Each adapter instance gets its own client and
     * Retrofit.
     */
    BaseApiAdapter() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(TIME_OUT, TimeUnit.MILLISECONDS)
                .readTimeout(TIME_OUT, TimeUnit.MILLISECONDS)
                .writeTimeout(TIME_OUT, TimeUnit.MILLISECONDS);

        // add interceptors
        addInterceptors(clientBuilder);

        // Lenient parsing lets Gson accept slightly malformed JSON, such as unquoted names,
        // instead of failing.
        GsonBuilder gsonBuilder = new GsonBuilder().setLenient();
        // hook for subclasses to add their type adapters
        registerTypeAdapters(gsonBuilder);

        mGson = gsonBuilder.create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .client(clientBuilder.build())
                .build();

        mApiService = retrofit.create(provideServiceClass());
    }

    /**
     * Retrofit rejects a base URL whose path does not end in "/", so a property value that
     * includes a path must end with a slash.
     */
    private static String getBaseUrl() {

        // PROD_URL unless the pelrano.backend property names another host; PREPROD_URL is not read here.
        return System.getProperty("pelrano.backend", PROD_URL);
    }

    /**
     * A network interceptor runs for each request actually sent over the network, including
     * follow-ups such as redirects.
     */
    private void addInterceptors(OkHttpClient.Builder builder) {
        // request interceptor that adds headers to requests
        builder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder request = chain.request().newBuilder();

                String appName = "";
                String appVersion = "";
                String appBuild = "";
                String localeCode = "";

                // Without an application context, every header is sent as an empty string rather
                // than skipped.
                Context context = StopitApp.getAppContext();
                if (context != null) {
                    appName = context.getString(R.string.app_name);
                    PackageInfo pckgInfo = null;
                    try {
                        pckgInfo = context.getPackageManager()
                                .getPackageInfo(StopitApp.getAppContext()
                                        .getPackageName(), 0);
                    }
                    catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // A failed package lookup leaves appVersion and appBuild empty while appName
                    // is still set.
                    if (pckgInfo != null) {
                        appVersion = pckgInfo.versionName;
                        appBuild = String.valueOf(pckgInfo.versionCode);
                    }

                    localeCode = LocaleHelper.getSavedLanguage(context);
                }
                request.header("osName", "Android");
                request.header("appName", appName);
                request.header("appVersion", appVersion);
                request.header("appBuild", appBuild);

                request.header("Accept-Language", localeCode);

                return chain.proceed(request.build());
            }
        });
    }

    /**
     * Streams the body to filePath in 4096-byte chunks, overwriting any existing file. It returns
     * true only if the copy and both closes succeed; any IOException, including one from close()
     * after the copy finished, yields false.
     */
    public static boolean writeResponseBody(ResponseBody body, String filePath) {
        try {
            File apkFile = new File(filePath);

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] fileReader = new byte[4096];

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(apkFile);

                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);
                }

                outputStream.flush();

                return true;
            }
            catch (IOException e) {
                return false;
            }
            finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        }
        catch (IOException e) {
            return false;
        }
    }
}
