/*
 * Lists discovered Wi‑Fi Direct peers in a RecyclerView, one row per device with its name and a
 * send button. One adapter-wide flag controls every row's send button. A tap on any row sets it,
 * passes that row's device to the OnDeviceSendClickListener and redraws all rows as disabled, and
 * only enableBtnSend clears it. setDevices swaps in a new list and redraws, and with no list the
 * adapter shows zero rows.
 */
package com.fenmeza.shareit.ui.main.sender;

import android.net.wifi.p2p.WifiP2pDevice;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmeza.shareit.R;

import java.util.List;

public class AdapterDevices extends RecyclerView.Adapter<AdapterDevices.Holder> {
    class Holder extends RecyclerView.ViewHolder{
        private AppCompatTextView name;
        private AppCompatButton send;
        public Holder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_device_name);
            send = itemView.findViewById(R.id.btn_send_device);
        }

        /**
         * Runs on every rebind, so the button's enabled state and background always follow the
         * current shared flag rather than anything left from the row's earlier device; the click
         * handler captures this row's device.
         */
        void bind(WifiP2pDevice device) {
            name.setText(device.deviceName);
            Log.d("AdapterDevices", "bind -------   hideSendBtn: " + isBtnSendDisabled);
            send.setEnabled(!isBtnSendDisabled);
            int drawableId = isBtnSendDisabled ?
                    R.drawable.back_button_inactive : R.drawable.back_button_send;
            send.setBackgroundDrawable(ContextCompat.getDrawable(itemView.getContext(), drawableId));
            send.setOnClickListener(v -> {
                isBtnSendDisabled = true;
                Log.d("AdapterDevices", "onClick -------   hideSendBtn = true" );
                onP2PDeviceClickListener.onSendData(device);
                // Redraws all rows, not just this one, so after a single tap every row's send
                // button turns inactive.
                notifyDataSetChanged();
            });
        }
    }
    private List<WifiP2pDevice> devices;
    private OnDeviceSendClickListener onP2PDeviceClickListener;
    /**
     * False on creation, so a newly built adapter starts with sending enabled.
     */
    private boolean isBtnSendDisabled;

    public void enableBtnSend() {
        isBtnSendDisabled = false;
        Log.d("AdapterDevices", "showBtnSend -------   hideSendBtn = false;" );
        notifyDataSetChanged();
    }

    public AdapterDevices(OnDeviceSendClickListener onP2PDeviceClickListener) {
        this.onP2PDeviceClickListener = onP2PDeviceClickListener;
    }

    public void setDevices(List<WifiP2pDevice> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AdapterDevices.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_devices,
                parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterDevices.Holder holder, int position) {
        // With no list or an empty list, nothing is bound; getItemCount returns zero for a null
        // list.
        if (devices != null && !devices.isEmpty()) {
            holder.bind(devices.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return devices != null ? devices.size() : 0;
    }
}
