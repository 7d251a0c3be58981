package com.pelrano.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelrano.models.VersionStatus;

/**
 * Compares the device's API level and the app's version code with the minimums in the version
 * status file; a missing minimum counts as supported.
 */
public final class VersionController {

    private VersionController() {
    }

    public static boolean isDeviceOsSupported(VersionStatus versionStatus) {
        Integer minOsVersion = versionStatus.getMinOsVersion();
        // An SDK_INT at or above the minimum passes, so a minimum of 24 on API 24 is supported.
        return minOsVersion == null || Build.VERSION.SDK_INT >= minOsVersion;
    }

    public static boolean isAppVersionSupported(Context context, VersionStatus versionStatus) {
        Integer minAppVersion = versionStatus.getMinAppVersion();
        if (minAppVersion == null) {
            return true;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode >= minAppVersion;
        }
        catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }
}
