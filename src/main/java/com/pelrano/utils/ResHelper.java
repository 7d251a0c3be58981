package com.pelrano.utils;

import android.content.Context;

/**
 * Keeps the application context for resource lookups.
 */
public class ResHelper {

    private static Context sContext;

    public static void init(Context context) {
        // The application context is stored, not the given one, so no Activity is held.
        sContext = context.getApplicationContext();
    }
}
