package com.pelrano.utils;

import android.content.Context;

/**
 * Keeps the application context for device related lookups.
 */
public class DeviceInfo {

    private static Context sContext;

    public static void init(Context context) {
        // The application context, not an Activity, so this static field keeps no screen alive.
        sContext = context.getApplicationContext();
    }
}
