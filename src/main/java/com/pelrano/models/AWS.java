/*
 * Holds an organization's AWS settings: Cognito pool id, region name and bucket. The object is
 * stored in Realm with the pool id as its primary key, and Gson fills it from JSON keys.
 * getRegion_code turns the stored region string into an SDK Regions value on every call and does
 * not read the region_code field.
 */
package com.pelrano.models;

import com.amazonaws.regions.Regions;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmModel;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

/**
 * model class for storing AWS info
 */
@RealmClass
public class AWS implements RealmModel {
    @SerializedName("cognito_id")
    @PrimaryKey
    private String cognitoPoolId;
    @SerializedName("region")
    private String region;
    @SerializedName("bucket")
    private String bucket;
    @Ignore
    private Regions region_code;

    public AWS() {
    }

    public AWS(String cognitoPoolId, String region, String bucket) {
        this.cognitoPoolId = cognitoPoolId;
        this.region = region;
        this.bucket = bucket;
    }

    /**
     * Parses the region string on every call. For example, a stored "us-east-1" gives
     * Regions.US_EAST_1. A failure prints its stack trace.
     */
    public Regions getRegion_code() {
        try {
            // A missing or unknown region name falls back to the SDK default region instead of
            // propagating.
            return Regions.fromName(region);
        } catch (IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
            return Regions.DEFAULT_REGION;
        }
    }

    public String getCognitoPoolId() {
        return cognitoPoolId;
    }

    public void setCognitoPoolId(String cognitoPoolId) {
        this.cognitoPoolId = cognitoPoolId;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }
}
