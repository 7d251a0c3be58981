/*
 * Gson reads the login from the username and password keys, and Realm stores it as part of the
 * Messenger row. Each getter returns null when the server omitted its key.
 */
package com.pelrano.models.messenger;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmModel;
import io.realm.annotations.RealmClass;

import java.io.Serializable;

/**
 * The user's own chat login; the JID is userName@server url.
 */
@RealmClass
public class LocalUser implements RealmModel, Serializable {
    @SerializedName("username")
    private String userName;
    @SerializedName("password")
    private String password;

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
