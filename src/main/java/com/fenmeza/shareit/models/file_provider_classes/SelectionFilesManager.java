/*
 * Builds the file lists from selected paths, keeping only paths that exist on disk. It leaves them
 * in the given order (isSorted true), then records their categories and puts each file into its
 * category list.
 */
package com.fenmeza.shareit.models.file_provider_classes;

import java.io.File;
import java.util.List;

public class SelectionFilesManager extends FileManager {

    private List<String> selection;

    public SelectionFilesManager(List<String> selection) {
        this.selection = selection;
        initialize();
    }

    public void initialize(){
        initLists();
        for (String path:selection){
            File file = new File(path);
            if (file.exists()){
                allFiles.add(file);
                allFilesPaths.add(path);
            }
        }
        sortAndGetPriorities(true);
        sortByCategory();
    }
}
