/*
 * Drives the sending side of a Wi-Fi Direct transfer. It asks the framework for peers and for
 * connection info and, as the listener for both, passes the results on to the view model.
 * connectToServer joins a chosen receiver with the lowest group owner intent, so the receiver
 * stays group owner. The resulting WifiP2pInfo is stored in info once the requestConnectionInfo
 * callback fires. transferData relies on that stored info, because it reads the group owner
 * address from it to start FileTransferService with the file paths, port 4568 and a progress
 * receiver.
 */
package com.fenmeza.shareit.models.wifi_direct_connection_classes;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Handler;

import com.fenmeza.shareit.data.Repository;
import com.fenmeza.shareit.service.FileTransferService;
import com.fenmeza.shareit.service.ProgressResultReceiver;
import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.asynctasks.AddRecentFilesAsyncTask;
import com.fenmeza.shareit.ui.main.WiFiSharingViewModel;
import com.fenmeza.shareit.ui.main.sender.SenderDeviceState;

import java.util.ArrayList;
import java.util.List;

public class SenderWifiConnection extends WifiDirectConnection implements AppUtils, WifiP2pManager.PeerListListener, WifiP2pManager.ConnectionInfoListener {

    /**
     * Stored even when null is passed, so getReceiverDevice reports the device from the last
     * connect request.
     */
    private WifiP2pDevice receiverDevice;

    public WifiP2pDevice getReceiverDevice() {
        return receiverDevice;
    }

    public SenderWifiConnection(Context context, WiFiSharingViewModel viewModel) {
        super(context, viewModel);
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
        // Kept in the shared field so that transferData can later read the group owner address
        // from it.
        info = wifiP2pInfo;
        wiFiSharingViewModel.setConnectionInfo(wifiP2pInfo);
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList wifiP2pDeviceList) {
        wiFiSharingViewModel.setPeerWiFiDevices(wifiP2pDeviceList);
    }

    public void requestConnectionInfo() {
        try {
            if (manager != null && channel != null) {
                // Passing this makes onConnectionInfoAvailable the callback; any exception is
                // swallowed, and info then keeps its previous value.
                manager.requestConnectionInfo(channel, this);
            }
        } catch (Exception ignore) {
        }
    }

    public void requestPeers() {
        if (manager != null && channel != null) {
            // The peer list arrives asynchronously in onPeersAvailable.
            manager.requestPeers(channel, this);
        }
    }

    public void connectToServer(WifiP2pDevice device) {
        receiverDevice = device;
        if (device != null) {
            WifiP2pConfig config = new WifiP2pConfig();
            config.deviceAddress = device.deviceAddress;
            config.wps.setup = WpsInfo.PBC;
            // 0 is the lowest owner intent, which leaves group ownership to the receiver that
            // created the group with 15.
            config.groupOwnerIntent = 0;
            if (manager != null) {
                // onSuccess only means the request was accepted; the connection details come later
                // through requestConnectionInfo.
                manager.connect(channel, config, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(int reason) {
                        // A failed connect tears down any group and tells the UI that the receiver
                        // is busy.
                        close();
                        wiFiSharingViewModel.setStateSender(SenderDeviceState.RECEIVER_IS_BUSY);
                    }
                });
            }
        }
    }

    public void transferData(List<String> paths, Repository repository) {
        try {
            // Recording the recent files runs in the background and is not awaited, so the service
            // starts at once.
            new AddRecentFilesAsyncTask(repository).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paths);

            Intent serviceIntent = new Intent(context, FileTransferService.class);

            // new Handler() binds to the calling thread's looper, so progress callbacks are
            // delivered on that thread.
            ProgressResultReceiver resultReceiver = new ProgressResultReceiver(new Handler(), wiFiSharingViewModel);
            serviceIntent.putExtra(FileTransferService.EXTRAS_RESULT_RECEIVER, resultReceiver);
            serviceIntent.setAction(FileTransferService.ACTION_SEND_FILE);
            // The cast succeeds only for an ArrayList; any other List throws here, which the catch
            // turns into the REFRESHING state.
            serviceIntent.putStringArrayListExtra(FileTransferService.EXTRAS_FILE_PATHS, (ArrayList<String>) paths);
            // info must already be set by onConnectionInfoAvailable; if it is null, the resulting
            // exception also ends in REFRESHING.
            serviceIntent.putExtra(FileTransferService.EXTRAS_GROUP_OWNER_ADDRESS, info.groupOwnerAddress.getHostAddress());
            serviceIntent.putExtra(FileTransferService.EXTRAS_GROUP_OWNER_PORT, 4568);
            context.startService(serviceIntent);
        } catch (Exception e) {
            wiFiSharingViewModel.setStateSender(SenderDeviceState.REFRESHING);
        }
    }

    @Override
    public boolean isReceiver() {
        return false;
    }
}
