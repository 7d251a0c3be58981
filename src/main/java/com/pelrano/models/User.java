package com.pelrano.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.io.Serializable;

/**
 * The logged-in user; a single row, the session credentials sent with every call.
 */
@RealmClass
public class User implements RealmModel, Serializable {
    @SerializedName("user_id")
    @PrimaryKey
    private long id;
    /**
     * With the salt, part of the credentials sent with every call.
     */
    @SerializedName("intellicode")
    private String intelliCode;
    @SerializedName("salt")
    private String salt;
    /**
     * Local only: set by DBHelper before saving, not sent by the server.
     */
    private long currentOrgId;

    public User() {
    }

    public long getId() {
        return id;
    }

    public String getIntelliCode() {
        return intelliCode;
    }

    public String getSalt() {
        return salt;
    }

    /**
     * 0 unless DBHelper sets it before saving.
     */
    public long getCurrentOrgId() {
        return currentOrgId;
    }

    public void setCurrentOrgId(long currentOrgId) {
        this.currentOrgId = currentOrgId;
    }
}
