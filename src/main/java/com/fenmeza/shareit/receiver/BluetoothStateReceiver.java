/*
 * Turns adapter state broadcasts into the view model's Bluetooth-enabled flag while registered on
 * the context given to the constructor. Each register should be paired with one unregister on the
 * same object.
 */
package com.fenmeza.shareit.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenmeza.shareit.ui.main.WiFiSharingViewModel;

public class BluetoothStateReceiver extends BroadcastReceiver {
    private Context context;
    private WiFiSharingViewModel viewModel;

    public BluetoothStateReceiver(Context context, WiFiSharingViewModel viewModel) {
        this.context = context;
        this.viewModel = viewModel;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // The turning on/off steps in between are ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF)
                viewModel.setBluetoothEnabled(state == BluetoothAdapter.STATE_ON);
        }
    }

    public void register() {
        // Registers on the stored context, which unregister also uses, so both calls act on the
        // same context.
        context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }
}
