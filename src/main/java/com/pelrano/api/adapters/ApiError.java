/*
 * Normalizes each kind of request failure into one object holding a code, title, message and HTTP
 * status. Constructors cover a thrown exception, an unsuccessful Retrofit response (optionally
 * with a caller-chosen code), and a server envelope. The response paths go through
 * parseServerError, which reads the error body once and tries to map its JSON onto this same
 * class. A code equal to DEFAULT_NO_IC marks "no code supplied" and is replaced by the HTTP status
 * times 100.
 */
package com.pelrano.api.adapters;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.pelrano.models.data_wrappers.StopitResponse;
import com.pelrano.models.data_wrappers.VersionStatusWrapper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertPathValidatorException;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class ApiError {
    /**
     * This is both the initial code and a sentinel. Gson builds ApiError through the no-arg
     * constructor, so a JSON body without "code" leaves this value, which parseServerError then
     * replaces.
     */
    private static final int DEFAULT_NO_IC = 1024;
    private static final int RESPONSE_IS_NULL = 1025;
    private static final int JSON_PARSE_EXCEPTION = 1026;
    private static final int SERVER_NOT_RESPONDING = 1027;
    private static final int SOCKET_TIMEOUT = 1028;
    private static final int UNKNOWN_HOST = 1029;
    private static final int SSL_PROBLEM = 1030;
    private static final int SERVER_IO = 1032;
    private static final int UNKNOWN_ERROR = 1033;
    // custom errors from the service
    private static final int ST_INVALID_INPUT = 100001;
    private static final int ST_NO_DB_CONNECTION = 100002;
    private static final int ST_INVALID_INTELLICODE = 100003;
    public static final int ST_INVALID_ACCESS_CODE = 40030010;
    private static final int ST_SERVER_ERR = 100005;

    /**
     * The serialized names map the server's error JSON keys straight onto these fields, which lets
     * Gson parse an error body into ApiError.
     */
    @SerializedName("message")
    private String mMessage;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("code")
    private int mCode = DEFAULT_NO_IC;

    /**
     * HTTP status of the response; it is set only on the parsed-response path and is otherwise 0.
     */
    private int mResponseCode;

    public ApiError() {
    }

    /**
     * Maps the exception type to a local code; for example, a SocketTimeoutException gives 1028
     * with title "SocketTimeoutException". Any type not listed falls to SERVER_IO. A null
     * throwable leaves code 1024 and a null title and message.
     */
    public ApiError(Throwable t) {
        if (t != null) {
            t.printStackTrace();

            if (t instanceof JsonSyntaxException) {
                mCode = JSON_PARSE_EXCEPTION;
            }
            else if (t instanceof ConnectException) {
                mCode = SERVER_NOT_RESPONDING;
            }
            else if (t instanceof UnknownHostException) {
                mCode = UNKNOWN_HOST;
            }
            else if (t instanceof SocketTimeoutException) {
                mCode = SOCKET_TIMEOUT;
            }
            else if (t instanceof SSLHandshakeException ||
                    t instanceof CertPathValidatorException) {
                mCode = SSL_PROBLEM;
            }
            else {
                mCode = SERVER_IO;
            }
            mTitle = t.getClass().getSimpleName();
            mMessage = t.getMessage();
        }
    }

    /**
     * If the error body parses, its fields are copied. Otherwise the code is the HTTP status, or
     * RESPONSE_IS_NULL for a null response, and an empty message falls back to response.message().
     */
    public <T> ApiError(Response<T> response) {
        ApiError apiError = null;

        try {
            apiError = parseServerError(response);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (apiError == null) {
            if (response == null) {
                mCode = RESPONSE_IS_NULL;
            }
            else {
                mCode = response.code();
                ResponseBody body = response.errorBody();
                if (body != null) {
                    try {
                        mMessage = body.string();
                    }
                    catch (IOException ignored) {
                        ignored.printStackTrace();
                    }
                }
                if (TextUtils.isEmpty(mMessage)) {
                    mMessage = response.message();
                }
            }

            // Codes 500 to 998 collapse to 50000, so an HTTP 503 reaching this branch ends with
            // 50000, whereas a parsed 503 body without a code would give 50300.
            if (mCode > 499 && mCode < 999) {
                mCode = 50000;
            }
        }
        else {
            mTitle = apiError.getTitle();
            mCode = apiError.getCode();
            mMessage = apiError.getMessage();
            mResponseCode = apiError.getResponseCode();
        }
    }

    /**
     * Parses the same way, but the code is always customErrorCode. When nothing was parsed, the
     * title and message both become the fixed "Null body() in response" text.
     */
    public <T> ApiError(Response<T> response, int customErrorCode) {
        ApiError apiError = null;

        try {
            apiError = parseServerError(response);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (apiError == null) {
            mTitle = "Null body() in response";
            mCode = customErrorCode;
            mMessage = mTitle;
        }
        else {
            mTitle = apiError.getTitle();
            mCode = customErrorCode;
            mMessage = apiError.getMessage();
            mResponseCode = apiError.getResponseCode();
        }
    }

    /**
     * Copies code and message from the server envelope; title and HTTP status stay unset.
     * stopitResponse must be non-null.
     */
    public ApiError(StopitResponse stopitResponse) {
        mCode = stopitResponse.getCode();
        mMessage = stopitResponse.getMessage();
    }

    /**
     * Ignores its argument: the message becomes empty and the code stays DEFAULT_NO_IC.
     */
    public ApiError(VersionStatusWrapper versionStatusWrapper) {
        mMessage = "";
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public String toString() {
        return "ResponseCode=" + mResponseCode +
                ", Title='" + mTitle +
                "', Code=" + mCode +
                ", Message='" + mMessage;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * Returns null only when the response or its error body is null. string() consumes and closes
     * the body, so the same errorBody must not be read a second time.
     */
    private ApiError parseServerError(Response<?> response) {
        ApiError apiError = null;
        if (response != null) {
            ResponseBody responseBody = response.errorBody();
            if (responseBody != null) {
                String jsonString = null;
                try {
                    jsonString = responseBody.string();
                }
                catch (IOException ignored) {
                }

                //parse the response body
                if (jsonString != null) {
                    try {
                        apiError = new Gson().fromJson(jsonString, ApiError.class);
                    }
                    catch (JsonSyntaxException ex) {
                    }
                }

                // Unparseable text, empty text or a failed read still yields an error. The message
                // is the raw text (null if the read failed) and the code is status times 100, so
                // 404 becomes 40400.
                if (apiError == null) {
                    apiError = new ApiError();
                    apiError.setMessage(jsonString);
                    apiError.setCode(response.code() * 100);
                }

                //keep the HTTP status and derive the code from it when the body carried none
                apiError.setResponseCode(response.code());
                if (apiError.getCode() == DEFAULT_NO_IC) {
                    apiError.setCode(response.code() * 100);
                }
            }
        }
        return apiError;
    }
}
