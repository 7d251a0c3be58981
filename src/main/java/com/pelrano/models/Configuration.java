/*
 * Groups an organization's configuration in one Realm object keyed by id. It holds the terms of
 * use, privacy policy and about page URLs plus nested Sources, IncidentPriorities and AWS objects,
 * all mapped from JSON keys through Gson. The getters and setters only store and return these
 * values without checking or changing them, so callers must handle null for anything the JSON left
 * out.
 */
package com.pelrano.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

/**
 * model class for storing different organization configurations
 */
@RealmClass
public class Configuration implements RealmModel {
    /**
     * The URL fields are returned exactly as received. No scheme is added, unlike CrisisCenter's
     * web URL.
     */
    @SerializedName("terms_of_use_url")
    private String termsOfUseUrl;
    @PrimaryKey
    private long id;
    @SerializedName("sources")
    private Sources sources;
    @SerializedName("incident_priorities")
    private IncidentPriorities priorities;
    /**
     * Nested AWS settings. Read its region through AWS.getRegion_code, which falls back to the SDK
     * default region when the region here is missing or unknown.
     */
    @SerializedName("aws")
    private AWS aws;
    @SerializedName("privacy_policy_url")
    private String privacyPolicyUrl;
    @SerializedName("about_url")
    private String aboutUrl;

    public Configuration() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTermsOfUseUrl() {
        return termsOfUseUrl;
    }

    public void setTermsOfUseUrl(String termsOfUseUrl) {
        this.termsOfUseUrl = termsOfUseUrl;
    }

    public Sources getSources() {
        return sources;
    }

    public void setSources(Sources sources) {
        this.sources = sources;
    }

    public IncidentPriorities getPriorities() {
        return priorities;
    }

    public void setPriorities(IncidentPriorities priorities) {
        this.priorities = priorities;
    }

    public AWS getAws() {
        return aws;
    }

    public void setAws(AWS aws) {
        this.aws = aws;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public void setPrivacyPolicyUrl(String privacyPolicyUrl) {
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    public String getAboutUrl() {
        return aboutUrl;
    }

    public void setAboutUrl(String aboutUrl) {
        this.aboutUrl = aboutUrl;
    }
}
