/*
 * Deletes the given files through the repository off the main thread, showing the activity's
 * progress bar before the work and hiding it after. Both main-thread steps touch the activity only
 * when it is not finishing. On completion a toast is shown and long-click mode is turned off in
 * the global view model.
 */
package com.fenmeza.shareit.ui.asynctasks;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.fenmeza.shareit.data.Repository;
import com.fenmeza.shareit.ui.main.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteAsyncTask extends AsyncTask<List<String>, Void, Void> {
    private MainActivity mainActivity;
    private Repository repository;

    public DeleteAsyncTask(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        // The repository is taken once here, so if the activity returns null, doInBackground skips
        // every path and the task still reports success afterwards.
        this.repository = mainActivity.getRepository();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mainActivity != null && !mainActivity.isFinishing()) {
            mainActivity.getProgressBar().setVisibility(View.VISIBLE);
        }
    }

    @Override
    @SafeVarargs
    protected final Void doInBackground(List<String>... lists) {
        if (lists != null) {
            List<String> filesPath = new ArrayList<>(lists[0]);

            for (String path : filesPath) {
                File file = new File(path);
                if (repository != null)
                    repository.deleteRecursive(file);
            }

        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (mainActivity != null && !mainActivity.isFinishing()) {
            mainActivity.getProgressBar().setVisibility(View.GONE);
            // This toast is shown whenever the activity is still alive; doInBackground gives no
            // result for it to check.
            Toast.makeText(mainActivity, "Successfully Removed", Toast.LENGTH_SHORT).show();
            mainActivity.getGlobalViewModel().setLongClickMode(false);
        }
    }
}
