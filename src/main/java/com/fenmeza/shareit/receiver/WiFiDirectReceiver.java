/*
 * Forwards the four Wi-Fi Direct broadcasts to an OnWiFiP2pChangeListener, one listener method per
 * action. The filter built in register lists exactly the actions that onReceive handles. A state
 * change arrives as a boolean. Connection and this-device changes pass the whole intent, so the
 * listener reads the extras it needs.
 */
package com.fenmeza.shareit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pManager;

public class WiFiDirectReceiver extends BroadcastReceiver {
    private Context context;
    private OnWiFiP2pChangeListener listener;

    public WiFiDirectReceiver(Context context, OnWiFiP2pChangeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // Every value other than ENABLED, including the -1 used when the extra is missing, is
            // forwarded as false. Unlike WiFiStateReceiver, no state is skipped.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            listener.onWifiP2pStateChanged(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            listener.onWifiP2pPeersChanged();
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            listener.onWifiP2pConnectionChanged(intent);
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            listener.onWifiP2pThisDeviceChanged(intent);
        }
    }

    public void register() {
        IntentFilter intentFilter = new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        context.registerReceiver(this, intentFilter);
    }

    /**
     * Throws IllegalArgumentException if called without a matching register.
     */
    public void unregister() {
        context.unregisterReceiver(this);
    }
}
