package com.pelrano.models.cloudsearch;

import com.google.gson.annotations.SerializedName;

/**
 * The address of the organization directory search.
 */
public class SearchUrlData {
    /**
     * Kept as the raw string the server sent.
     */
    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
