/*
 * Reports true only when the connectivity service exists and returns any active network info;
 * isNetworkAvailable simply forwards to that private check.
 */
package com.pelrano.utils;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkStateHelper {

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getActiveNetworkInfo() != null;
    }
}
