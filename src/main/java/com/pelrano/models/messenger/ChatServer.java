/*
 * Chat server address from the messenger settings. Gson reads it from url and port, and Realm
 * stores it inside the Messenger row. An absent port reads as 0.
 */
package com.pelrano.models.messenger;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmModel;
import io.realm.annotations.RealmClass;

import java.io.Serializable;

@RealmClass
public class ChatServer implements RealmModel, Serializable {
    @SerializedName("url")
    private String url;
    @SerializedName("port")
    private int port;

    public String getUrl() {
        return url;
    }

    public int getPort() {
        return port;
    }
}
