package com.pelrano.models;

import com.google.gson.annotations.SerializedName;

/**
 * The Android block of the version status file: the oldest OS (API level) and app version
 * still supported.
 */
public class VersionStatus {
    /**
     * Boxed so a missing key reads as null, not 0; check for null before comparing.
     */
    @SerializedName("min_os_version")
    private Integer minOsVersion;
    @SerializedName("min_app_version")
    private Integer minAppVersion;

    public Integer getMinOsVersion() {
        return minOsVersion;
    }

    public Integer getMinAppVersion() {
        return minAppVersion;
    }
}
