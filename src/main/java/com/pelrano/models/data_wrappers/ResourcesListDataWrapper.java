/*
 * Gson target for the resources reply. The list is null when the JSON has no "resources" key, and
 * it is handed out as held, not copied.
 */
package com.pelrano.models.data_wrappers;

import com.google.gson.annotations.SerializedName;
import com.pelrano.models.InformationResource;

import java.util.List;

/**
 * The organization's information resources.
 */
public class ResourcesListDataWrapper {
    @SerializedName("resources")
    private List<InformationResource> resources;

    public List<InformationResource> getResources() {
        return resources;
    }
}
