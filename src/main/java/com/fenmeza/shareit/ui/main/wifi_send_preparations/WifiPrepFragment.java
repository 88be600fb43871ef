/*
 * Shows a preparation screen that waits until Bluetooth, Wi‑Fi and location are all on, then moves
 * to the sender or the receiver screen. It observes three states on a WiFiSharingViewModel shared
 * with the activity. Each change updates that row's views and queues a check 500 ms later. The
 * check reads the activity's live state, pops this screen off the back stack and navigates. The
 * activity's buttons and bottom nav stay hidden while the screen is shown, and stay hidden
 * afterwards when it leaves because all three are on. onAttach must run before onCreate, which
 * needs the activity to fetch the view model.
 */
package com.fenmeza.shareit.ui.main.wifi_send_preparations;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.fenmeza.shareit.R;
import com.fenmeza.shareit.databinding.FragmentWifiPrepBinding;
import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.main.MainActivity;
import com.fenmeza.shareit.ui.main.WiFiSharingViewModel;

public class WifiPrepFragment extends Fragment implements AppUtils {

    private MainActivity mainActivity;
    private NavController navController;

    private FragmentWifiPrepBinding binding;

    /**
     * Cleared by goNext when it moves on, so onDestroyView leaves the buttons and nav hidden for
     * the next screen; onResume sets it back to true.
     */
    private boolean showButtonsAndNavBar = true;

    private WiFiSharingViewModel viewModel;

    /**
     * Runs the delayed checks queued by goNext; onDestroyView drops any still pending.
     */
    private final Handler handler = new Handler();

    public WifiPrepFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        mainActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Scoped to the activity, so this fragment and the layout binding share the activity's
        // instance.
        viewModel = new ViewModelProvider(mainActivity).get(WiFiSharingViewModel.class);

        // Read here, before any observer can queue a check that depends on it.
        getConnectionType();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mainActivity.setButtonsVisibility(false);
        mainActivity.setBottomNavViewVisibility(false);

        binding = FragmentWifiPrepBinding.inflate(inflater, container, false);

        binding.setActivity(mainActivity);
        binding.setViewModel(viewModel);

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set before the observers are registered, because the checks they queue navigate with it.
        navController = Navigation.findNavController(view);

        initObservers();
    }

    @Override
    public void onResume() {
        super.onResume();

        showButtonsAndNavBar = true;
        mainActivity.setCurFragmentId(R.id.nav_wifi_direct_prep);

        mainActivity.setTransferCardViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A check still queued no longer navigates from whatever screen follows.
        handler.removeCallbacksAndMessages(null);

        // Set the buttons visibility to visible again.
        if (showButtonsAndNavBar) {
            mainActivity.setButtonsVisibility(true);
            mainActivity.setBottomNavViewVisibility(true);
        }
    }

    /**
     * When disabled, the settings row is shown if it was hidden; enabling never hides it again.
     * Every call queues a check.
     */
    private void wifiViewsChanged(boolean enabled) {
        if (enabled) {
            binding.btnEnableWifi.setVisibility(View.GONE);
            binding.icWifiEnabled.setVisibility(View.VISIBLE);
        } else {
            if (binding.layWifiSettings.getVisibility() == View.GONE)
                binding.layWifiSettings.setVisibility(View.VISIBLE);

            binding.btnEnableWifi.setVisibility(View.VISIBLE);
            binding.icWifiEnabled.setVisibility(View.GONE);
        }

        goNext();
    }

    private void bluetoothViewsChanged(boolean enabled) {
        if (enabled) {
            binding.btnEnableBluetooth.setVisibility(View.GONE);
            binding.icBluetoothEnabled.setVisibility(View.VISIBLE);

        } else {
            if (binding.layBluetoothSettings.getVisibility() == View.GONE)
                binding.layBluetoothSettings.setVisibility(View.VISIBLE);

            binding.btnEnableBluetooth.setVisibility(View.VISIBLE);
            binding.icBluetoothEnabled.setVisibility(View.GONE);
        }

        goNext();
    }

    private void gpsViewsChanged(boolean enabled) {
        if (enabled) {
            binding.btnEnableGeo.setVisibility(View.GONE);
            binding.icGeoEnabled.setVisibility(View.VISIBLE);
        } else {
            if (binding.layGeoSettings.getVisibility() == View.GONE)
                binding.layGeoSettings.setVisibility(View.VISIBLE);

            binding.btnEnableGeo.setVisibility(View.VISIBLE);
            binding.icGeoEnabled.setVisibility(View.GONE);
        }

        goNext();
    }

    private void initObservers() {
        // The observers are tied to the view lifecycle, so each state's current value also arrives
        // once the view starts, queuing up to three checks.
        viewModel.isBluetoothEnabled().observe(getViewLifecycleOwner(), enabled -> bluetoothViewsChanged(enabled));
        viewModel.isWifiEnabled().observe(getViewLifecycleOwner(), enabled -> wifiViewsChanged(enabled));
        viewModel.isGPSEnabled().observe(getViewLifecycleOwner(), enabled -> gpsViewsChanged(enabled));
    }

    private boolean fromSender;

    /**
     * With no arguments, fromSender stays false, which leads to the receiver screen.
     */
    private void getConnectionType() {
        if (getArguments() != null)
            fromSender = getArguments().getBoolean("KEY_WIFI_CONNECTION_FROM_SENDER");
    }

    /**
     * The check reads the activity's current state instead of the emitted value, so a check queued
     * by any row sees all three settings.
     */
    private void goNext() {
        handler.postDelayed(() -> {
            // If any of the three is off, nothing happens; the next change queues another check.
            if (mainActivity.isBluetoothEnabled() && mainActivity.isWifiEnabled() && mainActivity.isLocationEnabled()) {
                // Cleared before the pop so that onDestroyView, which runs when this view is
                // removed, keeps the buttons hidden.
                showButtonsAndNavBar = false;

                // Remove the prep fragment from stack; if it is gone, an earlier check has moved on.
                if (!navController.popBackStack(R.id.nav_wifi_direct_prep, true))
                    return;

                // fromSender true goes to nav_sender; otherwise, nav_receiver.
                if (fromSender)
                    navController.navigate(R.id.nav_sender);
                else
                    navController.navigate(R.id.nav_receiver);
            }
        }, 500);
    }

}
