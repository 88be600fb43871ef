/*
 * Builds the file lists from the repository's recent-file records, with one File per distinct
 * path. The files keep the record order (isSorted true) and are then put into their category
 * lists.
 */
package com.fenmeza.shareit.models.file_provider_classes;

import com.fenmeza.shareit.data.Repository;

public class SentFilesManager extends FileManager {


    private Repository repository;

    public SentFilesManager(Repository repository) {
        this.repository = repository;
        initialize();
    }

    public void initialize(){
        initLists();
        getAllFilesFromModels(repository.getAllRecentFiles());
        sortAndGetPriorities(true);
        sortByCategory();
    }

}
