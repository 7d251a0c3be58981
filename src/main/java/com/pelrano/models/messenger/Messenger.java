package com.pelrano.models.messenger;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.io.Serializable;

/**
 * Chat settings of the user: own chat login, the chat server and the admin to invite. A single
 * row, kept under the fixed id 0 so each save replaces it.
 */
@RealmClass
public class Messenger implements RealmModel, Serializable {
    /**
     * Not in the JSON, so it stays 0 after parsing; every saved Messenger shares id 0 and the
     * newest replaces the older.
     */
    @PrimaryKey
    private long id;
    @SerializedName("self")
    private LocalUser self;
    @SerializedName("server")
    private ChatServer server;
    @SerializedName("admin")
    private ChatAdmin admin;

    public LocalUser getSelf() {
        return self;
    }

    public ChatServer getServer() {
        return server;
    }

    public ChatAdmin getAdmin() {
        return admin;
    }
}
