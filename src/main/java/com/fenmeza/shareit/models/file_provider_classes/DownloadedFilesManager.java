/*
 * Collects received files: each file under external storage whose name contains "-shrd", plus
 * every file in the wifi download folder. It then sorts them newest first, records the order of
 * their categories and puts each file into its category list.
 */
package com.fenmeza.shareit.models.file_provider_classes;

import android.os.Environment;

import java.io.File;
import java.util.List;

public class DownloadedFilesManager extends FileManager {

    public DownloadedFilesManager() {
        initialize();
    }

    public void initialize(){
        initLists();
        getFilteredDownloadedFiles(getAllFiles(Environment.getExternalStorageDirectory()));
        List<File> wifiFiles = getAllFiles(new File(dirPathToSaveWifiDownloaded));
        for (File file : wifiFiles) {
            allFiles.add(file);
            allFilesPaths.add(file.getPath());
        }
        sortAndGetPriorities(false);
        sortByCategory();
    }


}
