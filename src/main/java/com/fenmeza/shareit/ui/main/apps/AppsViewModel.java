/*
 * Holds the LiveData shared by both app pages through the parent fragment's scope: the installed
 * and system app lists, the end-of-refresh signal, the current search text and the checked paths.
 * Every setter uses setValue, so each one must be called on the main thread, and observers get the
 * new value at once.
 */
package com.fenmeza.shareit.ui.main.apps;

import android.content.pm.ApplicationInfo;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

public class AppsViewModel extends ViewModel {

    private MutableLiveData<List<ApplicationInfo>> installedApps = new MutableLiveData<>();
    private MutableLiveData<List<ApplicationInfo>> systemApps = new MutableLiveData<>();
    private MutableLiveData<Boolean> swipeRefreshing = new MutableLiveData<>();
    private MutableLiveData<String> searching = new MutableLiveData<>();
    private MutableLiveData<List<String>> checked = new MutableLiveData<>();

    void setInstalledApps(List<ApplicationInfo> list) {
        installedApps.setValue(list);
    }

    LiveData<List<ApplicationInfo>> getInstalledApps() {
        return installedApps;
    }

    void setSystemApps(List<ApplicationInfo> list) {
        systemApps.setValue(list);
    }

    LiveData<List<ApplicationInfo>> getSystemApps() {
        return systemApps;
    }

    /**
     * Always posts false, which means a reload has finished; the page observers react only to
     * false.
     */
    void setSwipeRefreshing() {
        swipeRefreshing.setValue(false);
    }

    LiveData<Boolean> getSwipeRefreshing() {
        return swipeRefreshing;
    }

    public void setSearchText(String str) {
        searching.setValue(str);
    }

    public LiveData<String> getSearchedText() {
        return searching;
    }

    public void setCheckedPaths(List<String> checkedPaths) {
        checked.setValue(checkedPaths);
    }

    public LiveData<List<String>> getCheckedPaths() {
        return checked;
    }
}
