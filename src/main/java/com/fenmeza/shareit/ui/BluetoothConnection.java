/*
 * Default methods that turn Bluetooth on or ask to make the device discoverable, each through a
 * system dialog started from MainActivity. enabledBluetooth chooses the path. No adapter shows a
 * toast, a disabled adapter asks to be enabled with code 23, and an enabled one goes straight to
 * the discoverable request.
 */
package com.fenmeza.shareit.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.fenmeza.shareit.ui.main.MainActivity;

public interface BluetoothConnection {

    default void enabledBluetooth(BluetoothAdapter adapter, MainActivity activity) {
        if (adapter == null) {
            Toast.makeText(activity, "Bluetooth is not supported on this device", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!adapter.isEnabled())
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 23);
        else
            makeDeviceDiscoverable(adapter, activity);
    }

    // Started without a request code: this request's resultCode is the duration, not RESULT_OK.
    default void makeDeviceDiscoverable(BluetoothAdapter adapter, MainActivity activity) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // Asks for 300 seconds of visibility to nearby scans.
        intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        activity.startActivity(intent);
    }

    default void showDialogBluetoothEnable(BluetoothAdapter adapter, boolean isRepeated, MainActivity activity) {
        // Uses code 55, not 23, so the result handler can tell this enable request from the one in
        // enabledBluetooth. Choosing No only closes the dialog.
        new AlertDialog.Builder(activity)
                .setMessage("Bluetooth is needed to share files. Do you want to turn it on?")
                .setPositiveButton("Yes", (dialog, which) ->
                        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 55))
                .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                .show();
    }
}
