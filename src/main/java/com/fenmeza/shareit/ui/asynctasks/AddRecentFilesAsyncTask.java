/*
 * Records each given path as a recent file on a background thread, stamping every entry with the
 * time it is handled; an empty list adds nothing.
 */
package com.fenmeza.shareit.ui.asynctasks;

import android.os.AsyncTask;

import com.fenmeza.shareit.data.Repository;
import com.fenmeza.shareit.data.db.RecentModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AddRecentFilesAsyncTask extends AsyncTask<List<String>, Void, Void> {
    private Repository repository;

    public AddRecentFilesAsyncTask(Repository repository) {
        this.repository = repository;
    }

    @Override
    @SafeVarargs
    protected final Void doInBackground(List<String>... lists) {
        if (lists != null) {
            // Only the first list passed to execute is read, and it is copied, so changes the
            // caller makes to its own list do not affect this loop.
            List<String> filePaths = new ArrayList<>(lists[0]);

            if (!filePaths.isEmpty()) {
                for (String path : filePaths) {


                    // The time is read per path, so entries in one batch can get slightly
                    // different timestamps.
                    long currentDateInMilliseconds = Calendar.getInstance().getTimeInMillis();

                    RecentModel recentModel = new RecentModel(path, currentDateInMilliseconds);
                    repository.addRecentFile(recentModel);
                }
            }
        }

        return null;
    }
}
