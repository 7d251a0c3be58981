package com.pelrano.models.cloudsearch;

import com.google.gson.annotations.SerializedName;

/**
 * A CloudSearch answer; only its hits are read.
 */
public class SearchResult {
    /**
     * Null if the answer has no "hits" block; check it before reading.
     */
    @SerializedName("hits")
    private SearchHits hits;

    public SearchHits getHits() {
        return hits;
    }
}
