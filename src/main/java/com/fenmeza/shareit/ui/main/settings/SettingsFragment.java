/*
 * Shows the transfer settings screen, where the user chooses Wi‑Fi or Bluetooth as the transfer
 * type. It reads two booleans from a private preferences file, sets the radio buttons from them,
 * and writes the choice back each time the selection changes. While the screen is shown it hides
 * the host activity's buttons, and restores them when the view is destroyed. On each resume it
 * reports its destination id and refreshes the transfer card views. The host must be a
 * MainActivity.
 */
package com.fenmeza.shareit.ui.main.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenmeza.shareit.R;
import com.fenmeza.shareit.databinding.FragmentSettingsBinding;
import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.main.MainActivity;

public class SettingsFragment extends Fragment implements AppUtils {

    /**
     * Opened in onCreateView, which runs before onViewCreated, so initViews can read it.
     */
    private SharedPreferences preferences;

    private FragmentSettingsBinding binding;
    private MainActivity mainActivity;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host is not a MainActivity; every later activity call
        // goes through this reference.
        mainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        binding = FragmentSettingsBinding.inflate(inflater, container, false);

        preferences = requireContext().getSharedPreferences("SHARED_PREF_TRANSFER_TYPE", Context.MODE_PRIVATE);

        return binding.getRoot();
    }


    @Override
    public void onResume() {
        super.onResume();

        mainActivity.setCurFragmentId(R.id.nav_settings);

        mainActivity.setTransferCardViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Undoes the hide done in initViews.
        mainActivity.setButtonsVisibility(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews();
    }

    private void initViews() {
        mainActivity.setButtonsVisibility(false);

        // A missing key counts as true for both values, so on first run Wi‑Fi is enabled and
        // selected.
        boolean isWifiSupported = preferences.getBoolean("KEY_IS_WIFI_SUPPORTED", true);
        boolean isWifiTransfer = preferences.getBoolean("KEY_IS_TRANSFER_TYPE_WIFI", true);

        // Enable / disable wifi transfer type
        // depending on the support
        binding.radioWifi.setEnabled(isWifiSupported);
        // The checked states are set before the listener is attached, so restoring them writes
        // nothing back.
        binding.radioWifi.setChecked(isWifiTransfer);
        binding.radioBluetooth.setChecked(!isWifiTransfer);

        // Set the checked change listener.
        binding.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Stores true only when the Wi‑Fi radio is checked; any other id, such as
                // Bluetooth, stores false. apply() writes asynchronously.
                preferences.edit()
                        .putBoolean("KEY_IS_TRANSFER_TYPE_WIFI", checkedId == R.id.radio_wifi)
                        .apply();
            }
        });
    }

}
