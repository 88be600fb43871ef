/*
 * Callback contract for Wi-Fi P2P broadcast events; connection and own-device changes pass the raw
 * intent.
 */
package com.fenmeza.shareit.receiver;

import android.content.Intent;

public interface OnWiFiP2pChangeListener {
    void onWifiP2pStateChanged(boolean enabled);
    void onWifiP2pPeersChanged();
    void onWifiP2pConnectionChanged(Intent intent);
    void onWifiP2pThisDeviceChanged(Intent intent);
}
