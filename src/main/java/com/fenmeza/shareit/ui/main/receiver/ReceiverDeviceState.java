/*
 * Lists the receiver screen's states; ReceiverFragment draws its views from them and reads them to
 * decide how a pending request ends.
 */
package com.fenmeza.shareit.ui.main.receiver;

public enum ReceiverDeviceState {
    WAITING_FOR_SENDER,
    REFRESHING,
    FOUND_SENDER_DEVICE,
    CONNECTION,
    GETTING_REQUEST_FROM_SENDER,
    REQUEST_DECLINED_BY_RECEIVER,
    REQUEST_DECLINED_BY_SENDER,
    DOWNLOADING_CANCELED_BY_RECEIVER,
    DOWNLOADING_CANCELED_BY_SENDER,
    ACCEPTED_NOT_STARTED_YET,
    DOWNLOADING,
    DOWNLOAD_FINISHED,
    NONE
}
