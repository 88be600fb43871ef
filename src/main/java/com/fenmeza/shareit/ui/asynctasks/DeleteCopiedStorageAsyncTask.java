/*
 * Removes AppUtils.rootDirectorySend and its contents on a background thread through the
 * repository.
 */
package com.fenmeza.shareit.ui.asynctasks;

import android.os.AsyncTask;

import com.fenmeza.shareit.data.Repository;
import com.fenmeza.shareit.ui.AppUtils;

public class DeleteCopiedStorageAsyncTask extends AsyncTask<Void, Void, Void> {
    private Repository repository;

    public DeleteCopiedStorageAsyncTask(Repository repository) {
        this.repository = repository;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Any exception, including one from a null repository, is swallowed, so a failed
            // clean-up ends silently.
            repository.deleteRecursive(AppUtils.rootDirectorySend);
        } catch (Exception e) {

        }
        return null;
    }

}
