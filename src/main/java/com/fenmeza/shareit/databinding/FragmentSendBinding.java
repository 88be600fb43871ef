/*
 * Inflates fragment_send and caches its views as public final fields, found by id once in the
 * private constructor. Callers get an instance only from inflate and show the view that getRoot
 * returns.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenmeza.shareit.R;

/**
 * View binding for fragment_send, written by hand.
 */
public final class FragmentSendBinding implements ViewBinding {
    private final View root;
    public final ProgressBar progressSender;
    public final TextView tvStatusInfoSender;
    /**
     * No adapter or layout manager is set here. The caller must supply both before the list shows
     * any items.
     */
    public final RecyclerView recyclerDevices;
    public final Button btnRefreshSender;
    public final Button btnCancelSender;
    public final ViewGroup laySendingDetails;
    public final TextView tvSendingPercentage;
    public final TextView tvDeviceSendTo;
    public final ProgressBar progressUploading;
    public final TextView tvItemCountUploaded;
    public final TextView tvSizeUploaded;

    private FragmentSendBinding(View root) {
        this.root = root;
        // A missing id gives a null field. A view of the wrong type throws ClassCastException
        // here, when the binding is made.
        progressSender = root.findViewById(R.id.progress_sender);
        tvStatusInfoSender = root.findViewById(R.id.tv_status_info_sender);
        recyclerDevices = root.findViewById(R.id.recycler_devices);
        btnRefreshSender = root.findViewById(R.id.btn_refresh_sender);
        btnCancelSender = root.findViewById(R.id.btn_cancel_sender);
        laySendingDetails = root.findViewById(R.id.lay_sending_details);
        tvSendingPercentage = root.findViewById(R.id.tv_sending_percentage);
        tvDeviceSendTo = root.findViewById(R.id.tv_device_send_to);
        progressUploading = root.findViewById(R.id.progress_uploading);
        tvItemCountUploaded = root.findViewById(R.id.tv_item_count_uploaded);
        tvSizeUploaded = root.findViewById(R.id.tv_size_uploaded);
    }

    @NonNull
    public static FragmentSendBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The view is not attached during inflation. When asked, it is added to the parent
        // afterwards, and a null parent leaves it detached.
        View root = inflater.inflate(R.layout.fragment_send, parent, false);
        if (attachToParent && parent != null)
            parent.addView(root);
        return new FragmentSendBinding(root);
    }

    @NonNull
    @Override
    public View getRoot() {
        return root;
    }
}
