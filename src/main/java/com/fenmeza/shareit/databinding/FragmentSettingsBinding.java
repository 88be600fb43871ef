/*
 * Inflates fragment_settings and keeps its two radio buttons and their group as fields, each found
 * once by id.
 */
package com.fenmeza.shareit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenmeza.shareit.R;

/**
 * View binding for fragment_settings, written by hand.
 */
public final class FragmentSettingsBinding implements ViewBinding {
    private final View root;
    public final RadioButton radioWifi;
    public final RadioButton radioBluetooth;
    /**
     * Checking one button unchecks the other only if both sit directly inside this RadioGroup in
     * the layout.
     */
    public final RadioGroup radioGroup;

    private FragmentSettingsBinding(View root) {
        this.root = root;
        radioWifi = root.findViewById(R.id.radio_wifi);
        radioBluetooth = root.findViewById(R.id.radio_bluetooth);
        radioGroup = root.findViewById(R.id.radio_group);
    }

    @NonNull
    public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is used only for layout params. Attaching is done with addView when
        // attachToParent is true and parent is not null.
        View root = inflater.inflate(R.layout.fragment_settings, parent, false);
        if (attachToParent && parent != null)
            parent.addView(root);
        return new FragmentSettingsBinding(root);
    }

    @NonNull
    @Override
    public View getRoot() {
        return root;
    }
}
