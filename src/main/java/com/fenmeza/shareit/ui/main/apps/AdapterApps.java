/*
 * Binds installed-app entries to list rows, showing each app's icon and label and marking its
 * selection state. Each row is keyed by the app's APK path (publicSourceDir), which it hands to
 * the OnHolderManageListener on tap or long press and checks against two caller-supplied path
 * lists. The owner swaps in new data through setAppList and setSelectedPathsToSend, and both
 * redraw every row, so row icons follow the last lists given.
 */
package com.fenmeza.shareit.ui.main.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmeza.shareit.R;
import com.fenmeza.shareit.ui.main.OnHolderManageListener;

import java.io.File;
import java.util.List;

public class AdapterApps extends RecyclerView.Adapter<AdapterApps.AppsHolder> {

    /**
     * May be null; getItemCount then reports zero and onBindViewHolder binds nothing.
     */
    private List<ApplicationInfo> appList;

    private Context context;

    private OnHolderManageListener holderClickListeners;
    private PackageManager pm;
    /**
     * When true and the modify list is empty or null, every row shows an empty checkbox.
     */
    private boolean longClickMode;

    /**
     * Paths already queued to send; a row whose path is in it shows the selected marker. The list
     * is held by reference, so later changes to it appear only after the next rebind.
     */
    private List<String> selectedPathsList;
    /**
     * Paths checked in selection mode; while non-empty every row shows a checkbox, ticked for its
     * members.
     */
    private List<String> selectedFilesPathsModify;

    /**
     * Replaces both path lists and the mode, then rebinds all rows; either list may be null.
     */
    void setSelectedPathsToSend(List<String> selectedPathsToSend, List<String> selectedFilesPathsModify,
                                boolean longClickMode) {
        this.selectedPathsList = selectedPathsToSend;
        this.selectedFilesPathsModify = selectedFilesPathsModify;
        this.longClickMode = longClickMode;
        notifyDataSetChanged();
    }

    /**
     * A null list empties the view; the full rebind redraws icons and labels for the new list.
     */
    void setAppList(List<ApplicationInfo> appList) {
        this.appList = appList;
        notifyDataSetChanged();
    }

    /**
     * Fetches the PackageManager once here so bind can reuse it for every row's icon and label.
     */
    AdapterApps(Context context, List<ApplicationInfo> appList, OnHolderManageListener holderClickListeners) {
        this.context = context;
        this.appList = appList;
        this.holderClickListeners = holderClickListeners;
        this.pm = context.getPackageManager();
    }

    @Override
    public AppsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_apps, parent, false);
        return new AppsHolder(v);
    }

    @Override
    public void onBindViewHolder(AppsHolder holder, int position) {
        if (appList != null) {
            holder.bind(appList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return appList == null ? 0 : appList.size();
    }

    class AppsHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView image_logo;
        private AppCompatTextView appName;
        private AppCompatImageView icSelected;
        private AppCompatImageView icon_checked;

        AppsHolder(View itemView) {
            super(itemView);
            image_logo = itemView.findViewById(R.id.ic_folder_apps);
            appName = itemView.findViewById(R.id.tv_name_apps);
            icSelected = itemView.findViewById(R.id.ic_selected_to_send_apps);
            icon_checked = itemView.findViewById(R.id.ic_checked_unchecked_app);
        }

        void bind(ApplicationInfo currentApp) {
            // The APK path is the row's identity in both callbacks and in every selection check
            // below.
            final String appPath = currentApp.publicSourceDir;
            String name;
            Drawable drawable;
            // Loading the icon or the label can throw for an app; either failure sends the row
            // down the catch path.
            try {
                drawable = currentApp.loadIcon(pm);
                name = pm.getApplicationLabel(currentApp).toString();
            } catch (Exception e) {
                // Fall back to a generic icon and the APK file name
                drawable = context.getDrawable(R.drawable.ic_apps);
                name = new File(appPath).getName();

            }
            image_logo.setImageDrawable(drawable);
            appName.setText(name);

            // Listeners are set again on each bind because a recycled row now stands for a
            // different app path.
            itemView.setOnClickListener(v -> {
                holderClickListeners.onClick(appPath, itemView);
            });

            itemView.setOnLongClickListener(v -> holderClickListeners.onLongClick(appPath));

            // Membership is a linear scan of the list, run once per bound row.
            if (selectedPathsList != null && selectedPathsList.contains(appPath))
                icSelected.setVisibility(View.VISIBLE);
            else icSelected.setVisibility(View.GONE);

            // Checkbox rules, in order: a non-empty modify list shows a box on every row, ticked
            // if this path is in it; otherwise long-click mode shows an empty box; otherwise no
            // box. E.g. modify list [a.apk]: row a.apk is ticked and row b.apk shows an empty box,
            // whatever longClickMode is.
            if (selectedFilesPathsModify != null && !selectedFilesPathsModify.isEmpty()) {
                icon_checked.setVisibility(View.VISIBLE);
                if (selectedFilesPathsModify.contains(appPath)) {
                    icon_checked.setBackgroundDrawable(context.getDrawable(R.drawable.ic_checked));
                } else {
                    icon_checked.setBackgroundDrawable(context.getDrawable(R.drawable.ic_unchecked));
                }
            } else if (longClickMode) {
                icon_checked.setVisibility(View.VISIBLE);
                icon_checked.setBackgroundDrawable(context.getDrawable(R.drawable.ic_unchecked));
            } else icon_checked.setVisibility(View.GONE);
        }
    }
}
