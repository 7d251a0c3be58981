package com.pelrano.models.data_wrappers;

import com.google.gson.annotations.SerializedName;
import com.pelrano.models.VersionStatus;

/**
 * The version status file; only its Android block is read.
 */
public class VersionStatusWrapper {
    /**
     * Blocks for other platforms are ignored; null when the file has no android key.
     */
    @SerializedName("android")
    private VersionStatus androidVersionStatus;

    public VersionStatus getAndroidVersionStatus() {
        return androidVersionStatus;
    }
}
