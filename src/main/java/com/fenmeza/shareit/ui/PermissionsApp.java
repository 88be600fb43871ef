/*
 * Asks for the permissions to delete and to install packages on behalf of MainActivity.
 * checkAndRequestPermissionForAppDelete asks the system only when the permission is missing, and
 * the dialog method re-asks with the same request code, so one result handler can cover both
 * paths.
 */
package com.fenmeza.shareit.ui;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenmeza.shareit.ui.main.MainActivity;

public interface PermissionsApp {

    /**
     * Returns true at once when already granted; otherwise it starts the system request and
     * returns false, and the outcome arrives later through the activity's permission callback.
     */
    static boolean checkAndRequestPermissionForAppDelete(MainActivity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.REQUEST_DELETE_PACKAGES)
                == PackageManager.PERMISSION_GRANTED)
            return true;
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.REQUEST_DELETE_PACKAGES}, 1887);
        return false;
    }

    /**
     * isDelete chooses the permission, the message and the request code together, so the delete
     * path reuses the code from the check above and the install path uses 1275.
     */
    static void showDialogAskingPermAppInstallUnInstall(MainActivity activity, boolean isDelete) {
        String permission = isDelete ? Manifest.permission.REQUEST_DELETE_PACKAGES
                : Manifest.permission.REQUEST_INSTALL_PACKAGES;
        int requestCode = isDelete ? 1887 : 1275;
        new AlertDialog.Builder(activity)
                .setMessage(isDelete ? "The permission to uninstall apps is needed to delete them."
                        : "The permission to install apps is needed to install APK files.")
                .setPositiveButton("Ask again", (dialog, which) ->
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode))
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }
}
