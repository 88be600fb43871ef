/*
 * Enumerates three roles for a device: sender, receiver, or none.
 */
package com.fenmeza.shareit.models;

public enum DeviceState {
    SENDER,
    RECEIVER,
    NONE
}
