/*
 * Gson maps the "hit" array here; getOrganizations returns null when that array is absent.
 */
package com.pelrano.models.cloudsearch;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The hits block: the organizations found.
 */
public class SearchHits {
    @SerializedName("hit")
    private List<OrganizationResult> organizations;

    public List<OrganizationResult> getOrganizations() {
        return organizations;
    }
}
