/*
 * Sets up the receiving side of a Wi-Fi Direct transfer: it makes this device the group owner,
 * opens a server socket on port 4568 with a download task on it, and then starts peer discovery so
 * senders can find it. createOrRefreshGroup first removes any existing group and then calls
 * createWiFiP2pGroup. The success callback of that call starts the server and then discovery. The
 * task reference is kept so the two stop methods can cancel it; when no task exists, the group is
 * closed directly instead.
 */
package com.fenmeza.shareit.models.wifi_direct_connection_classes;

import android.content.Context;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;

import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.asynctasks.DownloadServerAsyncTask;
import com.fenmeza.shareit.ui.main.WiFiSharingViewModel;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ReceiverWifiConnection extends WifiDirectConnection implements AppUtils {

    /**
     * Set only once the socket has bound in createDownloadingService, so it stays null if group
     * creation or binding failed, which both cancel methods check for.
     */
    private DownloadServerAsyncTask fileServerAsyncTask;

    public void cancelAsyncTaskByOtherReasons() {
        if (fileServerAsyncTask != null) {
            fileServerAsyncTask.cancelByOtherReasons();
        }
    }

    /**
     * Discovery is stopped first. Then either the running download task is cancelled or, when
     * there is none, the group is torn down through close. Exceptions from either path are
     * dropped, so this method does not throw them.
     */
    public void forceStopConnectionWithTask() {
        stopDiscoveringDevices();
        try {
            if (fileServerAsyncTask != null) {
                fileServerAsyncTask.cancelByOtherReasons();
            } else close();
        } catch (Exception ignore) {
        }
    }

    public ReceiverWifiConnection(Context context, WiFiSharingViewModel viewModel) {
        super(context, viewModel);
    }

    /**
     * A device that is already in a group must leave it before createGroup can succeed, so group
     * info is checked first. If removeGroup fails, nothing further happens and no new group or
     * server is started.
     */
    public void createOrRefreshGroup() {
        if (manager != null && channel != null) {
            manager.requestGroupInfo(channel, wifiP2pGroup -> {
                if (wifiP2pGroup != null) {
                    manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                            createWiFiP2pGroup();
                        }

                        @Override
                        public void onFailure(int i) {
                        }
                    });
                } else {
                    createWiFiP2pGroup();
                }
            });
        }
    }

    final void createWiFiP2pGroup() {
        if (manager != null && channel != null) {
            WifiP2pConfig config = new WifiP2pConfig();
            config.wps.setup = WpsInfo.PBC;
            // 15 is the top of the 0..15 range and asks the framework to make this device the
            // group owner; the sender asks with 0, so the receiver ends up owning the group.
            config.groupOwnerIntent = 15;
            manager.createGroup(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    // The server is started only after the group exists, and before discovery, so
                    // it is already listening when a sender connects.
                    createDownloadingService();
                    discoverDevices();
                }

                @Override
                public void onFailure(int i) {
                }
            });
        }
    }

    public void createDownloadingService() {
        final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(80);
        // Core 60 and maximum 80 threads with a 10 second keep-alive, but only one task is ever
        // submitted to this executor.
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, queue);
        ServerSocket socket = null;
        try {
            socket = new ServerSocket();
            socket.setReuseAddress(true);
            // A timeout of 0 makes accept wait with no time limit.
            socket.setSoTimeout(0);
            // 4568 must match the group owner port that SenderWifiConnection puts into its
            // transfer intent.
            socket.bind(new InetSocketAddress(4568));
            fileServerAsyncTask = new DownloadServerAsyncTask(wiFiSharingViewModel, this, socket);
            fileServerAsyncTask.executeOnExecutor(executor);
            // The executor ends its thread once this task is done.
            executor.shutdown();
        } catch (Exception ignore) {
            // A socket opened before the failure is closed, so it holds no port.
            try {
                if (socket != null)
                    socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public boolean isReceiver() {
        return true;
    }
}
