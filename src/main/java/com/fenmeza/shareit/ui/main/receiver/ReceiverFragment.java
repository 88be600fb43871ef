/*
 * Drives the receiving side of a transfer screen by turning receiver states and progress updates
 * from the shared WiFiSharingViewModel into the panels, texts and buttons shown. Buttons only
 * write a new state into the view model, and the state observer redraws the screen through
 * setReceiverStateViews. For an incoming request, that method also checks free storage and starts
 * the answer countdown. Progress updates fill the counters and percent and keep the sender name,
 * file count and total size for the request message. The host MainActivity supplies the current
 * state that the decisions read.
 */
package com.fenmeza.shareit.ui.main.receiver;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.fenmeza.shareit.R;
import com.fenmeza.shareit.databinding.FragmentReceiveBinding;
import com.fenmeza.shareit.models.StorageSizeManager;
import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.asynctasks.DownloadServerAsyncTask;
import com.fenmeza.shareit.ui.main.MainActivity;
import com.fenmeza.shareit.ui.main.WiFiSharingViewModel;

/**
 * AppUtils supplies the getFilesSizeLabel and getSizeProgress helpers used below.
 */
public class ReceiverFragment extends Fragment implements AppUtils {

    /**
     * Null from onDestroyView until the next onCreateView, so code that runs after that, such as a
     * late timer tick, must not assume it is set.
     */
    private FragmentReceiveBinding binding;
    private NavController navController;
    private WiFiSharingViewModel wiFiSharingViewModel;
    /**
     * Set in onAttach by casting the context, so a host other than MainActivity fails there with a
     * ClassCastException.
     */
    private MainActivity activity;
    /**
     * Updated by progress updates; a change also rewrites the "connected with" label.
     */
    private String senderDeviceName = "";
    /**
     * Copied from the latest progress update and used for the request message and the storage
     * check.
     */
    private int downloadingFilesCount;
    private long downloadingFilesSize;
    /**
     * Countdown value for the request timer. It is reset to 7 when a countdown starts or reaches 0.
     */
    private int seconds = 7;
    private CountDownTimer requestTimer;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Scoped to the activity, so this fragment shares one view model instance, with its state
        // and progress, across recreations of its view.
        wiFiSharingViewModel = new ViewModelProvider(activity).get(WiFiSharingViewModel.class);
        binding = FragmentReceiveBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        navController = Navigation.findNavController(view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a transfer that is downloading, or accepted but not yet started, is redrawn
        // directly on return; any other state is reset to waiting, so a declined, cancelled or
        // finished screen is not restored.
        if (activity.getReceiverDeviceState() == ReceiverDeviceState.DOWNLOADING) {
            setReceiverStateViews(ReceiverDeviceState.DOWNLOADING);
        } else {
            if (activity.getReceiverDeviceState() == ReceiverDeviceState.ACCEPTED_NOT_STARTED_YET) {
                setReceiverStateViews(ReceiverDeviceState.ACCEPTED_NOT_STARTED_YET);
            } else {
                // This goes through the view model, and the state observer attached by
                // initObservers below draws it.
                wiFiSharingViewModel.setStateReceiver(ReceiverDeviceState.WAITING_FOR_SENDER);
            }
        }

        activity.setCurFragmentId(R.id.nav_receiver);
        activity.setTransferCardViews();
        // These run on every resume: initObservers first removes its earlier observers, and
        // setOnClickListener replaces any previous listener.
        initViewListeners();
        initObservers();

        // Handler() binds to the current thread's looper, so the hiding runs on the main thread
        // about 50 ms later; onDestroyView shows both again.
        new Handler().postDelayed(() -> {
            try {
            activity.setButtonsVisibility(false);
                activity.setBottomNavViewVisibility(false);
            } catch (Exception e) {
                // the fragment may already be gone when this runs
            }
        }, 50);

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.setButtonsVisibility(true);
        activity.setBottomNavViewVisibility(true);
        // A running countdown outlives the view; it no longer holds the view's hierarchy.
        binding = null;
    }

    /**
     * Maps a state to the screen. Most cases set each panel's visibility outright, but
     * tvRequestTimer is set only by the request and declined cases, and tvEnoughSpace only by the
     * request case. FOUND_SENDER_DEVICE, CONNECTION and NONE have no case and leave the views as
     * they were.
     */
    private void setReceiverStateViews(ReceiverDeviceState receiverDeviceState) {
        switch (receiverDeviceState) {
            case WAITING_FOR_SENDER:
            case REFRESHING:
                binding.tvWaitingForSender.setVisibility(View.VISIBLE);
                binding.tvWaitingForSender.setText(R.string.waiting_for_sender);
                binding.progressReceive.setVisibility(View.VISIBLE);
                binding.layReceivingDetails.setVisibility(View.GONE);
                binding.btnRefreshReceiving.setVisibility(View.VISIBLE);
                binding.btnCancelReceiving.setVisibility(View.GONE);
                binding.btnOpenReceiver.setVisibility(View.GONE);
                binding.layRequestReceiver.setVisibility(View.GONE);
                binding.layButtonsReceiveRequest.setVisibility(View.GONE);
                break;

            // Shown when a sender asks to transfer: fills the message, warns if storage is short
            // and starts the countdown that ends the request.
            case GETTING_REQUEST_FROM_SENDER:
                binding.tvWaitingForSender.setVisibility(View.GONE);
                binding.progressReceive.setVisibility(View.GONE);
                binding.layReceivingDetails.setVisibility(View.GONE);
                binding.btnRefreshReceiving.setVisibility(View.GONE);
                binding.btnCancelReceiving.setVisibility(View.GONE);
                binding.btnOpenReceiver.setVisibility(View.GONE);
                binding.layRequestReceiver.setVisibility(View.VISIBLE);

                // Uses the count and size from the last progress update. senderDeviceName stays empty
                // until an update names a sender. With sender "Tab" and 3 files the text starts
                // "Tab wants to \nsend you 3 files.\n".
                String senderMessage = senderDeviceName + " "
                        +  "wants to \nsend you"
                        + " "
                        + downloadingFilesCount
                        + " "
                        + "files." + "\n"
                        + "Total size of items is"
                        + " "
                        + getFilesSizeLabel(downloadingFilesSize);

                binding.tvSenderRequestMessage.setText(senderMessage);

                initTvEnoughSpaceForDownloading(downloadingFilesSize);

                binding.layButtonsReceiveRequest.setVisibility(View.VISIBLE);
                binding.tvRequestTimer.setVisibility(View.VISIBLE);
                requestConnectionTimer();

                break;

            case REQUEST_DECLINED_BY_RECEIVER:
            case REQUEST_DECLINED_BY_SENDER:
                binding.tvWaitingForSender.setVisibility(View.VISIBLE);
                binding.tvWaitingForSender.setText(R.string.request_declined);
                binding.progressReceive.setVisibility(View.GONE);
                binding.layReceivingDetails.setVisibility(View.GONE);
                binding.btnRefreshReceiving.setVisibility(View.GONE);
                binding.btnCancelReceiving.setVisibility(View.GONE);
                binding.btnOpenReceiver.setVisibility(View.GONE);
                // The request panel stays visible so the declined text takes the place of the
                // pending request, while its answer buttons and timer are hidden.
                binding.layRequestReceiver.setVisibility(View.VISIBLE);
                binding.layButtonsReceiveRequest.setVisibility(View.GONE);
                binding.tvRequestTimer.setVisibility(View.GONE);
                break;

            case DOWNLOADING_CANCELED_BY_RECEIVER:
            case DOWNLOADING_CANCELED_BY_SENDER:
                binding.tvWaitingForSender.setVisibility(View.VISIBLE);
                binding.tvWaitingForSender.setText(R.string.receiving_cancelled);
                binding.progressReceive.setVisibility(View.GONE);
                binding.layReceivingDetails.setVisibility(View.VISIBLE);
                // INVISIBLE hides the refresh button but keeps its space in the layout.
                binding.btnRefreshReceiving.setVisibility(View.INVISIBLE);
                binding.btnCancelReceiving.setVisibility(View.GONE);
                binding.btnOpenReceiver.setVisibility(View.GONE);

                // The progress observer skips cancelled states, so later updates do not replace
                // this text.
                binding.tvPercent.setText(R.string.receiving_cancelled);

                binding.layRequestReceiver.setVisibility(View.GONE);
                binding.layButtonsReceiveRequest.setVisibility(View.GONE);
                break;

            case ACCEPTED_NOT_STARTED_YET:
                binding.tvWaitingForSender.setVisibility(View.VISIBLE);
                binding.tvWaitingForSender.setText(R.string.starting);
                binding.progressReceive.setVisibility(View.VISIBLE);
                binding.layReceivingDetails.setVisibility(View.GONE);
                binding.btnRefreshReceiving.setVisibility(View.GONE);
                binding.btnCancelReceiving.setVisibility(View.VISIBLE);
                binding.btnOpenReceiver.setVisibility(View.GONE);
                binding.layRequestReceiver.setVisibility(View.GONE);
                binding.layButtonsReceiveRequest.setVisibility(View.GONE);
                break;
            case DOWNLOADING:
                binding.tvWaitingForSender.setVisibility(View.GONE);
                binding.progressReceive.setVisibility(View.GONE);
                binding.layReceivingDetails.setVisibility(View.VISIBLE);
                binding.btnRefreshReceiving.setVisibility(View.GONE);
                binding.btnCancelReceiving.setVisibility(View.VISIBLE);
                binding.btnOpenReceiver.setVisibility(View.GONE);
                binding.layRequestReceiver.setVisibility(View.GONE);
                binding.layButtonsReceiveRequest.setVisibility(View.GONE);
                break;

            case DOWNLOAD_FINISHED:
                binding.tvWaitingForSender.setVisibility(View.GONE);
                binding.progressReceive.setVisibility(View.GONE);
                binding.layReceivingDetails.setVisibility(View.VISIBLE);
                binding.btnRefreshReceiving.setVisibility(View.GONE);
                binding.btnCancelReceiving.setVisibility(View.GONE);
                binding.btnOpenReceiver.setVisibility(View.VISIBLE);

                binding.tvPercent.setText(R.string.finished);

                binding.layRequestReceiver.setVisibility(View.GONE);
                binding.layButtonsReceiveRequest.setVisibility(View.GONE);
                break;

        }
    }



    private void initObservers() {
        // onResume runs this again for the same view: the earlier observers go, so each fires once.
        wiFiSharingViewModel.getProgressReceiving().removeObservers(getViewLifecycleOwner());
        wiFiSharingViewModel.getStateReceiver().removeObservers(getViewLifecycleOwner());
        wiFiSharingViewModel.getProgressReceiving().observe(getViewLifecycleOwner(), progress -> {


            // Null updates are dropped, and so is every update that arrives in a cancelled or
            // declined state, so the text set by setReceiverStateViews stays.
            if (progress != null) {
                if (activity.getReceiverDeviceState() != ReceiverDeviceState.DOWNLOADING_CANCELED_BY_SENDER
                && activity.getReceiverDeviceState() != ReceiverDeviceState.DOWNLOADING_CANCELED_BY_RECEIVER
                && activity.getReceiverDeviceState() != ReceiverDeviceState.REQUEST_DECLINED_BY_SENDER
                && activity.getReceiverDeviceState() != ReceiverDeviceState.REQUEST_DECLINED_BY_RECEIVER) {

                downloadingFilesCount = progress.getTotalFileCount();
                // For file 2 of 5, the label is the items_count string followed by " - 2/5".
                String countItems = getString(R.string.items_count) + " - "
                        + progress.getFileNumber() + "/" + downloadingFilesCount;
                binding.tvItemsCountDownloaded.setText(countItems);

                downloadingFilesSize = progress.getTotalFilesSize();
                String sizeItems = getString(R.string.size_transfer) + " - "
                        + getSizeProgress(progress.getLoadedSize(), downloadingFilesSize);
                binding.tvItemsSizeDownloading.setText(sizeItems);

                binding.progressDownloading.setProgress(progress.getPercentage());
                // At 100 the label uses the received string, otherwise the receiving string; at 42
                // it is the receiving string followed by " 42%".
                String downloadingPercent = (progress.getPercentage() == 100
                        ? getString(R.string.received)
                        : getString(R.string.receiving)) + " " + progress.getPercentage() + "%";
                binding.tvPercent.setText(downloadingPercent);
                // The sender name is dereferenced, so each update must carry a non-null name; the
                // label is rewritten only when the name changes.
                if (!progress.getSenderDeviceName().equals(senderDeviceName)) {
                    senderDeviceName = progress.getSenderDeviceName();
                    String deviceName = getString(R.string.connected_with) + " " + senderDeviceName;
                    binding.tvDeviceSender.setText(deviceName);
                }
            }
            }
        });

        // Every state value goes straight to setReceiverStateViews.
        wiFiSharingViewModel.getStateReceiver().observe(getViewLifecycleOwner(),
                this::setReceiverStateViews);
    }

    // Counts down from 7 on the request screen; when it runs out, an unanswered
    // request is declined and an accepted one is confirmed to the sender.
    public void requestConnectionTimer() {
        // Ticks come every second, and the 10 s span leaves room for the ticks from 7 down to 0.
        // The decision is made at the 0 tick, about 7 s in, and onFinish does nothing. A new
        // request stops the countdown of an earlier one.
        if (requestTimer != null)
            requestTimer.cancel();
        seconds = 7;
        requestTimer = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Trace: seconds starts at 7, and each tick that finds it above 0 shows it and
                // decrements it, so 7 down to 1 appear; the next tick finds 0 and decides.
                if (seconds == 0) {
                    seconds = 7;
                    // The decision reads the activity's state, not the view model. A request still
                    // waiting for an answer is declined, and an accepted one calls
                    // DownloadServerAsyncTask.accept(). Any other state only stops the countdown.
                    if (activity.getReceiverDeviceState()
                            == ReceiverDeviceState.GETTING_REQUEST_FROM_SENDER) {
                        wiFiSharingViewModel.setStateReceiver(ReceiverDeviceState
                                .REQUEST_DECLINED_BY_RECEIVER);
                    } else if (activity.getReceiverDeviceState() == ReceiverDeviceState.ACCEPTED_NOT_STARTED_YET) {
                        DownloadServerAsyncTask.accept();
                    }
                    // cancel() stops further ticks, so the decision runs once per countdown.
                    cancel();
                } else {
                    try {
                        if (activity.getReceiverDeviceState() == ReceiverDeviceState.GETTING_REQUEST_FROM_SENDER) {
                            binding.tvRequestTimer.setText(String.valueOf(seconds));
                            binding.tvRequestTimer.startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.ticker_pulse));
                        }
                    } catch (Exception e) {
                        // the view may already be detached
                    }
                    // Decrements even when the number is not shown, for example after Accept, so
                    // the countdown still reaches 0 and confirms acceptance.
                    seconds--;
                }
            }

            public void onFinish() {
            }
        }.start();
    }


    private void initViewListeners() {
        // Buttons only write a state into the view model; the state observer then redraws the
        // screen.
        binding.btnRefreshReceiving.setOnClickListener(v -> wiFiSharingViewModel.setStateReceiver(ReceiverDeviceState.REFRESHING));

        binding.btnCancelReceiving.setOnClickListener(v -> wiFiSharingViewModel.setStateReceiver(ReceiverDeviceState.DOWNLOADING_CANCELED_BY_RECEIVER));

        binding.btnOpenReceiver.setOnClickListener(v -> {
            // Popping nav_receiver inclusively removes this screen from the back stack before
            // opening downloads, so Back from downloads does not return here.
            navController.popBackStack(R.id.nav_receiver, true);
            navController.navigate(R.id.nav_downloads);
        });

        binding.btnDecline.setOnClickListener(v -> wiFiSharingViewModel.setStateReceiver(ReceiverDeviceState.REQUEST_DECLINED_BY_RECEIVER));

        // In this class, DownloadServerAsyncTask.accept() is called only by the countdown, when it
        // reaches 0 in the accepted state.
        binding.btnAccept.setOnClickListener(v -> wiFiSharingViewModel.setStateReceiver(ReceiverDeviceState.ACCEPTED_NOT_STARTED_YET));
    }


    private void initTvEnoughSpaceForDownloading(long downloadingFilesSize) {
        // With 500 requested and 400 available, the warning shows; with equal values, it does not.
        if (downloadingFilesSize > StorageSizeManager.getAvailableStorageSizeLong()) {
            binding.tvEnoughSpace.setVisibility(View.VISIBLE);
            binding.tvEnoughSpace.setText(R.string.not_enough_space);
            // The warning icon goes on the right side of the text, and the other sides stay empty.
            binding.tvEnoughSpace.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_warning),
                    null
            );
        } else {
            // INVISIBLE keeps the text's space, so the request layout keeps the same height
            // whether or not the warning shows.
            binding.tvEnoughSpace.setVisibility(View.INVISIBLE);
        }
    }


}
