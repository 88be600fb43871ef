/*
 * Inflates fragment_receive and looks up each view by id once, so the caller reads them as fields
 * instead of calling findViewById itself. The constructor is private, so inflate is the only way
 * to get an instance. getRoot hands back the inflated view for the caller to show.
 */
package com.fenmeza.shareit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenmeza.shareit.R;

/**
 * View binding for fragment_receive, written by hand.
 */
public final class FragmentReceiveBinding implements ViewBinding {
    /**
     * Top view of the inflated layout. Every field below is found under it.
     */
    private final View root;
    /**
     * findViewById returns null when the layout has no view with that id, so a renamed id in
     * fragment_receive shows up as a null field rather than a build error. A view of another type
     * throws ClassCastException while the binding is built.
     */
    public final TextView tvWaitingForSender;
    public final ProgressBar progressReceive;
    public final ViewGroup layReceivingDetails;
    public final Button btnRefreshReceiving;
    public final Button btnCancelReceiving;
    public final Button btnOpenReceiver;
    public final ViewGroup layRequestReceiver;
    public final ViewGroup layButtonsReceiveRequest;
    public final TextView tvSenderRequestMessage;
    public final TextView tvRequestTimer;
    public final TextView tvPercent;
    public final TextView tvItemsCountDownloaded;
    public final TextView tvItemsSizeDownloading;
    public final ProgressBar progressDownloading;
    public final TextView tvDeviceSender;
    public final Button btnDecline;
    public final Button btnAccept;
    public final TextView tvEnoughSpace;

    /**
     * Runs once per inflate. All lookups happen here, not on each access.
     */
    private FragmentReceiveBinding(View root) {
        this.root = root;
        tvWaitingForSender = root.findViewById(R.id.tv_waiting_for_sender);
        progressReceive = root.findViewById(R.id.progress_receive);
        layReceivingDetails = root.findViewById(R.id.lay_receiving_details);
        btnRefreshReceiving = root.findViewById(R.id.btn_refresh_receiving);
        btnCancelReceiving = root.findViewById(R.id.btn_cancel_receiving);
        btnOpenReceiver = root.findViewById(R.id.btn_open_receiver);
        layRequestReceiver = root.findViewById(R.id.lay_request_receiver);
        layButtonsReceiveRequest = root.findViewById(R.id.lay_buttons_receive_request);
        tvSenderRequestMessage = root.findViewById(R.id.tv_sender_request_message);
        tvRequestTimer = root.findViewById(R.id.tv_request_timer);
        tvPercent = root.findViewById(R.id.tv_percent);
        tvItemsCountDownloaded = root.findViewById(R.id.tv_items_count_downloaded);
        tvItemsSizeDownloading = root.findViewById(R.id.tv_items_size_downloading);
        progressDownloading = root.findViewById(R.id.progress_downloading);
        tvDeviceSender = root.findViewById(R.id.tv_device_sender);
        btnDecline = root.findViewById(R.id.btn_decline);
        btnAccept = root.findViewById(R.id.btn_accept);
        tvEnoughSpace = root.findViewById(R.id.tv_enough_space);
    }

    @NonNull
    public static FragmentReceiveBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToParent false, so the parent only supplies layout params. The view
        // is then added by hand, and only when a parent exists, so passing true with a null parent
        // just skips attaching.
        View root = inflater.inflate(R.layout.fragment_receive, parent, false);
        if (attachToParent && parent != null)
            parent.addView(root);
        return new FragmentReceiveBinding(root);
    }

    @NonNull
    @Override
    public View getRoot() {
        return root;
    }
}
