/*
 * Requests the runtime permissions the sharing features use, asking only for those not yet
 * granted, and can offer a second request after a denial. Both methods use request code 123, so
 * the activity's result handler sees first and repeated requests the same way.
 */
package com.fenmeza.shareit.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenmeza.shareit.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface Permissions {

    default void checkAndRequestPermissions(MainActivity activity) {
        List<String> needed = new ArrayList<>(Arrays.asList(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION));
        // Android 12 gave Bluetooth scanning, connecting and advertising their own runtime
        // permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            needed.add(Manifest.permission.BLUETOOTH_CONNECT);
            needed.add(Manifest.permission.BLUETOOTH_SCAN);
            needed.add(Manifest.permission.BLUETOOTH_ADVERTISE);
        }
        // Android 13 adds a permission for nearby Wi-Fi devices, named here by its string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            needed.add("android.permission.NEARBY_WIFI_DEVICES");

        List<String> missing = new ArrayList<>();
        for (String permission : needed) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        // When everything is already granted, no request is made and no result callback follows.
        if (!missing.isEmpty())
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 123);
    }

    default void showDialogAskingPermissionAgain(List<String> denied, MainActivity activity) {
        // Requests exactly the list passed in again. Once the user has chosen not to be asked
        // again, the system may deny without showing a prompt.
        new AlertDialog.Builder(activity)
                .setMessage("Storage, location and nearby devices permissions are needed to find "
                        + "devices and to send and save files.")
                .setPositiveButton("Ask again", (dialog, which) ->
                        ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), 123))
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }
}
