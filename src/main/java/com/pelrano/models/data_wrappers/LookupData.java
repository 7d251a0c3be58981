package com.pelrano.models.data_wrappers;

import com.google.gson.annotations.SerializedName;
import com.pelrano.models.Incident;
import com.pelrano.models.User;
import com.pelrano.models.messenger.Messenger;

/**
 * An incident found by id and pass code, with the user and messenger it was reported under.
 */
public class LookupData {
    @SerializedName("incident")
    private Incident incident;
    @SerializedName("user")
    private User user;
    /**
     * Null when the reply has no messenger object; Gson sets no default for absent fields.
     */
    @SerializedName("messenger")
    private Messenger messenger;

    public Incident getIncident() {
        return incident;
    }

    public User getUser() {
        return user;
    }

    public Messenger getMessenger() {
        return messenger;
    }
}
