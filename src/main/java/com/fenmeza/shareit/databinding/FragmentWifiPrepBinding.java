/*
 * Inflates fragment_wifi_prep, caches its views, and routes clicks on the three enable buttons to
 * the MainActivity given through setActivity. Each button gets an OnClickListener tagged with a
 * number, and _internalCallbackOnClick switches on that number to pick the activity call. Until
 * setActivity is called with a non-null activity, clicks do nothing.
 */
package com.fenmeza.shareit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenmeza.shareit.R;
import com.fenmeza.shareit.generated.callback.OnClickListener;
import com.fenmeza.shareit.ui.main.MainActivity;
import com.fenmeza.shareit.ui.main.WiFiSharingViewModel;

/**
 * Binding for fragment_wifi_prep, written by hand. The three enable buttons call the activity
 * set with setActivity: 1 Wi-Fi, 2 Bluetooth, 3 location.
 */
public final class FragmentWifiPrepBinding implements ViewBinding, OnClickListener.Listener {
    private final View root;
    public final Button btnEnableWifi;
    public final ImageView icWifiEnabled;
    public final ViewGroup layWifiSettings;
    public final Button btnEnableBluetooth;
    public final ImageView icBluetoothEnabled;
    public final ViewGroup layBluetoothSettings;
    public final Button btnEnableGeo;
    public final ImageView icGeoEnabled;
    public final ViewGroup layGeoSettings;
    /**
     * Read on every click, so it can be replaced or cleared at any time. While it is null, clicks
     * are dropped.
     */
    private MainActivity activity;
    private WiFiSharingViewModel viewModel;

    private FragmentWifiPrepBinding(View root) {
        this.root = root;
        btnEnableWifi = root.findViewById(R.id.btn_enable_wifi);
        icWifiEnabled = root.findViewById(R.id.ic_wifi_enabled);
        layWifiSettings = root.findViewById(R.id.lay_wifi_settings);
        btnEnableBluetooth = root.findViewById(R.id.btn_enable_bluetooth);
        icBluetoothEnabled = root.findViewById(R.id.ic_bluetooth_enabled);
        layBluetoothSettings = root.findViewById(R.id.lay_bluetooth_settings);
        btnEnableGeo = root.findViewById(R.id.btn_enable_geo);
        icGeoEnabled = root.findViewById(R.id.ic_geo_enabled);
        layGeoSettings = root.findViewById(R.id.lay_geo_settings);
        // These numbers must match the cases in _internalCallbackOnClick. A number with no case
        // there is ignored.
        btnEnableWifi.setOnClickListener(new OnClickListener(this, 1));
        btnEnableBluetooth.setOnClickListener(new OnClickListener(this, 2));
        btnEnableGeo.setOnClickListener(new OnClickListener(this, 3));
    }

    @NonNull
    public static FragmentWifiPrepBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Listeners are set in the constructor, so they are in place as soon as inflate returns.
        View root = inflater.inflate(R.layout.fragment_wifi_prep, parent, false);
        if (attachToParent && parent != null)
            parent.addView(root);
        return new FragmentWifiPrepBinding(root);
    }

    @NonNull
    @Override
    public View getRoot() {
        return root;
    }

    public void setActivity(@Nullable MainActivity activity) {
        this.activity = activity;
    }

    public void setViewModel(@Nullable WiFiSharingViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void _internalCallbackOnClick(int sourceId, View v) {
        // Clicks before setActivity, or after it is cleared with null, are dropped instead of
        // throwing.
        if (activity == null)
            return;
        switch (sourceId) {
            case 1:
                activity.enableWifi();
                break;
            case 2:
                activity.enableBluetooth();
                break;
            case 3:
                activity.enableLocation();
                break;
        }
    }
}
