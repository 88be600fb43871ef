/*
 * Lists the photo, video or audio files of one category as RecyclerView rows, showing a thumbnail,
 * size, duration or title and artist depending on the category. The category is fixed at
 * construction and picks both the row layout (in initLayout) and which views MediaHolder finds and
 * fills. The owner swaps the file list with setMediaFiles and the selection state with
 * setSelectedPathsToSend; both redraw every row. Row clicks and long clicks are passed to
 * OnHolderManageListener with the file's path, and bind shows the send and check icons from the
 * selection lists.
 */
package com.fenmeza.shareit.ui.main.media;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenmeza.shareit.R;
import com.fenmeza.shareit.models.Categories;
import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.main.OnHolderManageListener;

import java.io.File;
import java.util.List;

public class AdapterMedia extends RecyclerView.Adapter<AdapterMedia.MediaHolder> {

    /**
     * Row layout for every holder, chosen once from the category in initLayout.
     */
    private int resLayout;
    private Context context;
    private Categories type;
    private List<File> mediaFiles;
    /**
     * Paths marked for sending; a row whose path is in this list shows icSelected, and null counts
     * as empty.
     */
    private List<String> selectedListToSend;
    /**
     * Paths ticked during selection; when it is non-empty every row shows icChecked, ticked or
     * unticked by whether its path is in the list.
     */
    private List<String> selectedFilesPathsModify;
    private boolean longClickMode;
    private OnHolderManageListener holderClickListeners;

    /**
     * Replaces the selection state and redraws all rows, since any row's icons may change. The
     * lists are stored by reference, so later changes to them show only after another notify.
     */
    void setSelectedPathsToSend(List<String> selectedListToSend,
                                List<String> selectedFilesPathsModify,
                                boolean longClickMode) {
        this.selectedListToSend = selectedListToSend;
        this.selectedFilesPathsModify = selectedFilesPathsModify;
        this.longClickMode = longClickMode;
        notifyDataSetChanged();
    }

    /**
     * Swaps the whole list and redraws everything; a null list makes getItemCount return zero.
     */
    void setMediaFiles(List<File> mediaFiles) {
        this.mediaFiles = mediaFiles;
        notifyDataSetChanged();
    }

    AdapterMedia(Context context, Categories type, List<File> mediaFiles, OnHolderManageListener holderClickListeners) {
        this.context = context;
        this.type = type;
        this.mediaFiles = mediaFiles;
        this.holderClickListeners = holderClickListeners;
        // Runs before any holder is created, so onCreateViewHolder already has the layout.
        initLayout(type);
    }

    @Override
    public MediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(resLayout, parent, false);
        return new MediaHolder(view);
    }

    @Override
    public void onBindViewHolder(MediaHolder holder, int position) {
        if (mediaFiles != null) {
            holder.bind(mediaFiles.get(position));
        }
    }

    class MediaHolder extends RecyclerView.ViewHolder implements AppUtils {

        private AppCompatImageView image, icSelected, icChecked;
        private AppCompatTextView size, song, artist, duration;

        private String durationMedia, title, artistName;

        /**
         * Looks up only the views that the category's layout has, so fields for other categories
         * stay null. For example, image and size are never set for AUDIO, so bind must touch only
         * the same category's views.
         */
        MediaHolder(View view) {
            super(view);
            switch (type) {
                case PHOTOS:
                    image = view.findViewById(R.id.iv_photo);
                    size = view.findViewById(R.id.tv_photo_size);
                    icSelected = view.findViewById(R.id.ic_selected_to_send_photo);
                    icChecked = view.findViewById(R.id.ic_checked_unchecked_photo);
                    break;
                case VIDEOS:
                    image = view.findViewById(R.id.iv_video);
                    size = view.findViewById(R.id.tv_video_size);
                    duration = view.findViewById(R.id.tv_video_duration);
                    icSelected = view.findViewById(R.id.ic_selected_to_send_video);
                    icChecked = view.findViewById(R.id.ic_checked_unchecked_video);
                    break;
                case AUDIO:
                    duration = view.findViewById(R.id.tv_music_duration);
                    song = view.findViewById(R.id.tv_music_name);
                    artist = view.findViewById(R.id.tv_singer_name);
                    icSelected = view.findViewById(R.id.ic_selected_to_send_music);
                    icChecked = view.findViewById(R.id.ic_checked_unchecked_music);
                    break;
            }
        }

        void bind(File file) {
            switch (type) {
                case PHOTOS:
                    try {
                        // Any exception from the Glide call is swallowed, so the size label is
                        // still set.
                        Glide.with(context).load(Uri.fromFile(file)).into(image);
                    } catch (Exception e) { /*ignore*/ }
                    size.setText(getFolderSizeLabel(file));
                    break;
                case VIDEOS:
                    // Fills durationMedia, title and artistName before they are shown. These
                    // are holder fields, cleared on each bind, so a file that cannot be read shows
                    // none of the previous file's values.
                    getInfoFromFile(file);
                    try {
                        Glide.with(context).load(Uri.fromFile(file)).into(image);
                    } catch (Exception e) { /*ignore*/ }
                    size.setText(getFolderSizeLabel(file));
                    duration.setText(durationMedia);
                    break;
                case AUDIO:
                    getInfoFromFile(file);
                    duration.setText(durationMedia);
                    song.setText(title);
                    artist.setText(artistName);
                    break;
            }
            // Listeners are set again on each bind because holders are recycled. Each lambda
            // captures this bind's file, so a click reports the row's current path.
            itemView.setOnClickListener(v -> holderClickListeners.onClick(file.getPath(), itemView));
            itemView.setOnLongClickListener(v -> holderClickListeners.onLongClick(file.getPath()));

            if (selectedListToSend != null && selectedListToSend.contains(file.getPath())) {
                icSelected.setVisibility(View.VISIBLE);
            } else {
                icSelected.setVisibility(View.GONE);
            }

            // Example: modify list [a] and row b gives a visible ic_unchecked. An empty list with
            // longClickMode true gives a visible unchecked icon. With neither, the icon is hidden.
            if (selectedFilesPathsModify != null && !selectedFilesPathsModify.isEmpty()) {
                icChecked.setVisibility(View.VISIBLE);
                if (selectedFilesPathsModify.contains(file.getPath())) {
                    icChecked.setBackgroundDrawable(context.getDrawable(R.drawable.ic_checked));
                } else {
                    icChecked.setBackgroundDrawable(context.getDrawable(R.drawable.ic_unchecked));
                }
            } else if (longClickMode) {
                icChecked.setVisibility(View.VISIBLE);
                icChecked.setBackgroundDrawable(context.getDrawable(R.drawable.ic_unchecked));
            } else {
                icChecked.setVisibility(View.GONE);
            }
        }

        private void getInfoFromFile(File file) {
            // Cleared first, so a file that cannot be read shows none of the previous file's values.
            durationMedia = title = artistName = null;
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            try {
                metadataRetriever.setDataSource(context, Uri.fromFile(file));
                // The duration comes back as a string of milliseconds. If it is missing, parseLong
                // throws and the catch skips the title and artist reads too, leaving all three
                // null.
                durationMedia = getDurationTime(Long.parseLong(metadataRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                title = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                artistName = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            } catch (Exception e) { /*ignore*/ } finally {
                try {
                    // Released in finally whether or not reading succeeded; a failure while
                    // releasing is ignored as well.
                    metadataRetriever.release();
                } catch (Exception e) { /*ignore*/ }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mediaFiles == null ? 0 : mediaFiles.size();
    }

    private void initLayout(Categories type) {
        switch (type) {
            case PHOTOS:
                resLayout = R.layout.holder_photo;
                break;
            case VIDEOS:
                resLayout = R.layout.holder_videos;
                break;
            case AUDIO:
                resLayout = R.layout.holder_music;
                break;
            default:
                break;
        }
    }
}
