/*
 * Lists the files of one category inside an expandable category row, drawing each file's preview,
 * size, name and selection markers. Each row's look depends on the file type from
 * AppUtils.getFileType: Glide thumbnails for photos and videos, the embedded title for audio, and
 * the archive's label and icon for apps. Taps and long presses resolve the path at the row's
 * current position and forward it to the OnHolderManageListener supplied by the outer adapter. The
 * check and send markers come from the per-category path lists and the selection-mode flag given
 * at construction, so changing them takes a new adapter.
 */
package com.fenmeza.shareit.ui.main;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenmeza.shareit.R;
import com.fenmeza.shareit.models.Categories;
import com.fenmeza.shareit.ui.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AdapterInsideCategory extends RecyclerView.Adapter<AdapterInsideCategory.HolderInner> {

    private Context context;
    private List<File> recentList;
    /**
     * Paths checked in selection mode for this category; null or empty means none is checked.
     */
    private List<String> checkedList;
    /**
     * When true, every row shows a check box even if nothing is checked yet.
     */
    private boolean longClickMode;
    /**
     * Paths of this category queued for sending; null or empty means none.
     */
    private List<String> selectedToSendList;

    private PackageManager packageManager;
    private OnHolderManageListener holderInsideClickListener;

    AdapterInsideCategory(Context context,
                          List<File> recentList,
                          List<String> checkedList,
                          boolean longClickMode,
                          List<String> selectedToSendList,
                          OnHolderManageListener holderInsideClickListener) {
        this.context = context;
        // A copy of the given list is kept, so later changes to the caller's list do not change
        // the rows shown or the indexes the click handlers read.
        this.recentList = new ArrayList<>(recentList);
        this.holderInsideClickListener = holderInsideClickListener;
        this.packageManager = this.context.getPackageManager();
        this.checkedList = checkedList;
        this.selectedToSendList = selectedToSendList;
        this.longClickMode = longClickMode;
    }

    @NonNull
    @Override
    public HolderInner onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new HolderInner(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.holder_inside_recent, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull HolderInner holderInner, int i) {
        if (recentList != null) {
            holderInner.bind(recentList.get(i));
        }
    }

    @Override
    public int getItemCount() {
        return recentList != null ? recentList.size() : 0;
    }

    class HolderInner extends RecyclerView.ViewHolder implements AppUtils {

        /**
         * When the archive cannot be parsed, these hold the file name and the generic icon.
         */
        private String appName = "";
        private Drawable appIcon;

        private AppCompatImageView image;
        private AppCompatImageView icCheck;
        private AppCompatImageView icSelectedToSend;
        private AppCompatTextView name;
        private AppCompatTextView size;

        HolderInner(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_recent_item_name);
            size = itemView.findViewById(R.id.tv_recent_item_size);
            image = itemView.findViewById(R.id.iv_image_recent);
            icCheck = itemView.findViewById(R.id.ic_checked_unchecked_selection);
            icSelectedToSend = itemView.findViewById(R.id.ic_sel_to_send);
        }

        void bind(File file) {
            size.setText(getFolderSizeLabel(file));

            Categories category = AppUtils.getFileType(file);
            switch (category) {
                case PHOTOS:
                case VIDEOS:
                    name.setText(file.getName());
                    // Glide failures are swallowed so one bad file does not stop binding; the name
                    // is already set by then.
                    try {
                        Glide.with(context).load(Uri.fromFile(file)).into(image);
                    } catch (Exception ignored) {
                    }
                    break;

                case AUDIO:
                    name.setText(getTitle(file));
                    image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_music));
                    break;

                case FILES:
                    name.setText(file.getName());
                    image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_files));
                    break;

                case APPS:
                    // getAppInfo sets both appName and appIcon on every path through it, so values
                    // left from a previously bound file are always replaced.
                    getAppInfo(file);
                    name.setText(appName);
                    image.setImageDrawable(appIcon);
                    break;
            }

            // The path is read at click time from the current layout position rather than captured
            // from file.
            itemView.setOnClickListener(v -> holderInsideClickListener
                    .onClick(recentList.get(getLayoutPosition()).getPath(), itemView)
            );

            itemView.setOnLongClickListener(v -> holderInsideClickListener
                    .onLongClick(recentList.get(getLayoutPosition()).getPath())
            );

            // The send marker is hidden when nothing in this category is queued or selection mode
            // is on; otherwise it is shown for queued paths and hidden for the rest.
            if (selectedToSendList == null || selectedToSendList.isEmpty() || longClickMode) {
                icSelectedToSend.setVisibility(View.GONE);
            } else if (selectedToSendList.contains(file.getPath())) {
                icSelectedToSend.setVisibility(View.VISIBLE);
            } else {
                icSelectedToSend.setVisibility(View.GONE);
            }

            // With nothing checked in this category, selection mode shows an empty check box on
            // every row and normal mode hides it.
            if (checkedList == null || checkedList.isEmpty()) {
                if (longClickMode) {
                    icCheck.setVisibility(View.VISIBLE);
                    Drawable draw = ContextCompat.getDrawable(context, R.drawable.ic_unchecked);
                    icCheck.setImageDrawable(draw);
                } else {
                    icCheck.setVisibility(View.GONE);
                }
            } else {
                // Once any path here is checked, the send marker is hidden and the check box shows
                // whether this file is among the checked paths.
                icSelectedToSend.setVisibility(View.GONE);
                icCheck.setVisibility(View.VISIBLE);
                Drawable drawCheck = checkedList.contains(file.getPath()) ?
                        ContextCompat.getDrawable(context, R.drawable.ic_checked) :
                        ContextCompat.getDrawable(context, R.drawable.ic_unchecked);

                icCheck.setImageDrawable(drawCheck);
            }
        }

        /**
         * This reads the label and icon from the package archive itself, falling back to the file
         * name and generic icon if the archive cannot be parsed or reading them throws.
         */
        private void getAppInfo(File app) {
            String appPath = app.getPath();
            // getPackageArchiveInfo parses the file as a package archive and returns null when it
            // cannot, which takes the fallback branch.
            PackageInfo pi = packageManager.getPackageArchiveInfo(appPath, 0);
            if (pi != null) {
                try {
                    appName = packageManager.getApplicationLabel(pi.applicationInfo).toString();
                    appIcon = pi.applicationInfo.loadIcon(packageManager);
                } catch (Exception ignored) {
                    appName = app.getName();
                    appIcon = ContextCompat.getDrawable(context, R.drawable.ic_apps);
                }
            } else {
                appName = app.getName();
                appIcon = ContextCompat.getDrawable(context, R.drawable.ic_apps);
            }
        }

        /**
         * Reads the title tag through MediaMetadataRetriever and releases the retriever in
         * finally, whether or not reading succeeded. Any failure yields an empty string. When the
         * file has no title tag, extractMetadata returns null, which the name view shows as empty
         * text.
         */
        private String getTitle(File file) {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            try {
                metaRetriever.setDataSource(context, Uri.fromFile(file));
                return metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            } catch (Exception ignored) {
            } finally {
                try {
                    metaRetriever.release();
                } catch (Exception ignored) {
                }
            }
            return "";
        }
    }
}
