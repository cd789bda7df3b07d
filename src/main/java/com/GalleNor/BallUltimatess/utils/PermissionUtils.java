package com.GalleNor.BallUltimatess.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;

public class PermissionUtils {

    /**
     * The permission code for method {@link #requestPermissionStorage(Activity)}.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 1001;

    /**
     * Check permission WRITE_EXTERNAL_STORAGE.
     *
     * @param context The Context.
     * @return True if already check permission, else return false.
     */
    public static boolean checkStoragePermission(Context context) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Request permission WRITE_EXTERNAL_STORAGE.
     *
     * @param context The Context, must be Activity in Build of Android M or upper.
     */
    public static void requestPermissionStorage(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_STORAGE_PERMISSION);
        }
    }

    /**
     * Callback for {@link Activity#onRequestPermissionsResult(int, String[], int[])}.
     *
     * @param requestCode  The request code.
     * @param permissions  The permission request.
     * @param grantResults The result of permission request.
     * @param callback     The PermissionCallback.
     */
    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                  int[] grantResults, @NonNull PermissionCallback callback) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callback.onPermissionAccepted();
                } else {
                    callback.onPermissionDenied();
                }
                break;
        }
    }

    public interface PermissionCallback {

        void onPermissionAccepted();

        void onPermissionDenied();
    }

}
