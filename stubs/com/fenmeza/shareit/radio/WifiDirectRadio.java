// Stand-in for the Wi-Fi Direct radio, a device these machines lack: Robolectric shadows that let
// copies of the app running on one machine find and reach each other. A phone announces itself by
// a file in the folder of the setting "p2p.dir" (default target/p2p); a formed group's owner is
// reached on loopback. Installed by the start and the tests through @Config(shadows = ...).
package com.fenmeza.shareit.radio;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import com.fenmeza.shareit.ui.AppUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class WifiDirectRadio {

    private static boolean discovering;
    private static WifiP2pInfo connection;
    private static String peersSeen = "";

    static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    static File folder() {
        File dir = new File(System.getProperty("p2p.dir", "target/p2p"));
        dir.mkdirs();
        return dir;
    }

    /** This phone's address, made from its name. */
    static String address(String name) {
        int h = name.hashCode();
        return String.format("02:00:%02x:%02x:%02x:%02x", h >>> 24, (h >> 16) & 255, (h >> 8) & 255, h & 255);
    }

    static File announcement(String address) {
        return new File(folder(), address.replace(':', '-') + ".peer");
    }

    /** Makes a phone of this name findable, as its group owner does. */
    public static void announce(String name) throws IOException {
        Files.write(announcement(address(name)).toPath(), name.getBytes(StandardCharsets.UTF_8));
    }

    static WifiP2pDeviceList peers() {
        WifiP2pDeviceList list = new WifiP2pDeviceList();
        File[] files = folder().listFiles((d, n) -> n.endsWith(".peer"));
        for (File f : files == null ? new File[0] : files) {
            try {
                WifiP2pDevice device = new WifiP2pDevice();
                device.deviceName = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                device.deviceAddress = address(device.deviceName);
                device.status = WifiP2pDevice.AVAILABLE;
                if (!device.deviceName.equals(AppUtils.deviceName))
                    list.update(device);
            } catch (IOException ignored) {
            }
        }
        return list;
    }

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    static void succeed(WifiP2pManager.ActionListener listener) {
        if (listener != null)
            main().post(listener::onSuccess);
    }

    /** While discovering, looks for announced phones every second and tells when they change. */
    static void scan() {
        if (!discovering)
            return;
        String seen = peers().getDeviceList().toString();
        if (!seen.equals(peersSeen)) {
            peersSeen = seen;
            broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        }
        main().postDelayed(WifiDirectRadio::scan, 1000);
    }

    static void connectionChanged(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info));
    }

    @Implements(WifiP2pManager.class)
    public static class Manager extends ShadowWifiP2pManager {

        @Implementation
        protected void createGroup(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
            try {
                announce(AppUtils.deviceName);
                succeed(listener);
            } catch (IOException e) {
                main().post(() -> listener.onFailure(WifiP2pManager.ERROR));
            }
        }

        @Implementation
        protected void removeGroup(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
            announcement(address(AppUtils.deviceName)).delete();
            if (connection != null) {
                connection = null;
                connectionChanged(false);
            }
            succeed(listener);
        }

        @Implementation
        protected void requestGroupInfo(WifiP2pManager.Channel c, WifiP2pManager.GroupInfoListener listener) {
            boolean stands = connection != null || announcement(address(AppUtils.deviceName)).exists();
            // Whenever a group stands, the group passed is a newly constructed WifiP2pGroup with
            // no owner, clients or network name, where the platform reports the current group's
            // details.
            main().post(() -> listener.onGroupInfoAvailable(stands ? new WifiP2pGroup() : null));
        }

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
            if (!discovering) {
                discovering = true;
                peersSeen = "";
                main().post(WifiDirectRadio::scan);
            }
            succeed(listener);
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
            discovering = false;
            succeed(listener);
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener listener) {
            WifiP2pDeviceList list = peers();
            main().post(() -> listener.onPeersAvailable(list));
        }

        @Implementation
        protected void connect(WifiP2pManager.Channel c, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
            if (!announcement(config.deviceAddress).exists()) {
                main().post(() -> listener.onFailure(WifiP2pManager.ERROR));
                return;
            }
            WifiP2pInfo info = new WifiP2pInfo();
            info.groupFormed = true;
            // Any connect to an announced address forms a group owned at this machine's loopback
            // address. The config's other fields are ignored, where the platform reports the
            // owner's address on the Wi-Fi Direct network.
            info.groupOwnerAddress = InetAddress.getLoopbackAddress();
            connection = info;
            succeed(listener);
            main().post(() -> connectionChanged(true));
        }

        @Implementation
        protected void requestConnectionInfo(WifiP2pManager.Channel c, WifiP2pManager.ConnectionInfoListener listener) {
            WifiP2pInfo info = connection != null ? connection : new WifiP2pInfo();
            main().post(() -> listener.onConnectionInfoAvailable(info));
        }

        /** A hidden call the app makes by reflection; this phone keeps no persistent groups. */
        @Implementation
        protected void deletePersistentGroup(WifiP2pManager.Channel c, int netId, WifiP2pManager.ActionListener listener) {
            // Ignores netId and reports success without removing any group.
            succeed(listener);
        }

        @Resetter
        public static void reset() {
            ShadowWifiP2pManager.reset();
            discovering = false;
            connection = null;
        }
    }

    /** This phone's Wi-Fi supports Wi-Fi Direct. */
    @Implements(WifiManager.class)
    public static class Wifi extends ShadowWifiManager {

        @Implementation
        protected boolean isP2pSupported() {
            // Always true here, whatever the machine; the platform's WifiManager answers from the
            // device's hardware.
            return true;
        }
    }
}
