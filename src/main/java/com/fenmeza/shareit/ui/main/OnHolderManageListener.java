/*
 * Callbacks a list row fires with its item's path on tap, long press or swipe.
 */
package com.fenmeza.shareit.ui.main;

import android.view.View;

public interface OnHolderManageListener {
    void onClick(String path, View view);
    boolean onLongClick(String path);

    void onSwipeRemove(String path);

}
