/*
 * Opens each drawer entry from the main screen and checks what follows: the transfer-type radio
 * buttons in Settings, the privacy policy page, the About activity, and the share and rate
 * intents. The transfer-type test carries one saved preference across a recreation and several
 * fresh starts, so its steps depend on their order. It chooses Bluetooth, checks that the choice
 * survives, switches back to Wi-Fi, then turns off Wi-Fi Direct support and checks that Bluetooth
 * is shown as chosen.
 */
package com.fenmeza.shareit;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.fenmeza.shareit.ui.main.MainActivity;
import com.fenmeza.shareit.ui.main.about.About;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 to 17: Settings, Privacy policy, About, Share app and Rate app, from the drawer. */
public class DrawerTest extends AppTest {

    @Test
    public void transferTypeIsKeptAcrossStartsAndWifiIsDisabledWhereUnsupported() {
        MainActivity activity = start();
        assertTrue(AppHost.click(activity, "Settings"));
        AppHost.idle(300);
        // With no saved preference, the first start has Wi-Fi checked.
        assertTrue(((RadioButton) activity.findViewById(R.id.radio_wifi)).isChecked());
        assertTrue(AppHost.click(activity, "radio_bluetooth"));
        // the phone turns: the screen is built again, still without the Send button
        activity = recreate(activity);
        // After recreation, the Bluetooth choice is still checked and the Send button is still not
        // shown.
        assertTrue(((RadioButton) activity.findViewById(R.id.radio_bluetooth)).isChecked());
        assertFalse(activity.findViewById(R.id.btn_send).isShown());

        // A fresh start reads the saved Bluetooth choice, which is why Receive asks to make the
        // device discoverable.
        activity = start();
        assertTrue(AppHost.click(activity, "Receive"));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(AppHost.click(activity, "Settings"));
        AppHost.idle(300);
        assertTrue(((RadioButton) activity.findViewById(R.id.radio_bluetooth)).isChecked());
        // The Wi-Fi button stays enabled while the device reports Wi-Fi Direct support.
        assertTrue(activity.findViewById(R.id.radio_wifi).isEnabled());
        // Wi-Fi is saved again here, so the final check can only pass if the app overrides the
        // saved choice.
        assertTrue(AppHost.click(activity, "radio_wifi"));

        // With the feature turned off, the next start must disable the Wi-Fi button and show
        // Bluetooth checked.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, false);
        activity = start();
        assertTrue(AppHost.click(activity, "Settings"));
        AppHost.idle(300);
        assertFalse(activity.findViewById(R.id.radio_wifi).isEnabled());
        assertTrue(((RadioButton) activity.findViewById(R.id.radio_bluetooth)).isChecked());
    }

    @Test
    public void privacyPolicyLoadsItsPage() {
        MainActivity activity = start();
        assertTrue(AppHost.click(activity, "Privacy policy"));
        AppHost.idle(300);
        WebView webView = activity.findViewById(R.id.simpleWebView);
        // Only the https scheme of the loaded address is checked, not the page itself.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://"));
        // No Send button is on screen while the policy page is shown.
        assertNull(AppHost.find(activity, "Send"));
    }

    @Test
    public void aboutOpensFromTheDrawer() {
        MainActivity activity = start();
        assertTrue(AppHost.click(activity, "About"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(About.class.getName(), intent.getComponent().getClassName());
        // The About activity is built from the same intent the drawer started, because Robolectric
        // records started activities without launching them.
        About about = Robolectric.buildActivity(About.class, intent).setup().get();
        String shown = AppHost.dump(about);
        assertTrue(shown, shown.contains(activity.getString(R.string.app_name)) && shown.contains("Version 1.0"));
    }

    @Test
    public void shareAndRateHandTheLinksToTheSystem() {
        MainActivity activity = start();
        assertTrue(AppHost.click(activity, "Share app"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the app's store listing as a web link; Rate uses the market scheme
        // for the same listing.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://play.google.com/store/apps/details?id="));

        assertTrue(AppHost.click(activity, "Rate us"));
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().startsWith("market://details?id="));
    }
}
