/*
 * Holds one LiveData flag that all instances share because the field is static; setValue requires
 * the main thread. FilesFragment observes it to go up a folder.
 */
package com.fenmeza.shareit.ui.main.files;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class FilesViewModel extends ViewModel {

    private static MutableLiveData<Boolean> isInDirectory = new MutableLiveData<>();

    public static void setInDirectoryMode(boolean isInDirectoryMode){
        isInDirectory.setValue(isInDirectoryMode);
    }

    LiveData<Boolean> getInDirectoryMode(){
        return isInDirectory;
    }
}
