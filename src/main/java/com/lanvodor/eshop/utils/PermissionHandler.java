/*
 * Static helpers for runtime permissions that report through callbacks or return booleans. Below
 * API 23, every check counts as granted. Otherwise, checkPermission reports granted, asks the
 * caller to show a rationale, or asks it to request the permissions, in that order of preference.
 * onPermissionsResult rereads the current grant state after a request and reports granted or
 * denied.
 */
package com.lanvodor.eshop.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * this is a total class for permission in marshmallow
 */

public class PermissionHandler {

    public interface CheckPermissionResponse {
        void permissionGranted();

        void showNeededPermissionDialog();

        void requestPermission();
    }

    public interface PermissionResultResponse {
        void permissionGranted();

        void permissionDenied();
    }

    /**
     * On API 23+, if any permission is missing, context must be an Activity, or the cast throws
     * ClassCastException.
     */
    public static void checkPermission(@NonNull String permissionName[], @NonNull Context context
            , @NonNull CheckPermissionResponse response) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            response.permissionGranted();
        } else {
            if (checkIsPermissionsGranted(context, permissionName, 0)) {
                response.permissionGranted();
            } else {
                for (String permission : permissionName) {
                    // The rationale callback wins as soon as one permission needs it;
                    // requestPermission runs only if none do.
                    if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
                        response.showNeededPermissionDialog();
                        return;
                    }
                }
                response.requestPermission();
            }
        }
    }

    public static boolean isPermissionAllow(@NonNull String permissionName
            , @NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return checkIsPermissionGranted(context, permissionName);
        }
    }

    /**
     * On API 23+, this always casts context to Activity, so passing a non-Activity context throws.
     */
    public static boolean isPermissionsAllow(@NonNull String permissionName[]
            , @NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return checkIsPermissionsGranted((Activity) context, permissionName, 0);
        }
    }

    /**
     * Checks the array recursively from index i and stops at the first denied entry. Example: with
     * A granted and B denied, index 0 passes and recurses to index 1, which returns false. An
     * empty array throws ArrayIndexOutOfBoundsException.
     */
    private static boolean checkIsPermissionsGranted(Context context, String permissionName[], int i) {
        int checkPermissionResult = ContextCompat.checkSelfPermission(context, permissionName[i]);
        if (checkPermissionResult == PackageManager.PERMISSION_GRANTED) {
            return permissionName.length <= i + 1 || checkIsPermissionsGranted(context, permissionName, i + 1);
        } else {
            return false;
        }
    }

    private static boolean checkIsPermissionGranted(Context context, String permissionName) {
        int checkPermissionResult = ContextCompat.checkSelfPermission(context, permissionName);
        if (checkPermissionResult == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ignores the grant results the system delivers and checks the live permission state again;
     * there is no API level check here.
     */
    public static void onPermissionsResult(@NonNull String permissionName[]
            , @NonNull Context context
            , @NonNull PermissionResultResponse resultResponse) {
        if (checkIsPermissionsGranted((Activity) context, permissionName, 0)) {
            resultResponse.permissionGranted();
        } else {
            resultResponse.permissionDenied();
        }
    }

    /**
     * Opens the system settings page for this app so the user can grant permissions there; a null
     * activity does nothing.
     */
    public static void launchAppSettingActivityForStoragePermission(Activity activity) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The settings screen's result comes back to the activity's onActivityResult with request
        // code 5318.
        activity.startActivityForResult(intent, 5318);
    }
}
