/*
 * Callback through which the device list reports the peer whose send button was tapped.
 */
package com.fenmeza.shareit.ui.main.sender;

import android.net.wifi.p2p.WifiP2pDevice;

public interface OnDeviceSendClickListener {
    void onSendData(WifiP2pDevice device);
}
