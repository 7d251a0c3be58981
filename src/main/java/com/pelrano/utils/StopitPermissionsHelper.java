/*
 * Thin wrappers over EasyPermissions that check or request camera, location and external storage
 * runtime permissions for an activity, each request showing a rationale string from resources.
 * Requests take a request code chosen by the caller. Location is the exception: it always uses
 * Constants.LOCATION_REQUEST_PERMISSION_CODE, so the activity must match that code when it handles
 * permission results.
 */
package com.pelrano.utils;

import android.Manifest;
import android.app.Activity;

import com.pelrano.R;
import com.pelrano.app.Constants;

import pub.devrel.easypermissions.EasyPermissions;

public class StopitPermissionsHelper {


    public static boolean isCameraPermitted(Activity act) {
        return EasyPermissions.hasPermissions(act, Manifest.permission.CAMERA);
    }

    public static void requestCameraPermission(Activity act, int reqCode) {
        EasyPermissions.requestPermissions(act, act.getString(R.string.camera_permission_msg), reqCode,
                Manifest.permission.CAMERA);
    }

    /**
     * True only when both the write and the read storage permissions are granted.
     */
    public static boolean isExternalStorageReadWritePermitted(Activity act) {
        return EasyPermissions.hasPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Asks for write and read together, under one request code and one rationale.
     */
    public static void requestExternalStoragePermission(Activity act, int reqCode) {
        EasyPermissions.requestPermissions(act, act.getString(R.string.sdcard_permission_msg), reqCode,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean isLocationPermitted(Activity act) {
        return EasyPermissions.hasPermissions(act, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static void requestLocationPermission(Activity act) {
        EasyPermissions.requestPermissions(act, act.getString(R.string.location_permission_msg), Constants.LOCATION_REQUEST_PERMISSION_CODE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Read-only check, for flows that load files without writing them.
     */
    public static boolean isExternalStorageReadPermitted(Activity act) {
        return EasyPermissions.hasPermissions(act, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static void requestExternalStorageReadPermission(Activity act, int reqCode) {
        EasyPermissions.requestPermissions(act, act.getString(R.string.sdcard_permission_msg), reqCode,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }
}
