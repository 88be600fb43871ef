/*
 * Holds the Wi-Fi P2P manager and channel shared by the sender and receiver subclasses, and wraps
 * the framework calls both use: starting, stopping and restarting peer discovery, and tearing down
 * groups. The constructor gets the manager and channel at once. If either cannot be obtained, a
 * toast is shown, the field stays null, and the public methods that use them check for null and do
 * nothing. close removes the current group and then, whether or not removal succeeded, deletes
 * persistent groups through reflection. Subclasses say which role they play through isReceiver.
 */
package com.fenmeza.shareit.models.wifi_direct_connection_classes;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.widget.Toast;

import com.fenmeza.shareit.ui.main.WiFiSharingViewModel;

import java.lang.reflect.Method;

public abstract class WifiDirectConnection {

    protected Context context;
    /**
     * Null when the system service is unavailable; channel is null when initialize fails, and
     * callers check both before use.
     */
    protected WifiP2pManager manager;
    protected WifiP2pManager.Channel channel;
    /**
     * Written by the sender's connection info callback and read by transferData for the group
     * owner address.
     */
    protected WifiP2pInfo info;
    protected WiFiSharingViewModel wiFiSharingViewModel;

    protected WifiDirectConnection(Context context, WiFiSharingViewModel wiFiSharingViewModel) {
        this.context = context;
        this.wiFiSharingViewModel = wiFiSharingViewModel;
        // Runs inside the constructor, so manager and channel are ready before any subclass
        // constructor body executes.
        initWifiP2p();
    }

    public void discoverDevices() {
        if (manager != null && channel != null) {
            // The listener only reports whether discovery started, and both outcomes are ignored;
            // the discovered peers reach the app separately, through requestPeers.
            manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(int reasonCode) {
                }
            });
        }
    }

    public void restartDiscoveringDevices() {
        if (manager != null && channel != null) {
            // A new discovery starts only after the stop succeeds; if stopping fails, discovery is
            // not restarted.
            manager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    discoverDevices();
                }

                @Override
                public void onFailure(int reasonCode) {
                }
            });
        }
    }


    public void stopDiscoveringDevices() {
        if (manager != null && channel != null) {
            manager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(int reasonCode) {
                }
            });
        }
    }


    private void initWifiP2p() {
        manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);

        if (manager == null) {
            Toast.makeText(context, "Cannot get Wi-Fi Direct system service.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Passing the main looper delivers the group info and action listener callbacks on the
        // main thread; the null listener means channel loss is not reported.
        channel = manager.initialize(context, context.getMainLooper(), null);
        if (channel == null) {
            Toast.makeText(context, "Cannot initialize Wi-Fi Direct.", Toast.LENGTH_SHORT).show();
        }
    }

    public void close() {
        if (manager != null && channel != null) {
            // When there is no group, nothing is removed and persistent groups are not deleted
            // either.
            manager.requestGroupInfo(channel, wifiP2pGroup -> {
                if (wifiP2pGroup != null) {
                    try {
                        manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                deletePersistentGroups();
                            }

                            @Override
                            public void onFailure(int reason) {
                                // The persistent groups are deleted on failure too, so stored
                                // groups are cleared even if removal fails.
                                deletePersistentGroups();
                            }
                        });
                    } catch (Exception ignore) {
                    }
                }
            });
        }
    }

    private void deleteGroup(WifiP2pGroup group) {
        try {
            // Deletes a single group by reading its network id through reflection; any reflection
            // failure is ignored.
            Integer networkId = (Integer) WifiP2pGroup.class.getMethod("getNetworkId").invoke(group);
            Method delete = WifiP2pManager.class.getMethod("deletePersistentGroup", WifiP2pManager.Channel.class, Integer.class, WifiP2pManager.ActionListener.class);
            delete.invoke(manager, channel, networkId, null);
        } catch (Exception ignore) {
        }
    }

    // deletePersistentGroup is a hidden API, so it is called by reflection for network ids 0..31.
    final void deletePersistentGroups() {
        try {
            Method[] methods = WifiP2pManager.class.getMethods();
            // The methods are matched by name alone, so the loop does not depend on the exact
            // parameter types; each match is invoked 32 times, once per id from 0 to 31.
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals("deletePersistentGroup")) {
                    for (int netId = 0; netId < 32; netId++) {
                        // An exception from any single invocation leaves the loop, so the
                        // remaining ids are skipped and the error is only printed.
                        methods[i].invoke(manager, channel, netId, null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets shared code tell the two roles apart: the receiver returns true and the sender returns
     * false.
     */
    public abstract boolean isReceiver();

}
