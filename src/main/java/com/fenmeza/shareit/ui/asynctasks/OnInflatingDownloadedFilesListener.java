/*
 * Callback pair that marks when loading downloaded files starts and delivers category headers with
 * the files grouped under each.
 */
package com.fenmeza.shareit.ui.asynctasks;

import com.fenmeza.shareit.models.Categories;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public interface OnInflatingDownloadedFilesListener {
    void onStart();

    void onFinish(List<Categories> headers, HashMap<Categories, List<File>> filesByCategory);
}
