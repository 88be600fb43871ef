/*
 * Shows files grouped by category as an outer list with one row per category, each row holding an
 * inner list built by AdapterInsideCategory. Callers supply the ordered categories and a map from
 * category to files, plus checked and queued-to-send path lists. Those lists are split per
 * category on each bind and passed down with the selection-mode flag. A collapsed row shows its
 * first five files, and an expand icon toggles it, with the state kept per category in
 * expandedMap. Swiping an inner item removes it from the map's list, reports the path through
 * OnHolderManageListener, and drops the category row once its list is empty.
 */
package com.fenmeza.shareit.ui.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmeza.shareit.R;
import com.fenmeza.shareit.models.Categories;
import com.fenmeza.shareit.ui.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdapterSentDownloaded extends RecyclerView.Adapter<AdapterSentDownloaded.Holder>
        implements AppUtils {

    private Context context;
    /**
     * Paths queued for sending, across all categories.
     */
    private List<String> selPathsSend;
    private List<Categories> categories;
    /**
     * Category to files. The swipe handler removes from these lists in place, so the caller's map
     * sees the removals.
     */
    private HashMap<Categories, List<File>> sortedList;
    /**
     * Whether each category row is expanded; it is reset to all collapsed whenever the data is
     * replaced.
     */
    private HashMap<Categories, Boolean> expandedMap;
    /**
     * Paths checked in selection mode, across all categories.
     */
    private List<String> checked;
    private boolean longClickMode;
    private OnHolderManageListener onHolderManageListener;

    public AdapterSentDownloaded(Context context,
                                 List<Categories> categories,
                                 HashMap<Categories, List<File>> sortedList,
                                 OnHolderManageListener onHolderManageListener) {
        // The adapter starts with nothing checked or queued and with every category collapsed.
        checked = new ArrayList<>();
        selPathsSend = new ArrayList<>();
        this.categories = categories;
        expandedMap = new HashMap<>();
        for (Categories cat : this.categories) {
            expandedMap.put(cat, false);
        }
        this.context = context;
        this.sortedList = sortedList;
        this.onHolderManageListener = onHolderManageListener;
    }

    public void setLongClickMode(boolean longClickMode) {
        this.longClickMode = longClickMode;
        // Every row is rebound so that each inner list gets the new flag.
        notifyDataSetChanged();
    }

    public void setSelectedPaths(List<String> selPaths,
                                 List<String> checked) {
        this.selPathsSend = selPaths;
        this.checked = checked;
        // Selection mode follows the checked list: it is on exactly when at least one path is
        // checked, so clearing the checks also leaves selection mode.
        this.longClickMode = (checked != null && !checked.isEmpty());
        notifyDataSetChanged();
    }

    /**
     * Replaces the data, collapses every category and leaves selection mode; setLongClickMode then
     * refreshes all rows.
     */
    public void setFilesAndPriorities(List<Categories> categories, HashMap<Categories, List<File>> sorted) {
        this.categories = categories;
        this.sortedList = sorted;
        expandedMap = new HashMap<>();
        for (Categories cat : this.categories) {
            expandedMap.put(cat, false);
        }
        setLongClickMode(false);
    }

    /**
     * Works like setFilesAndPriorities but also replaces the queued-to-send paths; checked paths
     * are kept.
     */
    public void setFilesPriorAndSelection(List<Categories> categories,
                                          HashMap<Categories, List<File>> sortedList,
                                          List<String> selPaths) {
        this.categories = categories;
        this.sortedList = sortedList;
        this.expandedMap = new HashMap<>();
        for (Categories cat : this.categories) {
            expandedMap.put(cat, false);
        }
        this.selPathsSend = selPaths;
        setLongClickMode(false);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new Holder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.holder_recent, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int i) {
        if (categories != null) {
            holder.bind(categories.get(i));
        }
    }

    @Override
    public int getItemCount() {
        return categories != null ? categories.size() : 0;
    }

    class Holder extends RecyclerView.ViewHolder implements AppUtils {
        private AppCompatTextView type;
        private AppCompatImageView icon;
        private RecyclerView recyclerViewInner;
        private AppCompatImageView ic_expand;
        private ItemTouchHelper itemTouchHelper;

        Holder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.ic_docType);
            ic_expand = itemView.findViewById(R.id.ic_expand);
            type = itemView.findViewById(R.id.tv_folder_name);
            recyclerViewInner = itemView.findViewById(R.id.recycler_recent_inside);
        }

        /**
         * Photos, videos and music share the media icon; only the label differs.
         */
        private void initHolderView(Categories category) {
            switch (category) {
                case PHOTOS:
                    icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_media));
                    type.setText(context.getString(R.string.photos));
                    break;

                case VIDEOS:
                    icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_media));
                    type.setText(context.getString(R.string.videos));
                    break;

                case AUDIO:
                    icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_media));
                    type.setText(context.getString(R.string.music));
                    break;

                case FILES:
                    icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_files));
                    type.setText(context.getString(R.string.files));
                    break;

                case APPS:
                    icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_apps));
                    type.setText(context.getString(R.string.apps));
                    break;
            }
        }

        /**
         * Returns null, not an empty list, when nothing is checked; the inner adapter treats both
         * alike. A path counts for a category when AppUtils.getFileType maps it there.
         */
        private List<String> getCheckedByCategory(Categories category) {
            List<String> result = null;
            if (checked != null && !checked.isEmpty()) {
                result = new ArrayList<>();
                for (String path : checked) {
                    if (AppUtils.getFileType(path) == category) {
                        result.add(path);
                    }
                }
            }
            return result;
        }

        private List<String> getSelectedToSendByCategory(Categories category) {
            List<String> result = null;
            if (selPathsSend != null && !selPathsSend.isEmpty()) {
                result = new ArrayList<>();
                for (String path : selPathsSend) {
                    if (AppUtils.getFileType(path) == category) {
                        result.add(path);
                    }
                }
            }
            return result;
        }

        /**
         * A fresh inner adapter is built on every bind, so changes to expansion, selection or
         * files show up only after this row is rebound.
         */
        private void initRecyclerView(Categories category) {
            recyclerViewInner.setHasFixedSize(true);
            List<File> prior = sortedList.get(category);
            List<String> checkedList = getCheckedByCategory(category);
            List<String> selectedToSendForCategory = getSelectedToSendByCategory(category);
            // Collapsed categories show only the first five files
            if (expandedMap.get(category) != null && !expandedMap.get(category) &&
                    prior != null && prior.size() > 5) {
                // For a collapsed category with 8 files, prior becomes a view of indexes 0 to 4,
                // which the inner adapter copies.
                prior = prior.subList(0, 5);
            }
            AdapterInsideCategory adapterInner = new AdapterInsideCategory(
                    context, prior, checkedList, longClickMode, selectedToSendForCategory, new OnHolderManageListener() {
                @Override
                public void onClick(String path, View view) {
                    onHolderManageListener.onClick(path, view);
                }

                @Override
                public boolean onLongClick(String path) {
                    return onHolderManageListener.onLongClick(path);
                }

                @Override
                public void onSwipeRemove(String path) {

                }
            });

            ItemTouchHelper.SimpleCallback callback =
                    new ItemTouchHelper.SimpleCallback(0,
                            ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                        @Override
                        public boolean onMove(@NonNull RecyclerView recyclerView,
                                              @NonNull RecyclerView.ViewHolder viewHolder,
                                              @NonNull RecyclerView.ViewHolder target) {
                            return false;
                        }

                        @Override
                        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int swipeDir) {
                            // The outer index comes from this Holder's getAdapterPosition, and the
                            // inner one from the swiped view holder. A collapsed row shows the
                            // list's first five entries, so the inner position also indexes the
                            // full list: swiping the third of eight files removes index 2 and
                            // leaves seven.
                            if (swipeDir == ItemTouchHelper.RIGHT || swipeDir == ItemTouchHelper.LEFT) {
                                // Any exception during the removal, such as an index out of range
                                // from a stale position, is caught and ignored.
                                try {
                                    int itemPos = viewHolder.getLayoutPosition();
                                    Categories category = categories.get(getAdapterPosition());
                                    List<File> fileList = sortedList.get(category);
                                    if (fileList != null) {
                                        File file = fileList.remove(itemPos);
                                        String filePath = file.getPath();

                                        adapterInner.notifyItemRemoved(itemPos);
                                        onHolderManageListener.onSwipeRemove(filePath);

                                        // An emptied category is dropped from categories so it no
                                        // longer gets a row. Otherwise every row is rebound, so
                                        // the inner lists and expand icons reflect the shorter
                                        // list.
                                        if (fileList.isEmpty()) {
                                            categories.remove(category);
                                            notifyItemRemoved(getAdapterPosition());
                                        } else {
                                            notifyDataSetChanged();
                                        }
                                    }

                                } catch (Exception ignored) {
                                }
                            }
                        }
                    };

            // The previous bind's helper is detached, so the list keeps one helper. The listener
            // below is added once, on the first bind, before any adapter is set.
            if (itemTouchHelper != null) itemTouchHelper.attachToRecyclerView(null);
            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(recyclerViewInner);

            if (recyclerViewInner.getAdapter() == null) recyclerViewInner.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    // A touch that lands during a fling stops the scroll at once. Returning false
                    // never takes the event away from the rows.
                    final int action = e.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        if (rv.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                            rv.stopScroll();
                        }
                    }
                    return false;
                }
            });
            recyclerViewInner.setAdapter(adapterInner);
        }

        private void setExpandIconState(Categories category) {
            List<File> list = sortedList.get(category);
            if (list != null) {
                // Five or fewer files fit in the collapsed view, so there is nothing to expand.
                // With more, the icon shows collapse when the row is expanded and expand when it
                // is collapsed.
                if (list.size() <= 5) {
                    ic_expand.setVisibility(View.GONE);
                } else {
                    ic_expand.setVisibility(View.VISIBLE);
                    if (expandedMap.get(category) != null) {
                        int res = expandedMap.get(category) ? R.drawable.ic_expand_less : R.drawable.ic_expand_more;
                        ic_expand.setImageDrawable(ContextCompat.getDrawable(context, res));
                    }
                }
            }
        }

        private void initExpandIcon(Categories category) {
            setExpandIconState(category);

            // The category is looked up at click time from the current position. Toggling its flag
            // and rebinding the row makes initRecyclerView show either all the files or only five.
            ic_expand.setOnClickListener(v -> {
                if (categories != null && !categories.isEmpty()) {
                    Categories cat = categories.get(getAdapterPosition());
                    boolean isExpanded = expandedMap.get(cat);

                    expandedMap.put(cat, !isExpanded);
                    notifyItemChanged(getAdapterPosition());
                }
            });
        }

        void bind(Categories category) {
            // Null categories leave the recycled row as it was.
            if (category == null) {
                return;
            }
            initHolderView(category);
            initRecyclerView(category);
            initExpandIcon(category);
        }
    }
}
