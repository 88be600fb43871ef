/*
 * Shows the files queued for sending, which MainActivity holds as its paths-to-send list, grouped
 * by category, and lets the user open, swipe-remove, or multi-select and remove entries. Loading
 * runs on a background AsyncTask that sorts the current paths into categories and hands the map to
 * the shared adapter. Swipe-to-refresh and each removal rerun that load. A long press starts a
 * selection mode kept in longClickMode and checkedList and mirrored to the activity, and the
 * GlobalViewModel flag can end it from outside. Whenever the pending list becomes empty, the
 * fragment leaves through onBackPressed.
 */
package com.fenmeza.shareit.ui.main.selection_to_send;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenmeza.shareit.R;
import com.fenmeza.shareit.models.Categories;
import com.fenmeza.shareit.models.file_provider_classes.FileManager;
import com.fenmeza.shareit.models.file_provider_classes.SelectionFilesManager;
import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.main.AdapterSentDownloaded;
import com.fenmeza.shareit.ui.main.GlobalViewModel;
import com.fenmeza.shareit.ui.main.MainActivity;
import com.fenmeza.shareit.ui.main.OnHolderManageListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectionFragment extends Fragment implements AppUtils {

    /**
     * Set in onAttach, before any view callback, and every other method reaches the pending paths
     * and selection flags through it.
     */
    private MainActivity mActivity;
    private AppCompatTextView selectionSize, selectAll, deselectAll;
    private AppCompatImageView removeSelection;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private GlobalViewModel globalViewModel;
    /**
     * swipeRefresh marks a load started by pull-to-refresh so the task shows only the swipe
     * spinner instead of the progress bar; onPostExecute resets it.
     */
    private boolean longClickMode, swipeRefresh;
    private AdapterSentDownloaded adapterSelection;
    /**
     * Paths marked while in long-click mode; leaving the mode clears it, and select-all replaces
     * it with a copy of every pending path.
     */
    private List<String> checkedList = new ArrayList<>();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) context;
        // The flag is set before the empty check, so it is on even when the fragment leaves at
        // once; onDestroyView clears it.
        mActivity.setInSelectionFragment(true);
        if (mActivity.getPathsToSend().isEmpty()) {
            mActivity.onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to the activity rather than the fragment, so the flag observed in initObservers
        // is not tied to this view instance.
        globalViewModel = new ViewModelProvider(mActivity).get(GlobalViewModel.class);
        return inflater.inflate(R.layout.fragment_selection, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: views must be found before listeners attach, and the adapter must exist
        // before getSelectionData and initObservers, since both write to it.
        initView(view);
        initRecyclerView();
        initSwipeRefresh();
        initBtnRemoveSelection();
        initBtnSelectAll();
        initBtnDeselectAll();
        getSelectionData();
        initObservers();
        initTvSelectionSize();
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.setCurFragmentId(R.id.nav_selection);
        mActivity.setTransferCardViews();
    }

    private void initView(@NonNull View view) {
        selectionSize = view.findViewById(R.id.tv_selection_size);
        recyclerView = view.findViewById(R.id.recycler_sel);
        progressBar = view.findViewById(R.id.progressBar_sel);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_sel);
        selectAll = view.findViewById(R.id.tv_select_all);
        deselectAll = view.findViewById(R.id.tv_deselect_all);
        removeSelection = view.findViewById(R.id.ic_delete_selection);
    }

    private void initTvSelectionSize() {
        String size = "Total size  " + getSelectionSizeLabel(mActivity.getPathsToSend());
        selectionSize.setText(size);
    }

    private void initSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(true);
            // Set before the load starts so onPreExecute skips the progress bar.
            swipeRefresh = true;
            getSelectionData();
        });
    }

    private void initBtnRemoveSelection() {
        removeSelection.setOnClickListener(v -> {
            // Every checked path is handed to the activity first, because setLongClickMode(false)
            // below clears checkedList.
            for (String path : checkedList) {
                mActivity.addOrRemoveSelection(path);
            }
            setLongClickMode(false);
            getSelectionData();
            initTvSelectionSize();

            // Removing the last pending file closes the screen.
            if (mActivity.getPathsToSend().isEmpty())
                mActivity.onBackPressed();
        });


    }

    private void initBtnSelectAll() {
        selectAll.setOnClickListener(v -> {
            setLongClickMode(true);
            selectAll.setVisibility(View.GONE);
            deselectAll.setVisibility(View.VISIBLE);
            // A new ArrayList copies the activity's list, so later toggles on checkedList leave
            // the pending list untouched.
            checkedList = new ArrayList<>(mActivity.getPathsToSend());
            adapterSelection.setSelectedPaths(null, checkedList);
        });
    }

    private void initBtnDeselectAll() {
        deselectAll.setOnClickListener(v -> {
            // Clears the marks but keeps the adapter in long-click mode, so the user can start
            // picking again without a long press.
            checkedList.clear();
            adapterSelection.setSelectedPaths(null, checkedList);
            adapterSelection.setLongClickMode(true);
            selectAll.setVisibility(View.VISIBLE);
            deselectAll.setVisibility(View.GONE);
        });
    }

    private void getSelectionData() {
        SelectionFilesAsync selectionFilesAsync = new SelectionFilesAsync();
        // The thread pool executor lets this load run in parallel with other AsyncTasks instead of
        // queuing behind them.
        selectionFilesAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mActivity.getPathsToSend());
    }

    private class SelectionFilesAsync extends AsyncTask<List<String>, Void, HashMap<Categories, List<File>>> {

        /**
         * Assigned on the background thread and read in onPostExecute for the category order
         * passed to the adapter.
         */
        FileManager fileManager;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!swipeRefresh) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @SuppressWarnings("deprecated")
        @Override
        @SafeVarargs
        protected final HashMap<Categories, List<File>> doInBackground(List<String>... list) {
            // Only the first varargs element is read; a null list yields an empty map.
            List<String> paths = list[0];
            HashMap<Categories, List<File>> map = new HashMap<>();
            if (paths != null) {
                fileManager = new SelectionFilesManager(paths);
                map.put(Categories.PHOTOS, fileManager.getImages());
                map.put(Categories.VIDEOS, fileManager.getVideos());
                map.put(Categories.AUDIO, fileManager.getAudios());
                map.put(Categories.FILES, fileManager.getFiles());
                map.put(Categories.APPS, fileManager.getApps());
            }
            return map;
        }

        @Override
        protected void onPostExecute(HashMap<Categories, List<File>> map) {
            super.onPostExecute(map);
            // Runs on the main thread, so the adapter and views are updated here.
            adapterSelection.setFilesAndPriorities(fileManager.getCategories(), map);
            if (!swipeRefresh) {
                progressBar.setVisibility(View.GONE);
            } else {
                swipeRefresh = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    private void initRecyclerView() {
        adapterSelection = new AdapterSentDownloaded(mActivity, new ArrayList<>(), new HashMap<>(), new OnHolderManageListener() {
            @Override
            public void onClick(String path, View view) {
                // Outside selection mode a tap opens the file through AppUtils' openAnyFile.
                if (!longClickMode) {
                    openAnyFile(mActivity, path);
                } else {
                    // A tap toggles the path. For example, with 3 pending files and 2 checked,
                    // tapping the third makes both sizes 3, so deselect-all is shown.
                    if (checkedList.contains(path))
                        checkedList.remove(path);
                    else
                        checkedList.add(path);
                    adapterSelection.setSelectedPaths(null, checkedList);
                    // Unchecking the last path ends selection mode.
                    if (checkedList.isEmpty()) {
                        setLongClickMode(false);
                    }
                    if (checkedList.size() == mActivity.getPathsToSend().size()) {
                        deselectAll.setVisibility(View.VISIBLE);
                        selectAll.setVisibility(View.GONE);
                    } else {
                        deselectAll.setVisibility(View.GONE);
                        selectAll.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onSwipeRemove(String path) {
                // A null path changes nothing, but the size label is still refreshed.
                if (path != null) {
                    mActivity.addOrRemoveSelection(path);
                    if(mActivity.getPathsToSend().isEmpty())
                        mActivity.onBackPressed();
                }
                initTvSelectionSize();
            }

            @Override
            public boolean onLongClick(String path) {
                // Only the first long press enters the mode and checks its path; later long
                // presses are ignored. Returning true consumes the event.
                if (!longClickMode) {
                    setLongClickMode(true);
                    checkedList.add(path);
                    adapterSelection.setSelectedPaths(null, checkedList);
                }
                return true;
            }
        });
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapterSelection);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the flag set in onAttach.
        mActivity.setInSelectionFragment(false);
    }

    private void setLongClickMode(boolean longClickMode) {
        // Qualified with the class name because the parameter shadows the field.
        SelectionFragment.this.longClickMode = longClickMode;
        mActivity.setInSelectionLongClickMode(longClickMode);
        if (longClickMode) {
            removeSelection.setVisibility(View.VISIBLE);
        } else {
            removeSelection.setVisibility(View.GONE);
            // Leaving the mode discards the marks; callers that refresh the adapter afterwards
            // pass this now-empty list.
            checkedList.clear();
        }
    }


    private void initObservers() {
        // Only a false value acts, ending selection mode and restoring the select-all button. The
        // view lifecycle owner stops delivery after onDestroyView.
        globalViewModel.getSelLongClickMode().observe(getViewLifecycleOwner(), flag -> {
            if (!flag) {
                setLongClickMode(false);
                deselectAll.setVisibility(View.GONE);
                selectAll.setVisibility(View.VISIBLE);
                adapterSelection.setSelectedPaths(null, checkedList);
            }
        });
    }

}
