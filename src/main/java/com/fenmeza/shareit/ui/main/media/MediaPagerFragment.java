/*
 * Shows one media category of the container's pager (photos, videos or music) as a selectable
 * list, and keeps its selection in step with state held by the activity and the parent container.
 * File lists arrive through LiveData in a view model shared with the parent. Each delivery
 * rebuilds mediaPaths and filters the activity's send list down to the files on this page. A plain
 * tap toggles a file in the send selection. A long tap switches on long-click mode, where taps
 * toggle checked files held by the parent and a popup offers preview, delete, and select or
 * deselect all. Music pages also get a debounced search on title and artist tags that runs as a
 * background task.
 */
package com.fenmeza.shareit.ui.main.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenmeza.shareit.R;
import com.fenmeza.shareit.models.Categories;
import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.dialogs.AlertDialogRemove;
import com.fenmeza.shareit.ui.dialogs.AlertDialogRename;
import com.fenmeza.shareit.ui.main.GlobalViewModel;
import com.fenmeza.shareit.ui.main.MainActivity;
import com.fenmeza.shareit.ui.main.OnHolderManageListener;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class MediaPagerFragment extends Fragment implements AppUtils {

    /**
     * Host activity; onAttach casts the context to it, so the page can only attach to a
     * MainActivity.
     */
    private MainActivity mActivity;
    private RecyclerView recyclerView;
    /**
     * This page's share of the activity's paths to send, filtered to mediaPaths; it is rebuilt
     * from the activity rather than owned here.
     */
    private List<String> localSelMediaPaths = new ArrayList<>();
    /**
     * This page's share of the parent's checked paths in long-click mode; the parent holds the
     * full list for all pages.
     */
    private List<String> localCheckMediaPaths = new ArrayList<>();
    private Categories type;
    private AdapterMedia adapterMedia;
    private GlobalViewModel globalViewModel;
    private MediaViewModel mediaViewModel;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MediaContainerFragment parentFragment;
    private AppCompatEditText search;
    private ProgressBar progressBar;
    private AppCompatTextView tvPaste,tvSelected;
    private AppCompatImageView icCopy,icMenuPopup;
    /**
     * Last file list delivered by the observer; the search task filters it, and returns it as it
     * is for an empty query.
     */
    private List<File> mediaFiles;
    /**
     * True from the start of a swipe until the refreshed list is shown; while it is true, search
     * runs leave the page progress bar alone and end the swipe indicator instead.
     */
    private boolean swipeMode;
    /**
     * Time of the latest keystroke in the search box, read by the debounce timer on each tick.
     */
    private long lastInputTime;
    private String typedInSearch;
    /**
     * Paths of mediaFiles in the same order; null until the first delivery, which the sync methods
     * check for.
     */
    private List<String> mediaPaths;
    /**
     * Menu ids the popup enables or shows; recomputed by setOptionsButtonsVisibility before each
     * popup is built.
     */
    private int[] actionsPopup;

    /** The system recreates a page through this; the category comes back from its arguments. */
    public MediaPagerFragment() {
    }

    /**
     * Used by the pager adapter; the category is stored in the arguments bundle under "type",
     * where onAttach reads it.
     */
    MediaPagerFragment(Categories type) {
        Bundle args = new Bundle();
        args.putSerializable("type", type);
        setArguments(args);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) context;
        // requireArguments throws if no bundle was set; the category must be known before the view
        // is built, because it picks the layout manager, the search bar and the observed list.
        type = (Categories) requireArguments().getSerializable("type");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initializing ViewModels
        globalViewModel = new ViewModelProvider(mActivity).get(GlobalViewModel.class);
        // The media view model is scoped to the parent container, so all three pages observe one
        // instance. The page must be a child of a MediaContainerFragment, because later steps call
        // parentFragment and mediaViewModel directly.
        if(getParentFragment()!= null){
            parentFragment = (MediaContainerFragment) getParentFragment();
            mediaViewModel = new ViewModelProvider(parentFragment).get(MediaViewModel.class);
        }
        return inflater.inflate(R.layout.fragment_media_pager, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: views must be found first, and the adapter must exist before the
        // observers, which push data into it.
        initViews(view);
        initRecyclerView();
        initObservers();
        initButtonsOnLongClick();
        initSwipeRefresh();
        initTvSelectionListener();
    }

    @Override
    public void onResume() {

        super.onResume();
        // The send and checked lists live in the activity and parent and can change while another
        // tab is current, so this page's filtered copies are rebuilt on every resume and passed to
        // the adapter with the current mode.
        initLocalSelPathsFromActivity();
        initLocalCheckedPathsFromParent();
        adapterMedia
                .setSelectedPathsToSend(localSelMediaPaths,localCheckMediaPaths,mActivity.getLongClickMode());
    }

    /**
     * Keeps only the activity's paths that belong to this page; for example, if the activity holds
     * one photo and one song, the music page keeps just the song.
     */
    private void initLocalSelPathsFromActivity(){
        localSelMediaPaths.clear();
        /*
          mediaPaths stays null until the media files have been loaded,
          so it is only used when not null
        */
        if(mediaPaths!=null){
            for (String itemPath : mActivity.getPathsToSend()) {
                if (mediaPaths.contains(itemPath)) {
                    localSelMediaPaths.add(itemPath);
                }
            }
        }
    }

    private void initLocalCheckedPathsFromParent(){
        localCheckMediaPaths.clear();
        /*
          mediaPaths stays null until the media files have been loaded,
          so it is only used when not null
        */
        if(mediaPaths!=null){
            for (String itemPath : parentFragment.getCheckedPaths()) {
                if (mediaPaths.contains(itemPath)) {
                    localCheckMediaPaths.add(itemPath);
                }
            }
        }
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.recycler_media);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_media);
        search = view.findViewById(R.id.et_search);
        progressBar = view.findViewById(R.id.progressBar_media_pager);

        tvPaste = view.findViewById(R.id.tv_paste);
        icCopy = view.findViewById(R.id.ic_copy);

        tvSelected = view.findViewById(R.id.tv_selected);

        icMenuPopup = view.findViewById(R.id.ic_menu_popup);
        icMenuPopup.setOnClickListener(v -> showPopupForItems(v));

        // shows the "selected" button with the current selection count
        initBtnTvSelected(mActivity.getPathsToSend().size());
        // the search view should be displayed only when selecting Music Files
        LinearLayout linearSearchBar= view.findViewById(R.id.layout_search);
        if (type == Categories.AUDIO) {
            linearSearchBar.setVisibility(View.VISIBLE);
            initSearchBar();
        } else {
            linearSearchBar.setVisibility(View.GONE);
        }
    }

    private void initSwipeRefresh(){
        swipeRefreshLayout.setOnRefreshListener(() -> {
            /*
             * swipeMode has to be set before calling refreshDataFromSwipe()
             * because the audio files observer checks it
             */
            swipeRefreshLayout.setRefreshing(true);
            swipeMode = true;
            // The swipe indicator is turned off by the swipeRefreshing observer, or by the search
            // task's onPostExecute when search text is present.
            parentFragment.refreshDataFromSwipe();
        });
    }

    private void initButtonsOnLongClick(){

        //BtnCopy
        icCopy.setOnClickListener(v -> {
            // Copy hands the parent's checked paths to the global view model and leaves long-click
            // mode; with nothing checked it only shows a toast.
            if (!parentFragment.getCheckedPaths().isEmpty()) {
                globalViewModel.setCopiedList(parentFragment.getCheckedPaths());
                globalViewModel.setLongClickMode(false);
            } else {
                Toast.makeText(mActivity, "No selected app to copy.",
                        Toast.LENGTH_SHORT).show();
            }
        });

        //BtnPaste
        tvPaste.setTextColor(getResources().getColor(R.color.textPasteColorInActive));
    }

    private void initRecyclerView(){
        // The adapter starts with an empty list and is filled when the observer for this category
        // delivers files.
        adapterMedia = new AdapterMedia(mActivity, this.type,
                new ArrayList<>(), new OnHolderManageListener() {
            @Override
            public void onSwipeRemove(String filePath) {

            }
            @Override
            public void onClick(String filePath, View view) {

                // Outside long-click mode a tap toggles the file in the activity's send selection
                // and mirrors the toggle locally, so the local list stays equal to the activity's
                // list filtered to this page.
                if (!mActivity.getLongClickMode()) {
                    mActivity.addOrRemoveSelection(filePath);
                    if (!localSelMediaPaths.contains(filePath)) {
                        localSelMediaPaths.add(filePath);
                    } else {
                        localSelMediaPaths.remove(filePath);
                    }
                    adapterMedia
                            .setSelectedPathsToSend(localSelMediaPaths,null,mActivity.getLongClickMode());
                } else {
                    // In long-click mode a tap toggles the checked state in the parent and
                    // locally, then recomputes the popup actions, since they depend on how many
                    // items are checked.
                    parentFragment.addOrRemoveCheckedPath(filePath);
                    if(!localCheckMediaPaths.contains(filePath)){
                        localCheckMediaPaths.add(filePath);
                    }else {
                        localCheckMediaPaths.remove(filePath);
                    }
                    adapterMedia
                            .setSelectedPathsToSend(null,localCheckMediaPaths,mActivity.getLongClickMode());
                    setOptionsButtonsVisibility();
                }

            }
            @Override
            public boolean onLongClick(String filePath) {
                // A long tap turns long-click mode on for every observer of the global view model
                // and checks the pressed file in the parent and locally.
                globalViewModel.setLongClickMode(true);
                parentFragment.addOrRemoveCheckedPath(filePath);
                localCheckMediaPaths.add(filePath);
                adapterMedia
                        .setSelectedPathsToSend(null,localCheckMediaPaths,mActivity.getLongClickMode());
                setOptionsButtonsVisibility();
                return true;
            }
        });
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager;
        // Photos and videos show as a three-column grid, music as a single-column list.
        boolean gridMode = type == Categories.PHOTOS || type == Categories.VIDEOS;
        layoutManager = gridMode ? new GridLayoutManager(mActivity, 3,
                RecyclerView.VERTICAL, false)
                : new LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapterMedia);
    }

    /**
     * Debounces the search: each keystroke records the query and its time, and one timer at a time
     * waits for a pause before a search is launched.
     */
    @SuppressLint("StaticFieldLeak")
    private void initSearchBar(){

        search.addTextChangedListener(new TextWatcher() {
            // True when no debounce timer is running; keystrokes made while a timer runs only
            // update typedInSearch and lastInputTime.
            private boolean isSearchCompleted = true;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                typedInSearch = s.toString();
                lastInputTime = Calendar.getInstance().getTimeInMillis();
                if (isSearchCompleted) {
                    // Ticks every 20 ms and launches the search once more than 700 ms have passed
                    // without a keystroke. For example, typing "a" at 0 ms and "ab" at 300 ms
                    // starts a single timer, which searches "ab" at about 1000 ms.
                    new CountDownTimer(2 * 60 * 1000, 20) {
                        @SuppressLint("StaticFieldLeak")
                        public void onTick(long millisUntilFinished) {
                            long diffTime = Calendar.getInstance().getTimeInMillis() - lastInputTime;
                            if (diffTime > 700) {
                                // One search after another, so an older query's result never
                                // replaces a newer one.
                                new MusicNameAsyncTask()
                                        .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                                                typedInSearch);
                                isSearchCompleted = true;
                                cancel();
                            }
                        }

                        public void onFinish() {

                        }
                    }.start();
                }
                // Set after a timer may have been started, so later keystrokes reuse the running
                // timer; the tick sets it back to true once the search is launched.
                isSearchCompleted = false;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initObservers(){

        // Each page observes only the list for its own category.
        switch (type) {
            case PHOTOS:
                // Each non-null delivery rebuilds mediaPaths in list order, filters the activity's
                // send selection against it, fills the adapter and hides the container's progress
                // bar.
                mediaViewModel.getPhotos()
                        .observe(getViewLifecycleOwner(), mediaFiles -> {
                            if (mediaFiles != null) {
                                this.mediaFiles = mediaFiles;
                                mediaPaths = new ArrayList<>();
                                for (File f : mediaFiles) {
                                    mediaPaths.add(f.getPath());
                                }
                                initLocalSelPathsFromActivity();
                                adapterMedia.setMediaFiles(mediaFiles);
                                adapterMedia
                                        .setSelectedPathsToSend(localSelMediaPaths,
                                                null,mActivity.getLongClickMode());
                                parentFragment.progressBar.setVisibility(View.GONE);
                            }
                        });
                break;
            case VIDEOS:
                mediaViewModel.getVideos()
                        .observe(getViewLifecycleOwner(), mediaFiles -> {
                            if (mediaFiles != null) {
                                this.mediaFiles = mediaFiles;
                                mediaPaths = new ArrayList<>();
                                for (File f : mediaFiles) {
                                    mediaPaths.add(f.getPath());
                                }
                                initLocalSelPathsFromActivity();
                                adapterMedia
                                        .setMediaFiles(mediaFiles);
                                adapterMedia
                                        .setSelectedPathsToSend(localSelMediaPaths,
                                                null,mActivity.getLongClickMode());
                                parentFragment.progressBar.setVisibility(View.GONE);
                            }
                        });
                break;
            case AUDIO:
                mediaViewModel.getAudios()
                        .observe(getViewLifecycleOwner(), mediaFiles -> {
                            if (mediaFiles != null) {
                                this.mediaFiles = mediaFiles;
                                // Sorted in place by file name, ignoring case, before mediaPaths
                                // is built so the paths follow the sorted order; for example,
                                // "apple.mp3" comes before "Banana.mp3".
                                Collections.sort(mediaFiles,
                                        (file1, file2) -> file1.getName()
                                                .toUpperCase()
                                                .compareTo(file2.getName().toUpperCase()));
                                mediaPaths = new ArrayList<>();
                                for (File f : mediaFiles) {
                                    mediaPaths.add(f.getPath());
                                }
                                initLocalSelPathsFromActivity();
                                /*
                                 * When refreshed by swipe while a search text is typed,
                                 * the search is run again on the new files
                                 */
                                if(swipeMode && search.getText() != null && !search.getText().toString().equals("")){
                                    String searchText = search.getText().toString();
                                    // In this branch the adapter is left to the task, which fills
                                    // it with the matches, ends the swipe indicator and clears
                                    // swipeMode.
                                    new MusicNameAsyncTask()
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchText);
                                }else{
                                    adapterMedia
                                            .setMediaFiles(mediaFiles);
                                    adapterMedia
                                            .setSelectedPathsToSend(localSelMediaPaths,
                                                    null,mActivity.getLongClickMode());
                                    parentFragment.progressBar.setVisibility(View.GONE);
                                }
                            }
                        });
                break;
        }

        // Long-click mode shows the copy and popup buttons and hides paste. Leaving it drops this
        // page's checks and shows paste only while copy mode is on. Either way the adapter is
        // redrawn with the new mode.
        globalViewModel.getLongClickMode().observe(getViewLifecycleOwner(), longClickMode -> {
            if (longClickMode) {// on long click
                icCopy.setVisibility(View.VISIBLE);
                icMenuPopup.setVisibility(View.VISIBLE);
                tvPaste.setVisibility(View.GONE);
            } else {
                // long click mode turned off
                localCheckMediaPaths.clear();
                icCopy.setVisibility(View.GONE);
                icMenuPopup.setVisibility(View.GONE);
                if(mActivity.getCopyMode()){
                    tvPaste.setVisibility(View.VISIBLE);
                }else {
                    tvPaste.setVisibility(View.GONE);
                }
            }
            adapterMedia
                    .setSelectedPathsToSend(localSelMediaPaths,localCheckMediaPaths,longClickMode);
        });

        // Paste is shown only in copy mode and outside long-click mode, which matches the
        // long-click observer.
        globalViewModel.getCopyMode().observe(getViewLifecycleOwner(), copyMode -> {
            if (copyMode && !mActivity.getLongClickMode()) {
                tvPaste.setVisibility(View.VISIBLE);
            } else {
                tvPaste.setVisibility(View.GONE);
            }
        });

        // When the send selection is cleared elsewhere, both local lists are emptied and the
        // adapter is redrawn outside long-click mode.
        globalViewModel.isSelectionToSendCleared().observe(getViewLifecycleOwner(),sendPathsCleared -> {
            if(sendPathsCleared){
                localSelMediaPaths.clear();
                localCheckMediaPaths.clear();
                adapterMedia
                        .setSelectedPathsToSend(localSelMediaPaths,localCheckMediaPaths,false);
            }
        });

        // False marks the end of a swipe refresh. With search text present, swipeMode stays true
        // so the rerun search ends the indicator; otherwise swipeMode is cleared and the indicator
        // stops here.
        mediaViewModel.getSwipeRefreshing().observe(getViewLifecycleOwner(), swipeRefreshing -> {
            if (!swipeRefreshing) {
                swipeMode = search.getText() != null && !search.getText().toString().equals("");
                if (!swipeMode) {
                    swipeRefreshLayout.setRefreshing(false);
                }// else the search task stops the refreshing when done
            }
        });

        // The selected button follows the size of the global selection, the same count initViews
        // starts from.
        globalViewModel.getSelectionSize().observe(getViewLifecycleOwner(),
                selectionSize -> initBtnTvSelected(selectionSize));
    }

    private void showPopupForItems(View view){

        // The available actions depend on how many items are currently checked, so they are
        // recomputed before the menu is built.
        setOptionsButtonsVisibility();
        // popup menu with the actions for the checked items
        PopupMenu popupMenu = new PopupMenu(requireContext(), view);

        popupMenu.getMenuInflater().inflate(R.menu.long_click_menu,
                popupMenu.getMenu());
        Menu menu = popupMenu.getMenu();
        List<Integer> previewOrDelete = new ArrayList<>();
        previewOrDelete.add(R.id.action_preview);
        previewOrDelete.add(R.id.action_delete);
        List<Integer> selectActions = new ArrayList<>();
        selectActions.add(R.id.action_select_all);
        selectActions.add(R.id.action_deselect_all);
        menu.removeItem(R.id.action_rename);
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_preview:
                    if (parentFragment.getCheckedPaths().size() == 1) {
                        // here 0 is fixed because preview action is set only on single item
                        openAnyFile(mActivity,
                                parentFragment.getCheckedPaths().get(0));
                    }
                    break;
                case R.id.action_rename:
                    try {
                        if (parentFragment.getCheckedPaths().size() == 1) {
                            // here 0 is fixed because rename action is set only on single item
                            new AlertDialogRename(mActivity).open(
                                    parentFragment.getCheckedPaths().get(0));
                        }
                    } catch (Exception ignored) {

                    }
                    break;
                case R.id.action_delete:
                    // Delete gets the parent's whole checked list, not only this page's share.
                    new AlertDialogRemove(mActivity,
                            parentFragment.getCheckedPaths()).show();
                    break;
                case R.id.action_select_all:
                    // Select all checks every path on this page through a new list, so later edits
                    // to the checks do not change mediaPaths, and adds them to the parent's list.
                    localCheckMediaPaths = new ArrayList<>(mediaPaths);
                    adapterMedia
                            .setSelectedPathsToSend(null,localCheckMediaPaths,true);
                    parentFragment.addAllChecked(localCheckMediaPaths);
                    break;
                case R.id.action_deselect_all:
                    localCheckMediaPaths.clear();
                    adapterMedia
                            .setSelectedPathsToSend(null,localCheckMediaPaths,true);
                    // Deselect all removes only this page's paths from the parent, so checks on
                    // other pages stay.
                    parentFragment.removeAllChecked(new ArrayList<>(mediaPaths));
                    break;
            }
            return true;
        });
        try {
            // The flag that shows icons in the popup is set by reflection on the menu's own class;
            // if the lookup or the call fails, the error is printed and the popup is still shown.
            Method method =
                    popupMenu.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible",
                            boolean.class);
            method.setAccessible(true);
            method.invoke(popupMenu.getMenu(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Listed preview or delete items are enabled and listed select or deselect items are made
        // visible; items not in actionsPopup keep the state the menu resource gives them.
        for (int action : actionsPopup) {
            if (previewOrDelete.contains(action)) {
                menu.findItem(action).setEnabled(true);
            } else if (selectActions.contains(action)) {
                menu.findItem(action).setVisible(true);
            }
        }
        popupMenu.show();
    }

    /**
     * Picks actions from the check count: with 1 checked, preview, rename, delete and select all;
     * with every path checked, for example 5 of 5, delete and deselect all; otherwise delete and
     * select all. The single-item branch is tested first, so 1 of 1 gets select all.
     */
    private void setOptionsButtonsVisibility(){
        if(localCheckMediaPaths.size() == 1){
            actionsPopup = new int[] {
                    R.id.action_preview,
                    R.id.action_rename,
                    R.id.action_delete,
                    R.id.action_select_all
            };
        }else if(localCheckMediaPaths.size() == mediaPaths.size() ){
            actionsPopup = new int[] {
                    R.id.action_delete,
                    R.id.action_deselect_all
            };
        }else{
            actionsPopup = new int[] {
                    R.id.action_delete,
                    R.id.action_select_all
            };
        }
    }

    /**
     * Filters mediaFiles by a prefix of the title or artist tag, ignoring case, off the main
     * thread, then shows the result in the adapter.
     */
    private class MusicNameAsyncTask extends AsyncTask<String, Void, List<File>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // During a swipe the swipe indicator already shows progress, so the page progress bar
            // stays hidden.
            if(!swipeMode) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<File> doInBackground(String... params) {
            String nameTyped = params[0];
            List<File> matches = new ArrayList<>();

            if (nameTyped == null || nameTyped.equals("")) {
                // A null or empty query gives back the full list unfiltered.
                return mediaFiles;
            }

            if (mediaFiles != null) {
                nameTyped = nameTyped.toUpperCase();

                for (File file : mediaFiles) {
                    // One retriever per file, released once both tags have been read. A file that
                    // cannot be read gives no tags, so it does not match.
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        mmr.setDataSource(mActivity, Uri.fromFile(file));
                    } catch (Exception ignored) {
                    }

                    String title = null;
                    String artist = null;

                    try {
                        title = mmr
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                                .toUpperCase();
                    } catch (Exception ignored) {
                    }
                    try {
                        artist = mmr
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                .toUpperCase();
                    } catch (Exception ignored) {
                    }
                    try {
                        mmr.release();
                    } catch (Exception ignored) {
                    }

                    // Prefix match on either tag: for example, the query "be" becomes "BE" and
                    // matches a title "Best Day", but not a title "Maybe".
                    if (title != null && title.startsWith(nameTyped)
                            || (artist != null && artist.startsWith(nameTyped))) {
                        matches.add(file);
                    }
                }
            }
            return matches;
        }

        @Override
        protected void onPostExecute(List<File> files) {
            super.onPostExecute(files);
            // On the swipe path this also clears swipeMode, stops the swipe indicator and applies
            // the send selection again, since the list was replaced.
            adapterMedia.setMediaFiles(files);
            if(!swipeMode) {
                progressBar.setVisibility(View.GONE);
            }else{
                swipeMode = false;
                swipeRefreshLayout.setRefreshing(false);
                adapterMedia
                        .setSelectedPathsToSend(localSelMediaPaths,null,mActivity.getLongClickMode());
            }
        }
    }

    private void initTvSelectionListener(){
        // Opens the selection screen through the activity's navigation host.
        tvSelected.setOnClickListener(v -> Navigation
                .findNavController(mActivity,
                        R.id.nav_host_fragment).navigate(R.id.nav_selection));
    }

    /**
     * Hidden at zero; otherwise plays the trigger animation and labels the button with the
     * selected string followed by the count, for example " (3)" for three paths.
     */
    private void initBtnTvSelected(int selectionSize){
        tvSelected.setVisibility(selectionSize > 0? View.VISIBLE : View.GONE);
        if (selectionSize > 0) {
            Animation anim = AnimationUtils
                    .loadAnimation(mActivity, R.anim.anim_tv_selected_trigger);
            tvSelected.startAnimation(anim);
            String btnText = getString(R.string.selected) + " (" + selectionSize + ")";
            tvSelected.setText(btnText);
        }
    }
}
