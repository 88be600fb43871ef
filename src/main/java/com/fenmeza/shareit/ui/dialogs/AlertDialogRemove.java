/*
 * Asks the user to confirm deleting a list of paths, showing one path per line. On Yes it starts a
 * background delete task and publishes the same list through the activity's shared view model, so
 * observers can drop those entries.
 */
package com.fenmeza.shareit.ui.dialogs;

import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.fenmeza.shareit.ui.asynctasks.DeleteAsyncTask;
import com.fenmeza.shareit.ui.main.MainActivity;

import java.util.List;

public class AlertDialogRemove {

    private MainActivity activity;
    private List<String> pathsToDelete;

    public AlertDialogRemove(MainActivity activity, List<String> pathsToDelete) {
        this.activity = activity;
        this.pathsToDelete = pathsToDelete;
    }

    public void show() {
        // With no paths to delete, no dialog is shown at all.
        if (pathsToDelete == null || pathsToDelete.isEmpty()) {
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setPositiveButton("Yes", (dialog, which) -> {
            new DeleteAsyncTask(activity)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pathsToDelete);
            // The removed paths are published right after the task starts, without waiting for it
            // to finish.
            activity.getGlobalViewModel().setRemovedPaths(pathsToDelete);
        });
        alertDialog.setNegativeButton("No", (dialog, which) -> dialog.cancel());
        AlertDialog dialog = alertDialog.create();
        dialog.setTitle("Delete following files?");
        StringBuilder message = new StringBuilder();
        for (String path : pathsToDelete) {
            message.append(path).append("\n");
        }
        dialog.setMessage(message);
        dialog.show();
    }
}
