/*
 * Holds four integer ids that Gson reads from the JSON keys default, high, medium and low, stored
 * as a Realm object. Since there is no primary key, Realm does not identify stored copies by any
 * field.
 */
package com.pelrano.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmModel;
import io.realm.annotations.RealmClass;

@RealmClass
public class IncidentPriorities implements RealmModel {
    /**
     * The JSON key is "default", a Java keyword, so the field is named defaultId.
     */
    @SerializedName("default")
    private int defaultId;
    @SerializedName("high")
    private int highId;
    @SerializedName("medium")
    private int mediumId;
    @SerializedName("low")
    private int lowId;

    public int getHighId() {
        return highId;
    }

    public void setHighId(int highId) {
        this.highId = highId;
    }

    public int getMediumId() {
        return mediumId;
    }

    public void setMediumId(int mediumId) {
        this.mediumId = mediumId;
    }

    public int getLowId() {
        return lowId;
    }

    public void setLowId(int lowId) {
        this.lowId = lowId;
    }

    public int getDefaultId() {
        return defaultId;
    }

    public void setDefaultId(int defaultId) {
        this.defaultId = defaultId;
    }
}
