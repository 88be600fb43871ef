/*
 * Drives sending with the transfer type set to Bluetooth, under Robolectric. Before each test, the
 * preference that picks the transfer type is written and two files are created in the shared
 * storage folder from AppTest. Each test starts the activity, selects both files through
 * selectBoth and presses Send. It then reads the intents the activity started, skipping any
 * permission requests that come first, so that only the Bluetooth share or the request to turn
 * Bluetooth on is checked.
 */
package com.fenmeza.shareit;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: sending through the system's Bluetooth share, with the transfer type set to Bluetooth. */
@Config(qualifiers = "w360dp-h800dp")
public class BluetoothTest extends AppTest {

    /**
     * Recreated before each test; the send test compares their bytes with the copies the app
     * makes.
     */
    private File report, photo;

    @Before
    public void chooseBluetooth() throws Exception {
        // Writing false under the Wi-Fi key selects Bluetooth, and commit writes it synchronously,
        // so the value is stored before a test starts the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("SHARED_PREF_TRANSFER_TYPE", Context.MODE_PRIVATE)
                .edit().putBoolean("KEY_IS_TRANSFER_TYPE_WIFI", false).commit();
        report = new File(storage, "report.txt");
        photo = new File(storage, "photo.jpg");
        // The two files have different contents, so comparing each copy with originals[i] also
        // shows that the URIs keep the order of selection.
        Files.write(report.toPath(), "quarterly figures".getBytes());
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4, 5});
    }

    /**
     * The paths are added in the order report, then photo, which is the order the send test
     * expects in the stream list.
     */
    private MainActivity selectBoth() {
        MainActivity activity = start();
        // Called once for each path on a freshly started activity, so both files end up selected.
        activity.addOrRemoveSelection(report.getPath());
        activity.addOrRemoveSelection(photo.getPath());
        return activity;
    }

    @Test
    public void sendHandsCopiesToTheBluetoothShareAndRecordsThemAsRecent() throws Exception {
        MainActivity activity = selectBoth();
        AppHost.click(activity, "Send");
        // The activity may start one or more permission requests before the share, and the loop
        // drops them until the first other intent.
        Intent share = shadowOf(activity).getNextStartedActivity();
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(share.getAction()))
            share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // The share goes straight to the Bluetooth package, with no chooser in between.
        assertEquals("com.android.bluetooth", share.getComponent().getPackageName());
        List<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        File[] originals = {report, photo};
        for (int i = 0; i < 2; i++) {
            assertEquals("content", uris.get(i).getScheme());
            // The last path segment of each content URI names a copy in
            // AppUtils.rootDirectorySend. The copy must carry "-shrd" in its name and hold the
            // same bytes as the original at the same index.
            File copy = new File(AppUtils.rootDirectorySend, uris.get(i).getLastPathSegment());
            assertTrue(copy.getName().contains("-shrd"));
            assertArrayEquals(Files.readAllBytes(originals[i].toPath()), Files.readAllBytes(copy.toPath()));
        }
        // Back from the Bluetooth share, the person opens Home again.
        AppHost.navigate(activity, "Files");
        AppHost.navigate(activity, "Home");
        // waitFor allows up to 3000 ms for the recent list to load and show the sent photo, and
        // the report is then expected on the same screen.
        assertTrue(AppHost.waitFor(activity, "photo.jpg", 3000));
        assertTrue(AppHost.dump(activity).contains("report.txt"));
    }

    @Test
    public void sendWithBluetoothOffAsksToTurnItOnAndARefusalAsksAgain() {
        // Bluetooth is reported as off before the activity starts, so Send has to ask to turn it
        // on instead of sharing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = selectBoth();
        AppHost.click(activity, "Send");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction()))
            request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The result is routed back by this code, so it must match the one the activity used.
        assertEquals(23, request.requestCode);
        // A cancelled result stands for the person refusing, and after a short idle a dialog
        // should be showing that asks again.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        AppHost.idle(200);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
