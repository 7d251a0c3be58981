package com.pelrano.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmModel;
import io.realm.annotations.RealmClass;

/**
 * Realm-stored map of report source names to server ids, like IncidentPriorities.
 */
@RealmClass
public class Sources implements RealmModel {
    /**
     * The ids the server uses for reports from the app and from the web.
     */
    @SerializedName("mobile")
    private int mobileId;
    @SerializedName("web")
    private int webId;
}
