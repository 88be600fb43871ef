/*
 * Shows files and folders in a RecyclerView, one row per File. Folders get a folder icon and their
 * child count; files get a Glide thumbnail and a size label; both end with the last-modified date.
 * The owner swaps the file list with setFiles and the two path lists with setSelectedPaths, and
 * each call asks the list to rebind its rows. A row's send mark and checkbox follow whatever those
 * lists hold when it is bound. Clicks and long clicks pass the file's path to the listener given
 * at construction.
 */
package com.fenmeza.shareit.ui.main.files;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenmeza.shareit.R;
import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.main.OnHolderManageListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AdapterFiles extends RecyclerView.Adapter<AdapterFiles.FilesHolder> {

    /**
     * A file row shows the selected icon when its path is here; folder rows never show it, and
     * null means nothing is marked.
     */
    private List<String> selFilesPathsSend;
    /**
     * While this list is non-empty, every row shows a checkbox, checked when its path is in the
     * list; when it is null or empty, all checkboxes are hidden.
     */
    private List<String> checkFilesPathsModify;

    /**
     * Both lists are kept by reference, so later changes by the caller show only on the next
     * rebind.
     */
    void setSelectedPaths(List<String> selFilesPaths, List<String> checkFilesPaths){
        this.selFilesPathsSend = selFilesPaths;
        this.checkFilesPathsModify = checkFilesPaths;
        notifyDataSetChanged();
    }

    void setFiles(List<File> files){
        this.files = files;
        notifyDataSetChanged();
    }

    private OnHolderManageListener holderClickListeners;
    private SimpleDateFormat formatter;
    private Context context;
    private List<File> files;

    AdapterFiles(Context context, List<File> files, OnHolderManageListener holderClickListeners) {
        this.context = context;
        this.files = files;
        this.holderClickListeners = holderClickListeners;
        // Day/month/year with 24-hour time, using the default locale.
        formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    }

    @NonNull
    @Override
    public FilesHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_files, parent, false);
        return new FilesHolder(view);
    }

    @Override
    public void onBindViewHolder(FilesHolder holder, int position) {
        // A null list gives a count of 0, so this guard only matters if a bind still arrives.
        if (files != null){
            holder.bind(files.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return files == null ? 0 : files.size();
    }

    class FilesHolder extends RecyclerView.ViewHolder implements AppUtils {

        private AppCompatImageView image_file;
        private AppCompatImageView icon_next;
        private AppCompatImageView icon_selected;
        private AppCompatImageView icon_checked;
        private AppCompatTextView fileName;
        private AppCompatTextView fileInfo;

        FilesHolder(@NonNull View itemView) {
            super(itemView);
            image_file = itemView.findViewById(R.id.ic_folder_files);
            icon_next = itemView.findViewById(R.id.ic_next);
            icon_selected = itemView.findViewById(R.id.ic_selected_files);
            icon_checked = itemView.findViewById(R.id.ic_checked_unchecked_files);
            fileName = itemView.findViewById(R.id.folder_name_files);
            fileInfo = itemView.findViewById(R.id.items_info_files);
        }

        void bind(File file){
            if (file.isDirectory()){
                // A thumbnail load left from this holder's previous file must not cover the icon.
                Glide.with(context).clear(image_file);
                image_file.setImageDrawable(context.getDrawable(R.drawable.ic_folder));

                // listFiles returns null when the folder can't be read, and the count then stays
                // 0.
                File[] files = file.listFiles();
                int items = 0;

                if (files != null) {
                    items = files.length;
                }

                Date date = new Date(file.lastModified());
                String formattedDate = formatter.format(date);
                // Builds "<count> <items string> | <date>".
                String itemsInfoText = items + " " + context.getString(R.string.items) + " | " + formattedDate;
                fileInfo.setText(itemsInfoText);
                icon_next.setVisibility(View.VISIBLE);
                // Holders are reused, so a send mark left from a previous file row has to be
                // hidden here.
                icon_selected.setVisibility(View.GONE);
            } else {
                try {
                    // A file with no thumbnail, whose load fails later, shows the generic file icon.
                    Glide.with(context).load(Uri.fromFile(file)).error(R.drawable.ic_files).into(image_file);
                } catch (Exception e){
                    // If starting the load throws, the generic file icon is set as the view's
                    // background.
                    image_file.setBackgroundDrawable(context.getDrawable(R.drawable.ic_files));
                }

                String sizeLabel = getFolderSizeLabel(file);
                Date date = new Date(file.lastModified());
                String formattedDate = formatter.format(date);
                String tempTextSize = sizeLabel + " | " + formattedDate;
                fileInfo.setText(tempTextSize);
                icon_next.setVisibility(View.GONE);

                // Every branch sets the visibility, so a reused holder never keeps its old mark.
                if (selFilesPathsSend != null){
                    if (selFilesPathsSend.contains(file.getPath())){
                        icon_selected.setVisibility(View.VISIBLE);
                    }else {
                        icon_selected.setVisibility(View.GONE);
                    }
                } else {
                    icon_selected.setVisibility(View.GONE);
                }
            }

            // Runs for folders and files alike.
            if (checkFilesPathsModify != null && !checkFilesPathsModify.isEmpty()){
                icon_checked.setVisibility(View.VISIBLE);
                if (checkFilesPathsModify.contains(file.getPath())){
                    icon_checked.setBackgroundDrawable(context.getDrawable(R.drawable.ic_checked));
                } else {
                    icon_checked.setBackgroundDrawable(context.getDrawable(R.drawable.ic_unchecked));
                }
            } else {
                icon_checked.setVisibility(View.GONE);
            }

            fileName.setText(file.getName());
            // The listener gets the path together with the row view; a long click is consumed only
            // when the listener returns true.
            itemView.setOnClickListener(view -> holderClickListeners.onClick(file.getPath(), itemView));
            itemView.setOnLongClickListener(view -> holderClickListeners.onLongClick(file.getPath()));
        }
    }
}
