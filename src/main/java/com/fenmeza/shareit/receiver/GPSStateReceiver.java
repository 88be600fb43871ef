/*
 * Tracks whether device location is available and pushes one boolean into the shared view model:
 * true when either the GPS or the network provider is on, false when both are off. The caller must
 * call register() before any change is seen and unregister() to stop. The receiver registers and
 * unregisters on the context given to the constructor, not on the one passed to onReceive.
 */
package com.fenmeza.shareit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.fenmeza.shareit.ui.main.WiFiSharingViewModel;

public class GPSStateReceiver extends BroadcastReceiver {
    private Context context;
    private WiFiSharingViewModel viewModel;

    public GPSStateReceiver(Context context, WiFiSharingViewModel viewModel) {
        this.context = context;
        this.viewModel = viewModel;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // Network-only location counts as enabled, so the flag turns false only when both
                // providers are off.
                if (isGpsProviderEnabled || isNetworkProviderEnabled) {
                    viewModel.setGPSEnabled(true);
                } else {
                    viewModel.setGPSEnabled(false);
                }
            }
        }
    }

    public void register() {
        IntentFilter intentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        intentFilter.addAction("android.intent.action.PROVIDER_CHANGED");
        context.registerReceiver(this, intentFilter);
    }

    public void unregister() {
        // Must follow a matching register() on the same context, since Android throws
        // IllegalArgumentException for a receiver that is not registered.
        context.unregisterReceiver(this);
    }
}
