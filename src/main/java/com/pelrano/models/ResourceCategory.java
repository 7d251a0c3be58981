/*
 * Id and name of a resource category, read from JSON by Gson and stored as a Realm model without a
 * primary key.
 */
package com.pelrano.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import io.realm.RealmModel;
import io.realm.annotations.RealmClass;

@RealmClass
public class ResourceCategory implements Serializable, RealmModel {
    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
