/*
 * Names each stage of the sending screen, from searching for receivers through request, upload,
 * cancellation and finish; SenderFragment draws its views per state.
 */
package com.fenmeza.shareit.ui.main.sender;

public enum SenderDeviceState {
    SEARCHING_FOR_RECEIVER,
    REFRESHING,
    RECEIVER_IS_BUSY,
    FAILED_FINDING_RECEIVER,
    FOUND_RECEIVER_DEVICES,
    WAITING_FOR_RECEIVER_ACCEPT,
    REQUEST_DECLINED_BY_SENDER,
    REQUEST_DECLINED_BY_RECEIVER,
    CANCELED_UPLOADING_BY_SENDER,
    CANCELED_UPLOADING_BY_RECEIVER,
    UPLOADING,
    UPLOAD_FINISHED,
    NONE

}
