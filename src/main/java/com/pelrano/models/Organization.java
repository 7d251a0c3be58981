/*
 * Holds one organization's settings as Gson reads them from JSON and Realm stores them, keyed by
 * "org_id" as the primary key. Most flags are primitive booleans, which are false when the JSON
 * omits them. The active and off-hours flags are Boolean wrappers, so they stay null when absent.
 * The intellicode field has no SerializedName annotation, so the annotated JSON keys do not cover
 * it. Incident.isCurrentOrgIncident compares an incident's org id against the current organization
 * id that DBHelper returns.
 */
package com.pelrano.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

@RealmClass
public class Organization implements RealmModel {
    /**
     * This primary key matches the orgId that each Incident holds.
     */
    @SerializedName("org_id")
    @PrimaryKey
    private long id;
    @SerializedName("org_name")
    private String name;
    /**
     * Being a Boolean rather than a boolean, this is null when the key is missing, so a caller
     * that unboxes getActive() would throw NullPointerException.
     */
    @SerializedName("active")
    private Boolean isActive;
    @SerializedName("org_type_id")
    private int typeId;
    /**
     * This behaves like isActive: it is null when the key is absent, and getOffHours() can return
     * null.
     */
    @SerializedName("is_off_hours")
    private Boolean isOffHours;
    @SerializedName("allow_media_upload")
    private boolean isMediaUploadAllowed;
    @SerializedName("country_code")
    private String countryCode;
    /**
     * With no SerializedName annotation, this field is not tied to any declared JSON key.
     */
    private String intellicode;
    @SerializedName("is_auto_response_enabled")
    private boolean isAutoResponseEnabled;
    @SerializedName("is_gps_enabled")
    private boolean isGPSEnabled;
    @SerializedName("is_reporting_enabled")
    private boolean isReportingEnabled;
    @SerializedName("is_ctl_enabled")
    private boolean isCtlEnabled;
    @SerializedName("is_test_enabled")
    private boolean isTestingEnabled;

    public Organization() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The result may be null; compare it with Boolean.TRUE rather than unboxing it.
     */
    public Boolean getActive() {
        return isActive;
    }

    public void setActive(Boolean active) {
        isActive = active;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public Boolean getOffHours() {
        return isOffHours;
    }

    public void setOffHours(Boolean offHours) {
        isOffHours = offHours;
    }

    public boolean isMediaUploadAllowed() {
        return isMediaUploadAllowed;
    }

    public void setMediaUploadAllowed(boolean mediaUploadAllowed) {
        isMediaUploadAllowed = mediaUploadAllowed;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getIntellicode() {
        return intellicode;
    }

    public void setIntellicode(String intellicode) {
        this.intellicode = intellicode;
    }

    public boolean isAutoResponseEnabled() {
        return isAutoResponseEnabled;
    }

    public void setAutoResponseEnabled(boolean autoResponseEnabled) {
        isAutoResponseEnabled = autoResponseEnabled;
    }

    public boolean isGPSEnabled() {
        return isGPSEnabled;
    }

    public void setGPSEnabled(boolean GPSEnabled) {
        isGPSEnabled = GPSEnabled;
    }

    public boolean isReportingEnabled() {
        return isReportingEnabled;
    }

    public void setReportingEnabled(boolean reportingEnabled) {
        isReportingEnabled = reportingEnabled;
    }

    public boolean isCtlEnabled() {
        return isCtlEnabled;
    }

    public void setCtlEnabled(boolean ctlEnabled) {
        isCtlEnabled = ctlEnabled;
    }

    public boolean isTestingEnabled() {
        return isTestingEnabled;
    }

    public void setTestingEnabled(boolean testingEnabled) {
        isTestingEnabled = testingEnabled;
    }
}
