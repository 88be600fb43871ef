/*
 * Checks the preparation screen reached from Send or Receive. Its rows must follow Bluetooth,
 * Wi-Fi and location state as the app learns it from system broadcasts, and its enable buttons
 * must open the matching system screens. Navigation moves on to the sender or receiver screen once
 * the needed radios are on. The setWifi and setLocation helpers change the Robolectric system
 * service state, send the broadcast the app listens for, and then idle so the app can react before
 * views are read. A third test shows that Bluetooth ACL broadcasts clear the selection and empty
 * the temp send folder.
 */
package com.fenmeza.shareit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;

import androidx.navigation.Navigation;

import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11, the Wi-Fi Direct preparation screen, and the system-state receivers behind it. */
public class PreparationTest extends AppTest {

    /**
     * Reads the id of the current destination of the nav controller hosted in nav_host_fragment,
     * to compare against the nav_* ids.
     */
    static int destination(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
     */
    static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The extra carries WIFI_STATE_ENABLED or WIFI_STATE_DISABLED to match the manager's new
     * state, so the broadcast and the state the app can query agree.
     */
    static void setWifi(boolean on) {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
        AppHost.idle(700);
    }

    /**
     * PROVIDERS_CHANGED_ACTION is sent with no extras, so the new location state exists only in
     * the shadow LocationManager; that is why the shadow is set before the broadcast.
     */
    static void setLocation(boolean on) {
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        AppHost.idle(700);
    }

    @Test
    public void sendWithBluetoothOffAsksForItThenOpensSender() throws Exception {
        // Bluetooth is turned off before start() so that the preparation screen has a Bluetooth
        // row left to enable.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        File file = new File(storage, "note.txt");
        assertTrue(file.createNewFile());
        MainActivity activity = start();
        activity.addOrRemoveSelection(file.getPath());

        assertTrue(AppHost.click(activity, "Send"));
        AppHost.idle(700);
        // After Send, only Bluetooth shows its enable button, while Wi-Fi and location show their
        // enabled icons under Robolectric's default state, and the Send button is no longer found.
        assertEquals(R.id.nav_wifi_direct_prep, destination(activity));
        assertTrue(shown(activity, R.id.btn_enable_bluetooth));
        assertTrue(shown(activity, R.id.ic_wifi_enabled));
        assertTrue(shown(activity, R.id.ic_geo_enabled));
        assertNull(AppHost.find(activity, "Send"));

        assertTrue(AppHost.click(activity, "btn_enable_bluetooth"));
        // Bluetooth is asked for through startActivityForResult with ACTION_REQUEST_ENABLE, so the
        // test reads the next activity started for a result.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // The adapter is turned on before STATE_ON is broadcast, so anything that checks the
        // adapter afterwards also sees it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Wi-Fi tells its state again at the same moment: the sender screen still opens once
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        AppHost.idle(1000);
        // The sender screen is reached once after both broadcasts, and Back then lands on
        // nav_home, so the preparation screen is not left between home and sender.
        assertEquals(R.id.nav_sender, destination(activity));
        activity.onBackPressed();
        AppHost.idle(300);
        assertEquals(R.id.nav_home, destination(activity));
    }

    @Test
    public void rowsFollowWifiAndLocationAndTheirButtonsAskTheSystem() {
        MainActivity activity = start();
        // Wi-Fi is off before Receive, so the screen shows the Wi-Fi button instead of its enabled
        // icon.
        setWifi(false);
        assertTrue(AppHost.click(activity, "Receive"));
        AppHost.idle(700);
        assertEquals(R.id.nav_wifi_direct_prep, destination(activity));
        assertTrue(shown(activity, R.id.btn_enable_wifi));
        assertFalse(shown(activity, R.id.ic_wifi_enabled));

        assertTrue(AppHost.click(activity, "btn_enable_wifi"));
        // Wi-Fi opens Settings.Panel.ACTION_WIFI for a result, while location opens
        // ACTION_LOCATION_SOURCE_SETTINGS with a plain start, which is why the two checks read
        // different shadow queues.
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        setLocation(false);
        assertTrue(shown(activity, R.id.btn_enable_geo));
        assertTrue(AppHost.click(activity, "btn_enable_geo"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Toggling Wi-Fi on, off and on again swaps the button and the icon both ways, so the row
        // keeps following broadcasts after its first change.
        setWifi(true);
        assertFalse(shown(activity, R.id.btn_enable_wifi));
        assertTrue(shown(activity, R.id.ic_wifi_enabled));
        setWifi(false);
        assertTrue(shown(activity, R.id.btn_enable_wifi));
        assertFalse(shown(activity, R.id.ic_wifi_enabled));
        setWifi(true);
        // With Wi-Fi back on but location still off the screen stays put; only when location also
        // turns on does it move to nav_receiver.
        assertEquals(R.id.nav_wifi_direct_prep, destination(activity));

        setLocation(true);
        assertEquals(R.id.nav_receiver, destination(activity));
    }

    @Test
    public void bluetoothDeviceConnectClearsSelectionAndDisconnectEmptiesTempFolder() throws Exception {
        File file = new File(storage, "photo.jpg");
        assertTrue(file.createNewFile());
        MainActivity activity = start();
        activity.addOrRemoveSelection(file.getPath());
        // The ACL_CONNECTED broadcast carries no device extra, yet it is enough to empty
        // getPathsToSend.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        AppHost.idle(300);
        assertTrue(activity.getPathsToSend().isEmpty());

        // mkdirs returning true requires the temp send folder to be absent at this point; the
        // "-shrd" name matches what copyFileIntoTempDirectory produces in RepositoryTest.
        assertTrue(AppUtils.rootDirectorySend.mkdirs());
        File copy = new File(AppUtils.rootDirectorySend, "photo-shrd.jpg");
        assertTrue(copy.createNewFile());
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        AppHost.idle(500);
        // The disconnect removes the temp copy but leaves the original in storage untouched.
        assertFalse(copy.exists());
        assertTrue(file.exists());
    }
}
