/*
 * Shows device storage usage and a list of recent files, and lets the user select those files in
 * two separate ways. Recent files are loaded by an AsyncTask that reads each category from a
 * SentFilesManager built over the repository. The result fills the adapter and the full path list
 * in allRecentFilePaths. A plain tap toggles a path in the activity's send selection, which is
 * mirrored in localSelPaths. A long-click enters a check mode tracked in localCheckPaths, which
 * drives copy and a popup for preview, rename, delete and select or deselect all. The shared
 * GlobalViewModel's LiveData switches the buttons and reloads the list when check mode ends.
 */
package com.fenmeza.shareit.ui.main.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.fenmeza.shareit.R;
import com.fenmeza.shareit.data.Repository;
import com.fenmeza.shareit.models.Categories;
import com.fenmeza.shareit.models.StorageSizeManager;
import com.fenmeza.shareit.models.file_provider_classes.FileManager;
import com.fenmeza.shareit.models.file_provider_classes.SentFilesManager;
import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.dialogs.AlertDialogRemove;
import com.fenmeza.shareit.ui.dialogs.AlertDialogRename;
import com.fenmeza.shareit.ui.main.AdapterSentDownloaded;
import com.fenmeza.shareit.ui.main.GlobalViewModel;
import com.fenmeza.shareit.ui.main.MainActivity;
import com.fenmeza.shareit.ui.main.OnHolderManageListener;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeFragment extends Fragment implements AppUtils {
    private MainActivity mActivity;
    private AppCompatTextView tvTotal, tvAvailable;
    private ArcProgress colorfulRingProgressView;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private AdapterSentDownloaded adapterRecent;
    /**
     * Set to a fresh empty list in onPreExecute, then replaced by the manager's paths in
     * onPostExecute; it can be null after a load, as the check in onPostExecute allows.
     */
    private List<String> allRecentFilePaths;
    /**
     * True only between a swipe gesture and the end of the load it starts; it decides whether the
     * progress bar or the swipe spinner is shown and hidden.
     */
    private boolean swipeRefreshMode;
    private GlobalViewModel globalViewModel;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AppCompatTextView tvSelected, tvPaste;
    /**
     * Mirror of the activity's send selection limited to recent files; rebuilt after every load.
     */
    private List<String> localSelPaths = new ArrayList<>();
    /**
     * Paths checked in long-click mode; cleared whenever that mode turns off, and replaced by a
     * new list on select all.
     */
    private List<String> localCheckPaths = new ArrayList<>();
    private AppCompatImageView icMenuPopup, icCopy;
    /**
     * Item ids to switch on in the popup, recomputed by setOptionsButtonsVisibility just before
     * each popup is built.
     */
    private int[] actionsPopup;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a MainActivity or this cast throws; mActivity is used from onCreateView
        // on, so this must run first.
        this.mActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to the activity, so this fragment shares its state with anything else using the
        // same activity's ViewModelProvider.
        globalViewModel = new ViewModelProvider(mActivity).get(GlobalViewModel.class);
        return inflater.inflate(R.layout.fragment_home_collapse, container, false);
    }

    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be found before anything else, and the adapter must exist before the first
        // load because onPostExecute writes into it.
        initView(view);
        initRecyclerView();

        initRefreshRecentData();
        initSwipeRefresh();
        refreshStorageSize();

        initObservers();
        initListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the activity which destination is current each time the fragment becomes visible.
        mActivity.setCurFragmentId(R.id.nav_home);
        mActivity.setTransferCardViews();
    }

    private void initView(View root) {
        tvTotal = root.findViewById(R.id.tv_total_storage_size);
        tvAvailable = root.findViewById(R.id.tv_available_storage_size);
        colorfulRingProgressView = root.findViewById(R.id.tv_used_storage_rate);
        recyclerView = root.findViewById(R.id.recycler_recent);
        progressBar = root.findViewById(R.id.progressBar_recent);
        swipeRefreshLayout = root.findViewById(R.id.swipe_refresh_home);
        tvSelected = root.findViewById(R.id.tv_selected);
        icCopy = root.findViewById(R.id.ic_copy);
        tvPaste = root.findViewById(R.id.tv_paste);
        icMenuPopup = root.findViewById(R.id.ic_menu_popup);
    }

    private void initListeners() {
        icCopy.setOnClickListener(view -> {
            // The copied list is handed over before leaving long-click mode, because turning the
            // mode off makes the observer clear localCheckPaths.
            globalViewModel.setCopiedList(localCheckPaths);
            globalViewModel.setLongClickMode(false);
        });
        icMenuPopup.setOnClickListener(this::showPopupForItems);
        tvSelected.setOnClickListener(v -> Navigation.findNavController(mActivity, R.id.nav_host_fragment).navigate(R.id.nav_selection));
    }

    private void initSwipeRefresh() {

        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Set before starting the load so onPreExecute skips the centre progress bar while the
            // swipe spinner is showing.
            this.swipeRefreshMode = true;
            swipeRefreshLayout.setRefreshing(true);
            initRefreshRecentData();
        });

    }

    private void initRecyclerView() {
        // Starts empty; onPostExecute fills it through setFilesPriorAndSelection.
        adapterRecent = new AdapterSentDownloaded(this.mActivity, new ArrayList<>(),
                new HashMap<>(), new OnHolderManageListener() {
            @Override
            public void onClick(String path, View v) {
                // Outside long-click mode a tap toggles the path in both the activity's selection
                // and the local mirror. In long-click mode it toggles the checked list, and
                // unchecking the last path ends the mode, e.g. checked [a], tap a, list empty,
                // setLongClickMode(false).
                if (!mActivity.getLongClickMode()) {
                    mActivity.addOrRemoveSelection(path);
                    if (!localSelPaths.contains(path))
                        localSelPaths.add(path);
                    else
                        localSelPaths.remove(path);
                    adapterRecent.setSelectedPaths(localSelPaths, null);
                } else {
                    if (!localCheckPaths.contains(path))
                        localCheckPaths.add(path);
                    else
                        localCheckPaths.remove(path);
                    if (localCheckPaths.isEmpty()) {
                        globalViewModel.setLongClickMode(false);
                    } else
                        adapterRecent.setSelectedPaths(null, localCheckPaths);

                }
            }

            @Override
            public void onSwipeRemove(String path) {
                // Runs the repository removal on a new thread so it stays off the main thread; the
                // list is not reloaded here.
                new Thread(() -> mActivity.getRepository().removeRecentFile(path)).start();
            }

            @Override
            public boolean onLongClick(String path) {
                // Enters long-click mode and checks the pressed path; returning true consumes the
                // long-click.
                globalViewModel.setLongClickMode(true);
                localCheckPaths.add(path);
                adapterRecent.setSelectedPaths(null, localCheckPaths);
                return true;
            }
        });
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapterRecent);

    }

    private void refreshStorageSize() {
        // Recomputes the static sizes and rate before they are read below.
        StorageSizeManager.initialize();
        String available = getResources().getString(R.string.available) + " " + StorageSizeManager.availableStorageSize;
        String total = getResources().getString(R.string.total) + " " + StorageSizeManager.totalStorageSize;
        tvAvailable.setText(available);
        tvTotal.setText(total);
        colorfulRingProgressView.setProgress(StorageSizeManager.rate);
        // Colour bands by used rate: under 50, under 75, under 90, under 100; e.g. 62 picks the
        // Less75 pair. A rate of 100 or more matches no branch, so the ring keeps its previous
        // colours.
        if (StorageSizeManager.rate < 50) {
            colorfulRingProgressView.setFinishedStrokeColor(getResources().getColor(R.color.usedStorageLess50));
            colorfulRingProgressView.setUnfinishedStrokeColor(getResources().getColor(R.color.usedStorageLess50Trans));
        } else if (StorageSizeManager.rate < 75) {
            colorfulRingProgressView.setFinishedStrokeColor(getResources().getColor(R.color.usedStorageLess75));
            colorfulRingProgressView.setUnfinishedStrokeColor(getResources().getColor(R.color.usedStorageLess75Trans));
        } else if (StorageSizeManager.rate < 90) {
            colorfulRingProgressView.setFinishedStrokeColor(getResources().getColor(R.color.usedStorageLess90));
            colorfulRingProgressView.setUnfinishedStrokeColor(getResources().getColor(R.color.usedStorageLess90Trans));
        } else if (StorageSizeManager.rate < 100) {
            colorfulRingProgressView.setFinishedStrokeColor(getResources().getColor(R.color.usedStorageLess100));
            colorfulRingProgressView.setUnfinishedStrokeColor(getResources().getColor(R.color.usedStorageLess100Trans));
        }
    }

    private void initObservers() {
        globalViewModel.getSelectionSize().observe(getViewLifecycleOwner(), this::initBtnTvSelected);

        // Paste is offered only while copy mode is on and long-click mode is off.
        globalViewModel.getCopyMode().observe(getViewLifecycleOwner(), aBoolean -> {
            if (aBoolean && !mActivity.getLongClickMode()) {
                tvPaste.setVisibility(View.VISIBLE);
            } else tvPaste.setVisibility(View.GONE);
        });

        globalViewModel.getLongClickMode().observe(getViewLifecycleOwner(), longMode -> {

            // Leaving long-click mode drops all checks and reloads both the recent list and the
            // storage figures, so the screen catches up after copy, delete or rename.
            if (!longMode) {
                icCopy.setVisibility(View.GONE);
                icMenuPopup.setVisibility(View.GONE);
                localCheckPaths.clear();

                if (mActivity.getCopyMode())
                    tvPaste.setVisibility(View.VISIBLE);
                else tvPaste.setVisibility(View.GONE);

                initRefreshRecentData();
                refreshStorageSize();
            } else {
                icCopy.setVisibility(View.VISIBLE);
                icMenuPopup.setVisibility(View.VISIBLE);
                tvPaste.setVisibility(View.GONE);
            }
            // Runs for both modes so the adapter always gets the current send and check lists.
            adapterRecent.setSelectedPaths(localSelPaths, localCheckPaths);
        });

        // When the send selection is cleared elsewhere, the local mirrors are dropped as well.
        globalViewModel.isSelectionToSendCleared().observe(getViewLifecycleOwner(), aBoolean -> {
            if (aBoolean) {
                localSelPaths.clear();
                localCheckPaths.clear();
                adapterRecent.setSelectedPaths(localSelPaths, localCheckPaths);
            }
        });
    }


    private void initRefreshRecentData() {
        // Each refresh needs a new task because an AsyncTask instance runs only once; the thread
        // pool executor lets it run beside other tasks instead of waiting in the serial queue.
        new RecentFilesAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initBtnTvSelected(int selSize) {
        // E.g. selSize 3 shows the button, plays the animation and sets the text to the selected
        // string followed by (3); selSize 0 hides it and leaves the old text.
        int viewState = (selSize > 0) ? View.VISIBLE : View.GONE;
        tvSelected.setVisibility(viewState);
        if (selSize > 0) {
            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.anim_tv_selected_trigger);
            tvSelected.startAnimation(animation);
            String text = getString(R.string.selected) + " " + "(" + selSize + ")";
            tvSelected.setText(text);
        }
    }

    @SuppressLint("NonConstantResourceId")
    private void showPopupForItems(View v) {
        // Must run first, since the loop near the end reads actionsPopup.
        this.setOptionsButtonsVisibility();
        PopupMenu popup = new PopupMenu(requireContext(), v);
        popup.getMenuInflater().inflate(R.menu.long_click_menu, popup.getMenu());
        Menu popupMenu = popup.getMenu();

        // Ids in actionsPopup that appear here are enabled; those in visibility_ids are made
        // visible instead. Items not listed in actionsPopup keep the state set in the menu
        // resource.
        List<Integer> enable_ids = new ArrayList<>();
        enable_ids.add(R.id.action_preview);
        enable_ids.add(R.id.action_rename);
        enable_ids.add(R.id.action_delete);

        List<Integer> visibility_ids = new ArrayList<>();
        visibility_ids.add(R.id.action_select_all);
        visibility_ids.add(R.id.action_deselect_all);
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    new AlertDialogRemove(mActivity, localCheckPaths).show();
                    break;
                case R.id.action_deselect_all:
                    localCheckPaths.clear();
                    adapterRecent.setSelectedPaths(null, localCheckPaths);
                    globalViewModel.setLongClickMode(false);
                    break;
                case R.id.action_preview:
                    // Preview and rename act only when exactly one path is checked, the only case
                    // where setOptionsButtonsVisibility offers them.
                    if (localCheckPaths.size() == 1)
                        openAnyFile(mActivity, localCheckPaths.get(0));
                    break;
                case R.id.action_rename:
                    try {
                        if (localCheckPaths.size() == 1) {
                            // App packages are refused a rename; any exception from the type
                            // lookup or the dialog is swallowed, so the menu simply does nothing.
                            if (AppUtils.getFileType(localCheckPaths.get(0)) == Categories.APPS) {
                                Toast.makeText(mActivity, "App can't be renamed!", Toast.LENGTH_SHORT).show();
                            } else {
                                new AlertDialogRename(mActivity).open(localCheckPaths.get(0));
                            }
                        }

                    } catch (Exception ignored) {
                    }
                    break;
                case R.id.action_select_all:
                    // A copy is taken, so later toggles in check mode never alter
                    // allRecentFilePaths.
                    localCheckPaths = new ArrayList<>(allRecentFilePaths);
                    adapterRecent.setSelectedPaths(null, localCheckPaths);
                    break;

            }
            return true;
        });
        // Force the popup menu to show item icons
        try {
            // Looks the method up on the menu's runtime class by reflection; if it is absent, the
            // trace is printed and the menu shows without icons.
            Method method = popup.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            method.setAccessible(true);
            method.invoke(popup.getMenu(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int item_id : actionsPopup) {
            if (enable_ids.contains(item_id)) {
                popupMenu.findItem(item_id).setEnabled(true);
            } else if (visibility_ids.contains(item_id))
                popupMenu.findItem(item_id).setVisible(true);
        }
        popup.show();
    }

    private void setOptionsButtonsVisibility() {
        // One checked path offers preview, delete and select all, plus rename unless it is an app.
        // All recent paths checked offers delete and deselect all, e.g. 5 of 5. Any other count
        // offers delete and select all. With a single recent file, the one-path branch wins.
        if (localCheckPaths.size() == 1) {
            if (AppUtils.getFileType(localCheckPaths.get(0)) == Categories.APPS) {
                actionsPopup = new int[]{R.id.action_preview, R.id.action_delete, R.id.action_select_all};
            } else {
                actionsPopup = new int[]{R.id.action_preview, R.id.action_rename, R.id.action_delete, R.id.action_select_all};
            }
        } else if (localCheckPaths.size() == allRecentFilePaths.size()) {
            actionsPopup = new int[]{R.id.action_delete, R.id.action_deselect_all};
        } else
            actionsPopup = new int[]{R.id.action_delete, R.id.action_select_all};

    }


    /**
     * onPreExecute and onPostExecute run on the main thread and touch views; only doInBackground
     * runs on a worker thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class RecentFilesAsync extends AsyncTask<Void, Void, HashMap<Categories, List<File>>> {
        FileManager fileManager;
        Repository repository;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!swipeRefreshMode)
                progressBar.setVisibility(View.VISIBLE);
            repository = Repository.getInstance(mActivity.getApplication());
            allRecentFilePaths = new ArrayList<>();
        }

        @Override
        protected HashMap<Categories, List<File>> doInBackground(Void... voids) {
            HashMap<Categories, List<File>> files = new HashMap<>();
            // Created on the worker thread and read again in onPostExecute; each task owns its own
            // manager.
            fileManager = new SentFilesManager(repository);
            files.put(Categories.PHOTOS, fileManager.getImages());
            files.put(Categories.VIDEOS, fileManager.getVideos());
            files.put(Categories.AUDIO, fileManager.getAudios());
            files.put(Categories.FILES, fileManager.getFiles());
            files.put(Categories.APPS, fileManager.getApps());
            try {
                // Delays the result by 250 ms; an interruption is only logged and the files are
                // still returned.
                Thread.sleep(250);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
            return files;

        }

        @Override
        protected void onPostExecute(HashMap<Categories, List<File>> files) {
            super.onPostExecute(files);
            // Taken from the manager after the background reads, so it covers the same files as
            // the map.
            allRecentFilePaths = fileManager.getAllFilesPaths();
            if (!swipeRefreshMode)
                progressBar.setVisibility(View.GONE);
            else {
                swipeRefreshMode = false;
                swipeRefreshLayout.setRefreshing(false);
            }
            // Keeps only activity send paths that are among recent files, in the activity's order;
            // e.g. send [x, y] and recent [y, z] give [y].
            localSelPaths.clear();
            if (allRecentFilePaths != null) {
                for (String selPath : mActivity.getPathsToSend()) {
                    if (allRecentFilePaths.contains(selPath))
                        localSelPaths.add(selPath);
                }
            }
            // Passes the manager's category order, the per-category files and the send selection
            // to the adapter in one call.
            adapterRecent.setFilesPriorAndSelection(fileManager.getCategories(), files, localSelPaths);
        }
    }
}
