/*
 * Groups Android permissions into arrays by area and checks the storage pair at runtime.
 * checkStoragePermission returns true only when read and write external storage are both granted.
 * Otherwise it requests both together, logs whether a rationale should be shown, and returns false
 * right away. The outcome of the request arrives later through the activity's permission result
 * callback.
 */
package com.ellelor.iglucopro.common;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.orhanobut.logger.Logger;

public class PermissionUtil {
    private static String[] contactsPermissions = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };

    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static String[] phoneStatePermissions = {
            Manifest.permission.READ_PHONE_STATE
    };
    private static String[] cameraPermissions = {
            Manifest.permission.CAMERA
    };
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static String[] audioPermissions = {
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * A false result means a request is pending, not that it was denied. The caller has to wait
     * for onRequestPermissionsResult with request code 0x04 before using storage.
     */
    public static boolean checkStoragePermission(Activity activity) {
        Logger.d("sdcard permission");
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Logger.d("sdcard 没有权限");
            boolean shouldShow;
            // shouldShow is only logged; the request below goes out whether it is true or false.
            shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            Logger.d(isShow(shouldShow));

            // Both storage permissions are requested together even when only one is missing.
            ActivityCompat.requestPermissions(activity, storagePermissions,
                    0x04);

            return false;
        }
        Logger.d("sdcard 有权限");
        return true;
    }

    /**
     * Turns the rationale flag into a short label for the debug log.
     */
    private static String isShow(boolean shouldShow) {
        if (shouldShow) {
            return "sdcard 1";
        } else {
            return "sdcard 2";
        }
    }



}
