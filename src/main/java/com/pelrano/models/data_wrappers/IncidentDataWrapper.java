package com.pelrano.models.data_wrappers;

import com.google.gson.annotations.SerializedName;
import com.pelrano.models.Incident;

/**
 * A submitted or updated incident, with the message shown outside office hours.
 */
public class IncidentDataWrapper {
    @SerializedName("incident")
    private Incident incident;
    /**
     * Null when the server sends no after-hours message, since Gson leaves a missing field at its
     * default.
     */
    @SerializedName("after_hours_message")
    private String afterHoursMessage;

    public Incident getIncident() {
        return incident;
    }

    public String getAfterHoursMessage() {
        return afterHoursMessage;
    }
}
