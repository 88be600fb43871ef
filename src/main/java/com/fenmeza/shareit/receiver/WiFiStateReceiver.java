/*
 * Turns Wi-Fi state broadcasts into the view model's Wi-Fi enabled flag, using the constructor's
 * context to register and unregister.
 */
package com.fenmeza.shareit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.fenmeza.shareit.ui.main.WiFiSharingViewModel;

public class WiFiStateReceiver extends BroadcastReceiver {
    private Context context;
    private WiFiSharingViewModel viewModel;

    public WiFiStateReceiver(Context context, WiFiSharingViewModel viewModel) {
        this.context = context;
        this.viewModel = viewModel;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // The enabling/disabling steps in between are ignored.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_DISABLED)
                viewModel.setWifiEnabled(state == WifiManager.WIFI_STATE_ENABLED);
        }
    }

    public void register() {
        // This broadcast is sticky, so the current state is delivered right after registering.
        context.registerReceiver(this, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }
}
