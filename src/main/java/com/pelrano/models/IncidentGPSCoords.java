/*
 * Holds one longitude and latitude pair under those JSON names; the no-argument constructor lets
 * Gson create it before filling the fields.
 */
package com.pelrano.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IncidentGPSCoords implements Serializable {
    @SerializedName("longitude")
    private double longitude;
    @SerializedName("latitude")
    private double latitude;

    public IncidentGPSCoords() {
    }

    /**
     * Longitude comes first in the argument order.
     */
    public IncidentGPSCoords(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
