/*
 * Drives the sending screen: it scans for Wi‑Fi Direct receivers, lists them, asks the chosen one
 * to connect and shows upload progress. Views follow a SenderDeviceState held in the
 * activity-scoped WiFiSharingViewModel. Buttons and timers write new states there, and the state
 * observer redraws the views through setSenderStateViews. Peer scans, connection info and progress
 * also arrive as observed values from that view model, and a formed group starts the transfer.
 * onResume must run initListeners before initObservers, because drawing the searching state calls
 * the adapter that initListeners creates.
 */
package com.fenmeza.shareit.ui.main.sender;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.fenmeza.shareit.R;
import com.fenmeza.shareit.databinding.FragmentSendBinding;
import com.fenmeza.shareit.models.wifi_direct_connection_classes.SenderWifiConnection;
import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.main.MainActivity;
import com.fenmeza.shareit.ui.main.WiFiSharingViewModel;

import java.util.ArrayList;
import java.util.List;

public class SenderFragment extends Fragment implements AppUtils {
    private FragmentSendBinding binding;
    private WiFiSharingViewModel wiFiSharingViewModel;
    private MainActivity activity;

    private AdapterDevices adapterDevices;
    /**
     * Latest scan result, replaced on every peer update whatever the state; a tapped device is
     * checked against it before connecting. Null when the update carried no list.
     */
    private List<WifiP2pDevice> peerDeviceListScan;
    /**
     * Updated only while searching or refreshing, and it is the list handed to the adapter after
     * the delayed check in initDeviceList.
     */
    private List<WifiP2pDevice> peerDeviceListAdapter;
    /**
     * Kept from the latest progress update so UPLOAD_FINISHED can show full totals after progress
     * stops arriving.
     */
    private int totalFileCount;
    private long totalSize;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be MainActivity; any other host makes this cast throw ClassCastException.
        activity = (MainActivity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to the activity, so this fragment gets the same view model instance as anything
        // else that uses that activity as owner.
        wiFiSharingViewModel = new ViewModelProvider(activity).get(WiFiSharingViewModel.class);
        binding = FragmentSendBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // An upload in progress is redrawn as it stands; any other state restarts the search each
        // time the screen resumes.
        if (activity.getSenderDeviceState() == SenderDeviceState.UPLOADING) {
            setSenderStateViews(SenderDeviceState.UPLOADING);
        } else {
            wiFiSharingViewModel.setStateSender(SenderDeviceState.SEARCHING_FOR_RECEIVER);
        }

        activity.setCurFragmentId(R.id.nav_sender);
        activity.setTransferCardViews();
        initListeners();
        initObservers();

        // Hides the activity's buttons and bottom navigation 50 ms later, and any exception thrown
        // there is ignored. onDestroyView shows them again.
        new android.os.Handler().postDelayed(() -> {
            try {
                activity.setButtonsVisibility(false);
                activity.setBottomNavViewVisibility(false);
            } catch (Exception ignored) {
            }
        }, 50);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.setButtonsVisibility(true);
        activity.setBottomNavViewVisibility(true);
    }

    /**
     * Maps one state to the visibility and text of the views; each branch sets only the views it
     * names and leaves the rest as they were. NONE has no case and changes nothing.
     */
    private void setSenderStateViews(SenderDeviceState stateSender) {
        switch (stateSender) {
            case SEARCHING_FOR_RECEIVER:
            case REFRESHING:
                binding.progressSender.setVisibility(View.VISIBLE);
                binding.tvStatusInfoSender.setVisibility(View.VISIBLE);
                binding.tvStatusInfoSender.setText(R.string.searching);
                binding.recyclerDevices.setVisibility(View.GONE);
                // Re-enables every row's send button, which an earlier tap left disabled.
                adapterDevices.enableBtnSend();
                binding.btnRefreshSender.setVisibility(View.VISIBLE);
                // Refresh stays inactive during a search, so no second search can be requested
                // before this one's delayed check.
                binding.btnRefreshSender.setEnabled(false);
                binding.btnRefreshSender.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.back_button_inactive));
                binding.btnRefreshSender.setTextColor(getResources().getColor(R.color.colorPrimary));
                binding.btnCancelSender.setVisibility(View.GONE);
                binding.laySendingDetails.setVisibility(View.GONE);
                // Each entry to this branch schedules its own delayed check.
                initDeviceList();
                break;
            case RECEIVER_IS_BUSY:
                binding.progressSender.setVisibility(View.GONE);
                binding.tvStatusInfoSender.setVisibility(View.VISIBLE);
                binding.tvStatusInfoSender.setText(R.string.receiver_is_busy);
                binding.recyclerDevices.setVisibility(View.GONE);
                binding.btnRefreshSender.setVisibility(View.GONE);
                binding.btnCancelSender.setVisibility(View.GONE);
                binding.laySendingDetails.setVisibility(View.GONE);
                break;
            case FAILED_FINDING_RECEIVER:
                binding.progressSender.setVisibility(View.GONE);
                binding.tvStatusInfoSender.setVisibility(View.VISIBLE);
                binding.tvStatusInfoSender.setText(R.string.no_device_found);
                binding.recyclerDevices.setVisibility(View.GONE);
                binding.btnRefreshSender.setVisibility(View.VISIBLE);
                binding.btnRefreshSender.setEnabled(true);
                binding.btnRefreshSender.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.back_btn_receive));
                binding.btnRefreshSender.setTextColor(getResources().getColor(R.color.colorAccent));
                adapterDevices.enableBtnSend();
                binding.btnCancelSender.setVisibility(View.GONE);
                binding.laySendingDetails.setVisibility(View.GONE);
                break;
            case FOUND_RECEIVER_DEVICES:
                binding.progressSender.setVisibility(View.GONE);
                binding.tvStatusInfoSender.setVisibility(View.VISIBLE);
                binding.tvStatusInfoSender.setText(R.string.available_devices);
                binding.recyclerDevices.setVisibility(View.VISIBLE);
                binding.btnRefreshSender.setVisibility(View.VISIBLE);
                binding.btnRefreshSender.setEnabled(true);
                binding.btnRefreshSender.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.back_btn_receive));
                binding.btnRefreshSender.setTextColor(getResources().getColor(R.color.colorAccent));
                binding.btnCancelSender.setVisibility(View.GONE);
                binding.laySendingDetails.setVisibility(View.GONE);
                break;
            case WAITING_FOR_RECEIVER_ACCEPT:
                binding.progressSender.setVisibility(View.VISIBLE);
                binding.tvStatusInfoSender.setVisibility(View.VISIBLE);
                binding.tvStatusInfoSender.setText(R.string.sender_waiting_for);
                binding.recyclerDevices.setVisibility(View.GONE);
                binding.btnRefreshSender.setVisibility(View.GONE);
                binding.btnCancelSender.setVisibility(View.VISIBLE);
                binding.laySendingDetails.setVisibility(View.GONE);
                break;
            case REQUEST_DECLINED_BY_RECEIVER:
                binding.progressSender.setVisibility(View.GONE);
                binding.tvStatusInfoSender.setVisibility(View.VISIBLE);
                binding.tvStatusInfoSender.setText(R.string.request_declined);
                binding.recyclerDevices.setVisibility(View.GONE);
                binding.btnRefreshSender.setVisibility(View.GONE);
                binding.btnCancelSender.setVisibility(View.GONE);
                binding.laySendingDetails.setVisibility(View.GONE);
                break;
            case REQUEST_DECLINED_BY_SENDER:
                binding.progressSender.setVisibility(View.GONE);
                binding.tvStatusInfoSender.setVisibility(View.VISIBLE);
                binding.tvStatusInfoSender.setText(R.string.connecting_cancelled);
                binding.recyclerDevices.setVisibility(View.GONE);
                binding.btnRefreshSender.setVisibility(View.GONE);
                binding.btnCancelSender.setVisibility(View.VISIBLE);
                binding.btnCancelSender.setEnabled(false);
                binding.btnCancelSender.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.back_button_inactive));
                binding.btnCancelSender.setTextColor(getResources().getColor(R.color.colorPrimary));
                binding.laySendingDetails.setVisibility(View.GONE);
                break;
            case CANCELED_UPLOADING_BY_SENDER:
            case CANCELED_UPLOADING_BY_RECEIVER:
                binding.progressSender.setVisibility(View.GONE);
                binding.tvStatusInfoSender.setVisibility(View.VISIBLE);
                binding.tvStatusInfoSender.setText(R.string.sending_cancelled);
                // The cancelled text also replaces the percentage label inside the sending
                // details, which stay visible.
                binding.tvSendingPercentage.setText(R.string.sending_cancelled);
                binding.recyclerDevices.setVisibility(View.GONE);
                // INVISIBLE keeps the refresh button's space in the layout, unlike the GONE used
                // in other states.
                binding.btnRefreshSender.setVisibility(View.INVISIBLE);
                binding.btnCancelSender.setVisibility(View.GONE);
                binding.laySendingDetails.setVisibility(View.VISIBLE);
                break;
            case UPLOADING:
                binding.progressSender.setVisibility(View.GONE);
                binding.tvStatusInfoSender.setVisibility(View.GONE);
                binding.recyclerDevices.setVisibility(View.GONE);
                binding.btnRefreshSender.setVisibility(View.GONE);
                binding.btnCancelSender.setVisibility(View.VISIBLE);
                binding.laySendingDetails.setVisibility(View.VISIBLE);
                // The receiver's name is shown only when both the connection and its receiver
                // device exist; otherwise the earlier text stays.
                if (activity.getWifiDirectConnection() != null &&
                        ((SenderWifiConnection) activity.getWifiDirectConnection()).getReceiverDevice() != null) {
                    String text = getString(R.string.connected_with) + " "
                            + ((SenderWifiConnection) activity.getWifiDirectConnection()).getReceiverDevice().deviceName;
                    binding.tvDeviceSendTo.setText(text);
                }
                break;
            case UPLOAD_FINISHED:
                binding.progressSender.setVisibility(View.GONE);
                binding.tvStatusInfoSender.setVisibility(View.GONE);
                binding.recyclerDevices.setVisibility(View.GONE);
                binding.btnRefreshSender.setVisibility(View.GONE);
                binding.btnCancelSender.setVisibility(View.GONE);
                binding.laySendingDetails.setVisibility(View.VISIBLE);
                binding.progressUploading.setProgress(100);
                binding.tvSendingPercentage.setText(R.string.finished);
                String text = getString(R.string.connected_with) + " "
                        + ((SenderWifiConnection) activity.getWifiDirectConnection()).getReceiverDevice().deviceName;
                binding.tvDeviceSendTo.setText(text);
                // Example: after an upload of five files the label reads 5/5, and the size line
                // shows the total size against itself, both taken from the last progress update.
                text = getString(R.string.items_count) + " - " + totalFileCount + "/" + totalFileCount;
                binding.tvItemCountUploaded.setText(text);
                text = getString(R.string.size_transfer) + " - " + getSizeProgress(totalSize, totalSize);
                binding.tvSizeUploaded.setText(text);
                break;
        }
    }

    private void initListeners() {
        binding.recyclerDevices.setHasFixedSize(false);
        // Created anew on each resume, which also resets the shared send flag and leaves the list
        // empty until initDeviceList supplies devices.
        adapterDevices = new AdapterDevices(device -> {
            // The tapped device must still be in the latest scan; contains compares entries with
            // WifiP2pDevice.equals.
            if (peerDeviceListScan != null && peerDeviceListScan.contains(device)) {
                ((SenderWifiConnection) activity.getWifiDirectConnection())
                        .connectToServer(device);
                wiFiSharingViewModel.setStateSender(SenderDeviceState.WAITING_FOR_RECEIVER_ACCEPT);
            } else {
                // After a tap on a vanished device the search restarts in three seconds, and the
                // searching branch then re-enables the send buttons.
                Toast.makeText(activity, "Device is no longer available!", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(() -> {
                    wiFiSharingViewModel.setStateSender(SenderDeviceState.SEARCHING_FOR_RECEIVER);
                }, 3000);
            }
        });
        binding.recyclerDevices.setAdapter(adapterDevices);
        binding.btnRefreshSender.setOnClickListener(v -> {
            wiFiSharingViewModel.setStateSender(SenderDeviceState.REFRESHING);
        });
        // Cancel declines the request while waiting for the receiver and aborts while uploading;
        // in any other state it does nothing.
        binding.btnCancelSender.setOnClickListener(v -> {
            if (activity.getSenderDeviceState() == SenderDeviceState.WAITING_FOR_RECEIVER_ACCEPT) {
                wiFiSharingViewModel.setStateSender(SenderDeviceState.REQUEST_DECLINED_BY_SENDER);
            } else if (activity.getSenderDeviceState() == SenderDeviceState.UPLOADING) {
                wiFiSharingViewModel.setStateSender(SenderDeviceState.CANCELED_UPLOADING_BY_SENDER);
            }
        });
    }

    private void initObservers() {
        // onResume runs this again for the same view: the earlier observers go, so each fires once.
        wiFiSharingViewModel.getProgressSending().removeObservers(getViewLifecycleOwner());
        wiFiSharingViewModel.getStateSender().removeObservers(getViewLifecycleOwner());
        wiFiSharingViewModel.getPeerWiFiDevices().removeObservers(getViewLifecycleOwner());
        wiFiSharingViewModel.getConnectionInfo().removeObservers(getViewLifecycleOwner());
        wiFiSharingViewModel.getProgressSending().observe(getViewLifecycleOwner(), progressFiles -> {
            // Updates are ignored once the sender has cancelled, so late progress cannot overwrite
            // the cancelled text. Example: a percentage of 42 shows the sending text with 42%, and
            // 100 switches to the sent text.
            if (progressFiles != null && activity.getSenderDeviceState() != SenderDeviceState.CANCELED_UPLOADING_BY_SENDER) {
                String text;
                totalFileCount = progressFiles.getTotalFileCount();
                text = getString(R.string.items_count) + " - "
                        + progressFiles.getFileNumber() + "/" + totalFileCount;
                binding.tvItemCountUploaded.setText(text);
                totalSize = progressFiles.getTotalFilesSize();
                text = getString(R.string.size_transfer) + " - " + getSizeProgress(
                        progressFiles.getLoadedSize(), totalSize);
                binding.tvSizeUploaded.setText(text);
                binding.progressUploading.setProgress(progressFiles.getPercentage());

                int resourceId = progressFiles.getPercentage() == 100 ? R.string.sent : R.string.sending;
                text = getString(resourceId) + " " + progressFiles.getPercentage() + "%";
                binding.tvSendingPercentage.setText(text);
            }
        });

        wiFiSharingViewModel.getStateSender().observe(getViewLifecycleOwner(), state -> {
            setSenderStateViews(state);
        });

        wiFiSharingViewModel.getPeerWiFiDevices().observe(getViewLifecycleOwner(), wifiP2pDeviceList -> {
            // Copied into new lists so later changes to the update's collection do not reach these
            // fields.
            peerDeviceListScan = (wifiP2pDeviceList != null && wifiP2pDeviceList.getDeviceList() != null) ?
                    new ArrayList<>(wifiP2pDeviceList.getDeviceList()) : null;
            // Outside a search the shown list stays as it was while the scan list keeps tracking
            // peers, so a tap on a device that has gone is caught.
            if (activity.getSenderDeviceState() == SenderDeviceState.SEARCHING_FOR_RECEIVER
                    || activity.getSenderDeviceState() == SenderDeviceState.REFRESHING) {
                peerDeviceListAdapter = (wifiP2pDeviceList != null && wifiP2pDeviceList.getDeviceList() != null) ?
                        new ArrayList<>(wifiP2pDeviceList.getDeviceList()) : null;
            }
        });

        wiFiSharingViewModel.getConnectionInfo().observe(getViewLifecycleOwner(), wifiP2pInfo -> {
            // Starts sending once a group forms, only on the sender side and not while already
            // uploading, so a repeated connection update during an upload does not start a second
            // transfer.
            if (wifiP2pInfo != null && wifiP2pInfo.groupFormed) {
                if (activity.getWifiDirectConnection() != null
                        && !activity.getWifiDirectConnection().isReceiver()
                        && activity.getSenderDeviceState() != SenderDeviceState.UPLOADING) {
                    ((SenderWifiConnection) activity.getWifiDirectConnection())
                            .transferData(activity.getPathsToSend(), activity.getRepository());
                }
            }
        });
    }

    private void initDeviceList() {
        // Waits 7000 ms, then acts only if the state is still searching or refreshing. Example:
        // two peers gathered meanwhile give FOUND_RECEIVER_DEVICES and fill the adapter, while an
        // empty or null list gives FAILED_FINDING_RECEIVER. If the state changed during the wait,
        // the callback does nothing.
        new Handler().postDelayed(() -> {
            if (activity.getSenderDeviceState() == SenderDeviceState.SEARCHING_FOR_RECEIVER
                    || activity.getSenderDeviceState() == SenderDeviceState.REFRESHING) {
                if (peerDeviceListAdapter != null && !peerDeviceListAdapter.isEmpty()) {
                    wiFiSharingViewModel.setStateSender(SenderDeviceState.FOUND_RECEIVER_DEVICES);
                    adapterDevices.setDevices(peerDeviceListAdapter);
                } else {
                    wiFiSharingViewModel.setStateSender(SenderDeviceState.FAILED_FINDING_RECEIVER);
                }
            }
        }, 7000);
    }
}
