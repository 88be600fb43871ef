/*
 * Listens for Bluetooth ACL link events and reports them to the view model as a single connected
 * flag. register must come before unregister, which throws IllegalArgumentException if the
 * receiver is not registered.
 */
package com.fenmeza.shareit.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenmeza.shareit.ui.main.WiFiSharingViewModel;

public class BluetoothPairDevicesReceiver extends BroadcastReceiver {
    /**
     * Used to register and unregister. onReceive does not use its own context parameter.
     */
    private Context context;
    private WiFiSharingViewModel viewModel;

    public BluetoothPairDevicesReceiver(Context context, WiFiSharingViewModel viewModel) {
        this.context = context;
        this.viewModel = viewModel;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // One flag covers all devices, so a disconnect of any device sets it to false even while
        // another stays linked.
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
            viewModel.setBluetoothDeviceConnected(true);
        else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
            viewModel.setBluetoothDeviceConnected(false);
    }

    public void register() {
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(this, intentFilter);
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }
}
