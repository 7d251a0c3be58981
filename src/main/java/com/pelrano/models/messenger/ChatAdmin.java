package com.pelrano.models.messenger;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmModel;
import io.realm.annotations.RealmClass;

import java.io.Serializable;

/**
 * The chat admin invited to each incident room; name is a full JID.
 */
@RealmClass
public class ChatAdmin implements RealmModel, Serializable {
    /**
     * Already a full JID, unlike LocalUser.userName, which still needs the server url.
     */
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
