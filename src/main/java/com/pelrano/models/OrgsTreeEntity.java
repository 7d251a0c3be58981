package com.pelrano.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

/**
 * One node of the organization tree browsed in SearchOrganizationActivity; parent nodes open a
 * nested level, leaves are organizations to log in to.
 */
@RealmClass
public class OrgsTreeEntity implements RealmModel {
    /**
     * Primary key, so each org_id has at most one stored node.
     */
    @SerializedName("org_id")
    @PrimaryKey
    private long id;
    @SerializedName("org_name")
    private String name;
    /**
     * Links a node to its parent node's org_id.
     */
    @SerializedName("parent_org_id")
    private long parentOrgId;
    @SerializedName("is_parent")
    private boolean isParent;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getParentOrgId() {
        return parentOrgId;
    }

    public boolean isParent() {
        return isParent;
    }
}
