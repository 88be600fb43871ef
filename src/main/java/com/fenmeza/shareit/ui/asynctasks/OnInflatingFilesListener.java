/*
 * Callback pair that marks when file loading starts and delivers the resulting file list.
 */
package com.fenmeza.shareit.ui.asynctasks;

import java.io.File;
import java.util.List;

public interface OnInflatingFilesListener {
    void onStart();

    void onFinish(List<File> files);
}
