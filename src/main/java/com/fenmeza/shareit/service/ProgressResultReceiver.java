/*
 * Turns FileTransferService progress messages into sender UI state in WiFiSharingViewModel,
 * reading the service's static flags directly. The first message starts a 7.2-second delay mode
 * during which real progress is withheld. A failure inside that window is shown as a declined
 * request; after it, as a cancel by the receiver or as a finish. When the delay ends, it shows 1%
 * and sets UPLOADING, or UPLOAD_FINISHED after 400 ms if the send has already completed. After
 * that, each message passes its progress straight through.
 */
package com.fenmeza.shareit.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.fenmeza.shareit.models.Progress;
import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.main.WiFiSharingViewModel;
import com.fenmeza.shareit.ui.main.sender.SenderDeviceState;

import java.util.Date;

public class ProgressResultReceiver extends ResultReceiver implements AppUtils {

    private WiFiSharingViewModel wiFiSharingViewModel;
    public boolean inDelayMode;
    /**
     * Static, so every new receiver resets it to 0 for all readers.
     */
    public static int realPercentage;
    private Date serviceStartTime;
    private boolean started;
    public boolean finished;

    public ProgressResultReceiver(Handler handler, WiFiSharingViewModel wiFiSharingViewModel) {
        super(handler);
        this.wiFiSharingViewModel = wiFiSharingViewModel;
        this.inDelayMode = true;
        realPercentage = 0;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Keeps the launchTime of the run this receiver serves so that the delayed task can tell
        // whether a newer run has replaced it.
        if (serviceStartTime == null && FileTransferService.launchTime != null) {
            serviceStartTime = FileTransferService.launchTime;
        }

        if (resultCode == FileTransferService.UPLOADING) {

            Progress progress = resultData.getParcelable(Progress.KEY_FOR_BUNDLE);
            if (progress != null) {
                realPercentage = progress.getPercentage();

                if (FileTransferService.cancelledOtherReason) {
                    // A failure during the delay means the connection dropped before the transfer
                    // was shown as accepted, so it is reported as a decline, unless decline() was
                    // called on this side.
                    if (inDelayMode) {
                        if (!FileTransferService.isDeclined()) {
                            wiFiSharingViewModel.setStateSender(SenderDeviceState.REQUEST_DECLINED_BY_RECEIVER);
                        }
                    } else {
                        if (!FileTransferService.isCancelled()) {
                            // An I/O failure that comes after progress reached 100 still counts as
                            // a completed upload.
                            if (!FileTransferService.finish) {
                                wiFiSharingViewModel.setStateSender(SenderDeviceState.CANCELED_UPLOADING_BY_RECEIVER);
                            } else {
                                wiFiSharingViewModel.setStateSender(SenderDeviceState.UPLOAD_FINISHED);
                            }
                        }
                    }
                }

                if (!started) {
                    started = true;
                    // The new Handler binds to the looper of the thread running onReceiveResult,
                    // which is the thread of the handler passed to the constructor.
                    new Handler().postDelayed(() -> {
                        if (FileTransferService.launchTime == null) return;
                        // Compares references: once a newer run stamps a new Date, this stale task
                        // does nothing.
                        if (serviceStartTime == FileTransferService.launchTime) {
                            if (FileTransferService.cancelledOtherReason) return;

                            // Argument order matches the service's Progress call, so this shows 1%
                            // and file 1 with the real totals.
                            Progress fake_progress = new Progress(1, 1,
                                    progress.getTotalFileCount(), progress.getLoadedSize(), progress.getTotalFilesSize());

                            wiFiSharingViewModel.setProgressSending(fake_progress);
                            if (FileTransferService.finish) {
                                new Handler().postDelayed(() -> {
                                    wiFiSharingViewModel.setStateSender(SenderDeviceState.UPLOAD_FINISHED);
                                    finished = true;
                                    inDelayMode = false;
                                }, 400);
                            } else {
                                wiFiSharingViewModel.setStateSender(SenderDeviceState.UPLOADING);
                                inDelayMode = false;
                            }
                        }
                    }, 7200);
                }

                // The finished guard stops late messages from overwriting the UPLOAD_FINISHED
                // state set by the delayed task.
                if (!inDelayMode && !finished && !FileTransferService.cancelledOtherReason) {
                    wiFiSharingViewModel.setProgressSending(progress);
                    if (FileTransferService.finish) {
                        wiFiSharingViewModel.setStateSender(SenderDeviceState.UPLOAD_FINISHED);
                    }
                }
            }
        }
        super.onReceiveResult(resultCode, resultData);
    }
}
