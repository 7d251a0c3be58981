/*
 * Each getter reads the nested fields holder, so a hit without a "fields" object makes every
 * getter throw a NullPointerException.
 */
package com.pelrano.models.cloudsearch;

import com.google.gson.annotations.SerializedName;

/**
 * One hit; CloudSearch puts the returned fields in "fields", numbers as strings.
 */
public class OrganizationResult {
    @SerializedName("fields")
    private Fields fields;

    public long getOrgId() {
        // The id arrives as a string; Gson's long adapter parses a numeric string into the long.
        return fields.orgId;
    }

    public String getName() {
        return fields.orgName;
    }

    public String getAccountName() {
        return fields.accountName;
    }

    public String getAddress() {
        return fields.address;
    }

    public String getCity() {
        return fields.city;
    }

    public String getState() {
        return fields.state;
    }

    public String getPostalCode() {
        return fields.postalCode;
    }

    /**
     * Mirrors the JSON "fields" object; only the getters above read it.
     */
    private static class Fields {
        @SerializedName("org_id")
        private long orgId;
        @SerializedName("org_name")
        private String orgName;
        @SerializedName("account_name")
        private String accountName;
        @SerializedName("address")
        private String address;
        @SerializedName("city")
        private String city;
        @SerializedName("state")
        private String state;
        @SerializedName("postal_code")
        private String postalCode;
    }
}
