/*
 * Holds the sharing screen's radio, progress, transfer-state and Wi-Fi Direct values as LiveData
 * kept in a ViewModel, so they outlive a configuration change of the screen that observes them.
 * Each setter pushes one value and the matching getter hands out the read-only LiveData for
 * observers. Every setter except the two Async ones uses setValue and so must run on the main
 * thread; the Async variants use postValue for callers on other threads.
 */
package com.fenmeza.shareit.ui.main;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.fenmeza.shareit.models.Progress;
import com.fenmeza.shareit.ui.main.receiver.ReceiverDeviceState;
import com.fenmeza.shareit.ui.main.sender.SenderDeviceState;

public class WiFiSharingViewModel extends ViewModel {

    /**
     * Every field starts with no value, so an observer gets nothing until the first matching
     * setter runs.
     */
    private MutableLiveData<Boolean> bluetoothState = new MutableLiveData<>();

    private MutableLiveData<Boolean> bluetoothConnection = new MutableLiveData<>();

    private MutableLiveData<Boolean> bluetoothScanModeDiscoverable = new MutableLiveData<>();

    private MutableLiveData<Boolean> wifiState = new MutableLiveData<>();

    private MutableLiveData<Boolean> gpsState = new MutableLiveData<>();

    private MutableLiveData<Progress> progressReceiving = new MutableLiveData<>();

    private MutableLiveData<Progress> progressSending = new MutableLiveData<>();

    private MutableLiveData<ReceiverDeviceState> stateReceiver = new MutableLiveData<>();

    private MutableLiveData<SenderDeviceState> stateSender = new MutableLiveData<>();

    private MutableLiveData<WifiP2pInfo> connectionInfo = new MutableLiveData<>();

    private MutableLiveData<WifiP2pDeviceList> peerWiFiDevices = new MutableLiveData<>();

    /**
     * setValue notifies active observers before returning, so this must be called on the main
     * thread.
     */
    public void setBluetoothEnabled(boolean bluetoothEnabled) {
        this.bluetoothState.setValue(bluetoothEnabled);
    }

    /**
     * Exposed as LiveData so callers can observe but not change the value; it stays null until
     * setBluetoothEnabled is first called.
     */
    public LiveData<Boolean> isBluetoothEnabled() {
        return this.bluetoothState;
    }

    public void setBluetoothDeviceConnected(boolean bluetoothConnected) {
        this.bluetoothConnection.setValue(bluetoothConnected);
    }

    public LiveData<Boolean> isBluetoothDeviceConnected() {
        return this.bluetoothConnection;
    }

    public void setBluetoothScanModeDiscoverable(boolean state) {
        this.bluetoothScanModeDiscoverable.setValue(state);
    }

    public void setWifiEnabled(boolean wifiEnabled) {
        this.wifiState.setValue(wifiEnabled);
    }

    public LiveData<Boolean> isWifiEnabled() {
        return wifiState;
    }

    public void setGPSEnabled(boolean gpsEnabled) {
        this.gpsState.setValue(gpsEnabled);
    }

    public LiveData<Boolean> isGPSEnabled() {
        return this.gpsState;
    }

    /**
     * Each call replaces the previous Progress; observers only see the latest one.
     */
    public void setProgressReceiving(Progress progress) {
        this.progressReceiving.setValue(progress);
    }

    public LiveData<Progress> getProgressReceiving() {
        return this.progressReceiving;
    }

    public void setProgressSending(Progress progress) {
        this.progressSending.setValue(progress);
    }

    public LiveData<Progress> getProgressSending() {
        return this.progressSending;
    }

    public void setStateReceiver(ReceiverDeviceState state) {
        this.stateReceiver.setValue(state);
    }

    /**
     * Callable from a background thread; the value reaches observers later on the main thread, and
     * if several are posted before then only the last is delivered.
     */
    public void setStateReceiverAsync(ReceiverDeviceState state) {
        this.stateReceiver.postValue(state);
    }

    public LiveData<ReceiverDeviceState> getStateReceiver() {
        return this.stateReceiver;
    }

    /**
     * Main-thread counterpart of setStateSenderAsync, delivering the state to observers
     * immediately.
     */
    public void setStateSender(SenderDeviceState state) {
        this.stateSender.setValue(state);
    }

    /**
     * Same rules as setStateReceiverAsync: posted to the main thread, and a later post before
     * delivery overwrites an earlier one.
     */
    public void setStateSenderAsync(SenderDeviceState state) {
        this.stateSender.postValue(state);
    }

    public LiveData<SenderDeviceState> getStateSender() {
        return this.stateSender;
    }

    /**
     * Main thread only, like the other setValue setters; observers get the new info at once.
     */
    public void setConnectionInfo(WifiP2pInfo info) {
        this.connectionInfo.setValue(info);
    }

    public LiveData<WifiP2pInfo> getConnectionInfo() {
        return this.connectionInfo;
    }

    /**
     * The whole peer list is swapped in each time, so observers redraw from the full list rather
     * than from changes.
     */
    public void setPeerWiFiDevices(WifiP2pDeviceList list) {
        this.peerWiFiDevices.setValue(list);
    }

    public LiveData<WifiP2pDeviceList> getPeerWiFiDevices() {
        return this.peerWiFiDevices;
    }
}
