/*
 * Holds screen-wide selection, copy, deletion and download state as LiveData that observers share;
 * the delete dialog, for one, publishes removed paths here. Every setter uses setValue, so it must
 * be called on the main thread, and each value stays null until it is first set.
 */
package com.fenmeza.shareit.ui.main;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

public class GlobalViewModel extends ViewModel {

    private MutableLiveData<Integer> selectionSize = new MutableLiveData<>();
    private MutableLiveData<Boolean> longClickMode = new MutableLiveData<>();
    private MutableLiveData<Boolean> inCopyMode = new MutableLiveData<>();
    private MutableLiveData<List<String>> copied = new MutableLiveData<>();
    private MutableLiveData<Boolean> cleared = new MutableLiveData<>();
    private MutableLiveData<Boolean> selLongClickMode = new MutableLiveData<>();
    private MutableLiveData<List<String>> removedPaths = new MutableLiveData<>();
    private MutableLiveData<Boolean> isDownloadFinished = new MutableLiveData<>();

    public void setSelectionSize(int size) {
        selectionSize.setValue(size);
    }

    public LiveData<Integer> getSelectionSize() {
        return selectionSize;
    }

    public void setLongClickMode(boolean value) {
        longClickMode.setValue(value);
    }

    public LiveData<Boolean> getLongClickMode() {
        return longClickMode;
    }

    public void setCopyMode(boolean value) {
        inCopyMode.setValue(value);
    }

    public LiveData<Boolean> getCopyMode() {
        return inCopyMode;
    }

    public void setCopiedList(List<String> list) {
        copied.setValue(list);
    }

    public LiveData<List<String>> getCopiedList() {
        return copied;
    }

    /**
     * Only ever sets true. Each call still notifies active observers, so it acts as a signal
     * rather than a state.
     */
    public void clearSelectionToSend() {
        cleared.setValue(true);
    }

    public LiveData<Boolean> isSelectionToSendCleared() {
        return cleared;
    }

    public void setSelLongClickMode(boolean value) {
        selLongClickMode.setValue(value);
    }

    public LiveData<Boolean> getSelLongClickMode() {
        return selLongClickMode;
    }

    /**
     * Holds the very list object passed in; AlertDialogRemove passes the same list it gave to the
     * delete task.
     */
    public void setRemovedPaths(List<String> value) {
        removedPaths.setValue(value);
    }

    public LiveData<List<String>> getRemovedPaths() {
        return removedPaths;
    }

    /**
     * Like clearSelectionToSend, this only ever sets true and works as a repeated signal.
     */
    public void downloadFinished() {
        isDownloadFinished.setValue(true);
    }

    public LiveData<Boolean> isDownloadFinished() {
        return isDownloadFinished;
    }
}
