/*
 * Two static checks that go through StopitApp's context: whether the device has any camera, and
 * whether external storage is mounted for reading and writing.
 */
package com.pelrano.utils;

import android.content.pm.PackageManager;
import android.os.Environment;

import com.pelrano.app.StopitApp;

public class CameraHelper {

    public static boolean hasCamera() {
        return StopitApp.getAppContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
