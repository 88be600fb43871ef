/*
 * Shows the files the app has received, grouped by category, in a swipe-to-refresh list, and lets
 * the user either pick them for sending or act on them in a long-click mode. A background task
 * loads the lists from DownloadedFilesManager, passes them to the adapter, and rebuilds the send
 * selection from the paths the activity already holds. Two selection lists are kept: localSelPaths
 * mirrors the activity's send selection, and localCheckPaths holds the long-click checks used for
 * copy, preview, rename and delete. GlobalViewModel LiveData observers swap the toolbar icons and
 * reload the data. A Bluetooth disconnect broadcast also reloads it.
 */
package com.fenmeza.shareit.ui.main.downloads;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenmeza.shareit.R;
import com.fenmeza.shareit.models.Categories;
import com.fenmeza.shareit.models.file_provider_classes.DownloadedFilesManager;
import com.fenmeza.shareit.models.file_provider_classes.FileManager;
import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.PermissionsApp;
import com.fenmeza.shareit.ui.dialogs.AlertDialogRemove;
import com.fenmeza.shareit.ui.dialogs.AlertDialogRename;
import com.fenmeza.shareit.ui.main.AdapterSentDownloaded;
import com.fenmeza.shareit.ui.main.GlobalViewModel;
import com.fenmeza.shareit.ui.main.MainActivity;
import com.fenmeza.shareit.ui.main.OnHolderManageListener;
import com.fenmeza.shareit.ui.main.WiFiSharingViewModel;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadsFragment extends Fragment implements AppUtils,PermissionsApp {
    private MainActivity mActivity;
    private WiFiSharingViewModel wiFiSharingViewModel;
    private GlobalViewModel globalViewModel;

    private AdapterSentDownloaded adapterDownload;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True while a reload was started by the swipe gesture. The load task then leaves the progress
     * bar alone, stops the refresh spinner and resets this flag.
     */
    private boolean swipeRefresh;

    private BroadcastReceiver pairReceiver;
    private AppCompatTextView tvSelected;
    private AppCompatImageView icCopy;
    private AppCompatTextView tvPaste;
    private AppCompatImageView icMenuPopup;
    /**
     * Menu item ids to enable or show in the next popup, rebuilt by setOptionsButtonsVisibility
     * each time the popup opens.
     */
    private int[] actionsPopup;

    /**
     * Every path found by the last finished load, and null until the first load finishes. It is
     * used to filter the send selection, for select-all, and to detect when everything is checked.
     */
    private List<String> allDownloadedFilePaths;

    /**
     * Send-selected paths that exist among the downloads. onClick keeps this list in step with the
     * activity's list, and each load rebuilds it.
     */
    private List<String> localSelPaths = new ArrayList<>();
    /**
     * Paths checked in long-click mode. The list is emptied whenever that mode is switched off.
     */
    private List<String> localCheckPaths = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity or this cast throws ClassCastException, and every later
        // callback relies on mActivity.
        mActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both ViewModels are scoped to the activity, so they outlive this fragment's view, and
        // any owner asking the same activity gets the same instances.
        wiFiSharingViewModel = new ViewModelProvider(mActivity).get(WiFiSharingViewModel.class);
        globalViewModel = new ViewModelProvider(mActivity).get(GlobalViewModel.class);
        return inflater.inflate(R.layout.fragment_downloads, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // initView must run first because every later step uses the views it looks up.
        // initRecyclerView must come before initDownloadedData and initObservers, since both use
        // the adapter.
        initView(rootView);
        initRecyclerView();
        initSwipeRefresh();
        initDownloadedData();
        registerReceiverPairDevices();
        initListeners();
        initObservers();
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.initCardDownloadedWhenFinished(false);
        mActivity.setCurFragmentId(R.id.nav_downloads);
        mActivity.setTransferCardViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with the registration in onViewCreated, so each view creation registers the
        // receiver once and each view destruction unregisters it once.
        mActivity.unregisterReceiver(pairReceiver);
    }

    //AsyncTask that gets all the downloaded files and then insert them to adapter
    private class DownloadFilesAsync extends AsyncTask<Void, Void, HashMap<Categories, List<File>>> {
        /**
         * Created on the worker thread and read again in onPostExecute for the paths and
         * categories, so it must be set before doInBackground returns.
         */
        FileManager fileManager;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A swipe reload already shows its own spinner, so the bar is only shown for loads
            // started any other way.
            if (!swipeRefresh) progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected HashMap<Categories, List<File>> doInBackground(Void... voids) {
            // Only non-empty categories get a key, so a category with no files is absent from the
            // map rather than mapped to an empty list.
            HashMap<Categories, List<File>> data = new HashMap<>();
            fileManager = new DownloadedFilesManager();

            List<File> images = fileManager.getImages();
            if (!images.isEmpty()) data.put(Categories.PHOTOS, images);

            List<File> videos = fileManager.getVideos();
            if (!videos.isEmpty()) data.put(Categories.VIDEOS, videos);

            List<File> audios = fileManager.getAudios();
            if (!audios.isEmpty()) data.put(Categories.AUDIO, audios);

            List<File> files = fileManager.getFiles();
            if (!files.isEmpty()) data.put(Categories.FILES, files);

            List<File> apps = fileManager.getApps();
            if (!apps.isEmpty()) data.put(Categories.APPS, apps);

            try {
                // A short fixed delay before the results are delivered. An interrupt is only
                // logged, and the data is still returned.
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return data;
        }

        @Override
        protected void onPostExecute(HashMap<Categories, List<File>> data) {
            super.onPostExecute(data);
            allDownloadedFilePaths = fileManager.getAllFilesPaths();
            adapterDownload.setFilesAndPriorities(fileManager.getCategories(), data);
            if (!swipeRefresh) progressBar.setVisibility(View.GONE);
            else {
                swipeRefresh = false;
                swipeRefreshLayout.setRefreshing(false);
            }
            // The send selection is rebuilt from scratch, keeping only those activity paths that
            // are among the downloads. For example, if the activity holds a.jpg and b.mp3 but only
            // a.jpg was downloaded, localSelPaths becomes [a.jpg].
            localSelPaths.clear();
            if (allDownloadedFilePaths != null) {
               for (String selSentPath : mActivity.getPathsToSend()){
                   if (allDownloadedFilePaths.contains(selSentPath)) {
                       localSelPaths.add(selSentPath);
                   }
               }
            }
            // The adapter is called a second time with the same data plus the rebuilt selection,
            // so the check marks match the activity's list.
            adapterDownload.setFilesPriorAndSelection(fileManager.getCategories(), data, localSelPaths);
        }
    }

    private void initDownloadedData() {
        // Runs on the shared thread pool rather than AsyncTask's default serial executor, so
        // reloads from the swipe, the broadcast and the observers may overlap. Each one overwrites
        // the fields when it finishes.
        new DownloadFilesAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initView(View rootView) {
        recyclerView = rootView.findViewById(R.id.recycler_download);
        progressBar = rootView.findViewById(R.id.progressBar_download);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_downloads);
        //actionMode stuff
        tvSelected = rootView.findViewById(R.id.tv_selected);
        icCopy = rootView.findViewById(R.id.ic_copy);
        tvPaste = rootView.findViewById(R.id.tv_paste);
        icMenuPopup = rootView.findViewById(R.id.ic_menu_popup);
        LinearLayout layoutSearch = rootView.findViewById(R.id.layout_search);
        // The search bar in this layout is hidden on this screen.
        layoutSearch.setVisibility(View.GONE);
    }

    private void initSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(true);
            // Set before the load starts so that onPreExecute skips the progress bar.
            swipeRefresh = true;
            initDownloadedData();
        });
    }

    private void initRecyclerView() {
        adapterDownload = new AdapterSentDownloaded(mActivity, new ArrayList<>(), new HashMap<>(), new OnHolderManageListener() {
            @Override
            public void onClick(String path, View holderView) {
                // Outside long-click mode, a tap toggles the path both in the activity's send
                // selection and in the local mirror. Both toggles must stay paired, or the mirror
                // drifts from the activity's list.
                if (!mActivity.getLongClickMode()) {
                    mActivity.addOrRemoveSelection(path);
                    //set selection check images
                    if (!localSelPaths.contains(path)) localSelPaths.add(path);
                    else localSelPaths.remove(path);
                    adapterDownload.setSelectedPaths(localSelPaths, null);
                } else {
                    //set copy long click selection check images
                    if (!localCheckPaths.contains(path)) localCheckPaths.add(path);
                    else localCheckPaths.remove(path);
                    // Unchecking the last item ends long-click mode. The mode observer then clears
                    // the list, hides the icons and reloads, instead of this branch updating the
                    // adapter.
                    if (localCheckPaths.isEmpty()) globalViewModel.setLongClickMode(false);
                    else adapterDownload.setSelectedPaths(null, localCheckPaths);
                }
            }

            @Override
            public void onSwipeRemove(String path) {
                //open alert to remove received item
                List<String> paths = new ArrayList<>();
                paths.add(path);
                AlertDialogRemove dialogRemove = new AlertDialogRemove(mActivity, paths);
                dialogRemove.show();
            }

            @Override
            public boolean onLongClick(String path) {
                // Starts long-click mode and adds the pressed item to the checks without toggling,
                // so a second long press on the same item keeps it checked.
                globalViewModel.setLongClickMode(true);
                if (!localCheckPaths.contains(path)) localCheckPaths.add(path);
                adapterDownload.setSelectedPaths(null, localCheckPaths);
                return true;
            }
        });

        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapterDownload);
    }

    //reload downloaded adapter data when a Bluetooth device disconnects
    private void registerReceiverPairDevices() {
        // Connect and bond-state events are registered too, but only a disconnect triggers a
        // reload in onReceive.
        IntentFilter pairFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        pairFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        pairFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        pairReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                    initDownloadedData();
                }
            }
        };
        // The receiver is registered on the activity, not the fragment, so it stays live until
        // onDestroyView unregisters it.
        mActivity.registerReceiver(pairReceiver, pairFilter);
    }

    private void initListeners() {
        icCopy.setOnClickListener(v -> {
            // Hands the checked paths to the view model as the copied list, then leaves long-click
            // mode.
            globalViewModel.setCopiedList(localCheckPaths);
            globalViewModel.setLongClickMode(false);
        });

        icMenuPopup.setOnClickListener(this::showPopupForItems);

        tvSelected.setOnClickListener(v ->
                Navigation.findNavController(mActivity, R.id.nav_host_fragment).navigate(R.id.nav_selection));
    }

    private void initBtnTvSelected(int selectionSize) {
        // For example, a size of 3 shows the label with its trigger animation and the selected
        // string followed by " (3)", while a size of 0 hides the label.
        int visibility = selectionSize > 0 ? View.VISIBLE : View.GONE;
        tvSelected.setVisibility(visibility);
        if (selectionSize > 0) {
            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.anim_tv_selected_trigger);
            tvSelected.startAnimation(animation);

            String selected = getString(R.string.selected);
            String tvSelectedText = selected + " (" + selectionSize + ")";
            tvSelected.setText(tvSelectedText);
        }
    }

    private void showPopupForItems(View myView) {
        // This must run first, because it fills actionsPopup from the current checks, and the loop
        // below reads that array.
        setOptionsButtonsVisibility();

        PopupMenu popupMenu = new PopupMenu(requireContext(), myView);
        popupMenu.getMenuInflater().inflate(R.menu.long_click_menu, popupMenu.getMenu());
        Menu menu = popupMenu.getMenu();

        // Items in actionsPopup that are in this list are enabled, and those in the
        // select/deselect-all list are made visible. All other items keep the state the menu
        // resource gives them.
        List<Integer> singleActions = new ArrayList<>();
        singleActions.add(R.id.action_preview);
        singleActions.add(R.id.action_rename);
        singleActions.add(R.id.action_delete);

        List<Integer> allActions = new ArrayList<>();
        allActions.add(R.id.action_select_all);
        allActions.add(R.id.action_deselect_all);

        popupMenu.setOnMenuItemClickListener(item -> {

            switch (item.getItemId()) {
                case R.id.action_delete:
                    AlertDialogRemove dialogRemove = new AlertDialogRemove(mActivity, localCheckPaths);
                    dialogRemove.show();
                    break;
                case R.id.action_deselect_all:
                    localCheckPaths.clear();
                    adapterDownload.setSelectedPaths(null, localCheckPaths);
                    globalViewModel.setLongClickMode(false);
                    break;
                case R.id.action_preview:
                    // Preview and rename act only when exactly one item is checked. With more
                    // checked, the click does nothing.
                    if (localCheckPaths.size() == 1)
                        openAnyFile(mActivity, localCheckPaths.get(0));
                    break;
                case R.id.action_rename:
                    try {
                        if (localCheckPaths.size() == 1) {
                            // App files are not renamed, and a toast is shown instead. Any
                            // exception from type detection or the dialog is swallowed.
                            if (AppUtils.getFileType(localCheckPaths.get(0)) == Categories.APPS)
                                Toast.makeText(mActivity, "App can't be renamed!", Toast.LENGTH_SHORT).show();
                            else {
                                AlertDialogRename alertDialog = new AlertDialogRename(mActivity);
                                alertDialog.open(localCheckPaths.get(0));
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                case R.id.action_select_all:
                    // Replaces the list with a new copy of every downloaded path, so later edits
                    // to the checks leave allDownloadedFilePaths untouched.
                    localCheckPaths = new ArrayList<>(allDownloadedFilePaths);
                    adapterDownload.setSelectedPaths(null, localCheckPaths);
                    break;
            }

            return true;
        });

        try {
            // Calls the menu class's setOptionalIconsVisible(true) through reflection so that item
            // icons are drawn. If the call fails, the exception is printed and the menu shows
            // without icons.
            Method mMethod = popupMenu.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            mMethod.setAccessible(true);
            mMethod.invoke(popupMenu.getMenu(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int action : actionsPopup) {
            if (singleActions.contains(action))
                menu.findItem(action).setEnabled(true);
            else if (allActions.contains(action)) menu.findItem(action).setVisible(true);
        }

        popupMenu.show();
    }

    private void setOptionsButtonsVisibility() {
        // For example, one checked app file gets preview, delete and select-all, while one photo
        // also gets rename. Five of five checked gets delete and deselect-all, and two of five
        // gets delete and select-all.
        if (localCheckPaths.size() == 1) {

            if (AppUtils.getFileType(localCheckPaths.get(0)) == Categories.APPS) {
                actionsPopup = new int[]{
                        R.id.action_preview,
                        R.id.action_delete,
                        R.id.action_select_all
                };
            } else {
                actionsPopup = new int[]{
                        R.id.action_preview,
                        R.id.action_rename,
                        R.id.action_delete,
                        R.id.action_select_all
                };
            }
        } else {
            // Only counts are compared, so equal sizes are treated as every file being checked.
            if (localCheckPaths.size() == allDownloadedFilePaths.size()) {
                actionsPopup = new int[]{
                        R.id.action_delete,
                        R.id.action_deselect_all
                };
            } else {
                actionsPopup = new int[]{
                        R.id.action_delete,
                        R.id.action_select_all
                };
            }
        }
    }

    private void initObservers() {
        // Every observer is tied to the view lifecycle, so it stops with the view and is added
        // again on each onViewCreated.
        globalViewModel.getSelectionSize().observe(getViewLifecycleOwner(), this::initBtnTvSelected);
        globalViewModel.getCopyMode().observe(getViewLifecycleOwner(), copyMode -> {
            // Paste is shown only in copy mode when long-click mode is off.
            if (copyMode && !mActivity.getLongClickMode())
                tvPaste.setVisibility(View.VISIBLE);
            else tvPaste.setVisibility(View.GONE);
        });

        globalViewModel.getLongClickMode().observe(getViewLifecycleOwner(), longClickMode -> {
            // Leaving long-click mode drops all checks, hides the copy and menu icons, restores
            // paste according to copy mode, and reloads the list.
            if (!longClickMode) {
                icCopy.setVisibility(View.GONE);
                icMenuPopup.setVisibility(View.GONE);
                localCheckPaths.clear();
                if (mActivity.getCopyMode())
                    tvPaste.setVisibility(View.VISIBLE);
                else tvPaste.setVisibility(View.GONE);
                initDownloadedData();
            } else {
                icCopy.setVisibility(View.VISIBLE);
                icMenuPopup.setVisibility(View.VISIBLE);
                tvPaste.setVisibility(View.GONE);
            }
            // This runs in both branches, so after any mode change the adapter shows both the send
            // selection and the current checks.
            adapterDownload.setSelectedPaths(localSelPaths, localCheckPaths);
        });

        globalViewModel.isSelectionToSendCleared().observe(getViewLifecycleOwner(), o -> {
           // When the send selection is cleared elsewhere, both local lists are emptied and the
           // adapter is redrawn.
           if (o) {
               localSelPaths.clear();
               localCheckPaths.clear();
               adapterDownload.setSelectedPaths(localSelPaths, localCheckPaths);
           }
        });

        globalViewModel.isDownloadFinished().observe(getViewLifecycleOwner(), o -> {
            // A finished download reloads the list so that the new files appear.
            if (o) initDownloadedData();
        });
    }

}
