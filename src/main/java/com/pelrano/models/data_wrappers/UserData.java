/*
 * Carries what the server returns at registration or check-in and moves it between screens as
 * JSON. Gson fills it through the field annotations, either in StopitResponse.getUserDataDecrypted
 * or in getUserDataFromExtras. The constructor builds one in code. The same SerializedName keys
 * serve both the server reply and the extras string, so renaming one changes both formats.
 */
package com.pelrano.models.data_wrappers;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.pelrano.models.Branding;
import com.pelrano.models.CTLInfo;
import com.pelrano.models.Configuration;
import com.pelrano.models.CrisisCenter;
import com.pelrano.models.Organization;
import com.pelrano.models.OrgsTreeEntity;
import com.pelrano.models.User;
import com.pelrano.models.messenger.Messenger;

import java.util.List;

/**
 * Registration and check-in data. A code of a parent organization gives no user, but the child
 * organizations with the parent's id and name.
 */
public class UserData {
    @SerializedName("user")
    private User user;
    @SerializedName("organization")
    private Organization organization;
    @SerializedName("organizations")
    private List<OrgsTreeEntity> organizations;
    /**
     * Primitive, so an absent parent_org_id reads as 0, not null.
     */
    @SerializedName("parent_org_id")
    private long parentOrgId;
    @SerializedName("parent_org_name")
    private String parentOrgName;
    @SerializedName("configuration")
    private Configuration configuration;
    @SerializedName("messenger")
    private Messenger messenger;
    @SerializedName("help_contacts")
    private List<CrisisCenter> helpContacts;
    @SerializedName("ctl_info")
    private CTLInfo ctlInfo;
    @SerializedName("branding")
    private Branding branding;

    /**
     * Leaves organizations null, parentOrgId at 0 and parentOrgName null. An instance built here
     * therefore looks like a reply with no parent organization.
     */
    public UserData(User user, Organization organization, Configuration configuration, Messenger messenger,
                    List<CrisisCenter> helpContacts, CTLInfo ctlInfo, Branding branding) {
        this.user = user;
        this.organization = organization;
        this.configuration = configuration;
        this.messenger = messenger;
        this.helpContacts = helpContacts;
        this.ctlInfo = ctlInfo;
        this.branding = branding;
    }

    public User getUser() {
        return user;
    }

    public Organization getOrganization() {
        return organization;
    }

    public List<OrgsTreeEntity> getOrganizations() {
        return organizations;
    }

    public long getParentOrgId() {
        return parentOrgId;
    }

    public String getParentOrgName() {
        return parentOrgName;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public List<CrisisCenter> getHelpContacts() {
        return helpContacts;
    }

    public CTLInfo getCtlInfo() {
        return ctlInfo;
    }

    public Branding getBranding() {
        return branding;
    }

    /**
     * JSON text for Intent extras and saved state; null stays null.
     */
    public static String getUserDataExtrasString(UserData userData) {
        // Uses a fresh default Gson with no custom adapters. The round trip therefore depends only
        // on the annotated fields.
        return (userData != null) ? new Gson().toJson(userData) : null;
    }

    /**
     * Null or empty text gives null. Malformed JSON is not caught here, so Gson's exception
     * reaches the caller, unlike StopitResponse.parse.
     */
    public static UserData getUserDataFromExtras(String extras) {
        return TextUtils.isEmpty(extras) ? null : new Gson().fromJson(extras, UserData.class);
    }
}
