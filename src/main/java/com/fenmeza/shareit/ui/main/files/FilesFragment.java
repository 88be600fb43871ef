/*
 * Shows a browsable list of the folders and files under the device's external storage root. The
 * user can open folders, mark files to send, search by name prefix and, after a long press, copy,
 * paste, rename, delete or create folders. Folder loads run in FilesDataAsync, which lists and
 * sorts a directory off the main thread and then hands the adapter its contents and the per-folder
 * path lists; searches and pastes run as their own AsyncTasks and end by refreshing the same
 * adapter. Two selection lists are kept: localSelPaths mirrors the activity's send list for the
 * shown folder, and localCheckPaths holds long-press checks. Flags shared through the activity and
 * GlobalViewModel (long-click mode, copy mode, selection size) decide which buttons show, through
 * LiveData observers registered right after the first folder load starts.
 */
package com.fenmeza.shareit.ui.main.files;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class FilesFragment extends Fragment implements AppUtils {

    private FilesViewModel viewModel;
    private GlobalViewModel globalViewModel;
    private MainActivity mActivity;

    /**
     * Storage root: the first folder opened, the root of every search, and the level where going
     * back stops.
     */
    private File externalStorageDirectory;
    /**
     * Last directory accepted by openFolderAsync; null until the first load starts. Refresh,
     * paste, new folder and back navigation all act on it.
     */
    private File currentFileDirectory;
    private RecyclerView recyclerView;
    private AdapterFiles adapterFiles;
    private ProgressBar progressBar;
    private AppCompatImageView icMenuPopup;
    private AppCompatImageView icCopy;
    private AppCompatEditText etSearch;
    private AppCompatTextView tvPaste;
    private AppCompatTextView tvSelected;
    private AppCompatImageView icNewFolder;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Paths in the shown folder that are also in the activity's send list; each finished folder
     * load replaces this list.
     */
    private List<String> localSelPaths;
    /**
     * Paths checked in long-click mode; the long-click observer clears it when that mode turns
     * off.
     */
    private List<String> localCheckPaths;
    /**
     * Every path of the folder last loaded, in listFiles order; "select all" copies from it.
     */
    private List<String> currentDirectoryAllFilesPaths;

    /**
     * Menu item ids to enable or show in the popup, rebuilt by setOptionsButtonsVisibility before
     * each popup opens.
     */
    private int[] actionsPopup;

    /**
     * Upper-cased search text, written on each keystroke and read by the debounce timer when it
     * fires.
     */
    private String typedInSearch;
    /**
     * Time in ms of the latest keystroke; the timer measures the pause since this moment.
     */
    private long lastInputTime;
    /**
     * True while a pull-to-refresh runs; tasks then leave the progress bar alone and instead stop
     * the spinner and reset this flag.
     */
    private boolean swipeRefreshMode;


    /**
     * Resolves the storage root when the fragment object is built, before any view exists.
     */
    public FilesFragment() {
        externalStorageDirectory = Environment.getExternalStorageDirectory();
        localSelPaths = new ArrayList<>();
        localCheckPaths = new ArrayList<>();
        currentDirectoryAllFilesPaths = new ArrayList<>();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast ties this fragment to MainActivity; attaching it to any other host throws
        // ClassCastException.
        mActivity = (MainActivity) context;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // FilesViewModel is scoped to this fragment, but GlobalViewModel is scoped to the
        // activity, so its state outlives this view and is shared with other screens.
        viewModel = new ViewModelProvider(this).get(FilesViewModel.class);
        globalViewModel = new ViewModelProvider(mActivity).get(GlobalViewModel.class);
        return inflater.inflate(R.layout.fragment_files, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be found before the adapter and listeners use them. The first load starts
        // before the observers exist; if the long-click observer then delivers false while copy
        // mode is off, it loads the same folder again.
        initViews(view);
        initRecyclerView();
        initSwipeRefresh();
        initButtonsOnLongClick();
        initTvSelectionListener();
        initSearchBar();
        openFolderAsync(externalStorageDirectory);
        initObservers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the activity which destination is showing on every resume and refreshes its
        // transfer cards.
        mActivity.setCurFragmentId(R.id.nav_files);
        mActivity.setTransferCardViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets the shared flags when the view goes away, so the next screen does not start in
        // directory mode or long-click mode.
        mActivity.setInFileDirectoryMode(false);
        globalViewModel.setLongClickMode(false);
    }

    private void initViews(@NonNull View view) {
        mActivity.setButtonsVisibility(true);
        progressBar = view.findViewById(R.id.progressBar_files);
        recyclerView = view.findViewById(R.id.recycler_files);
        etSearch = view.findViewById(R.id.et_search);
        tvPaste = view.findViewById(R.id.tv_paste);
        tvSelected = view.findViewById(R.id.tv_selected);
        initBtnTvSelected(mActivity.getPathsToSend().size());   //size of the list of paths selected to send
        icCopy = view.findViewById(R.id.ic_copy);
        icNewFolder = view.findViewById(R.id.ic_new_folder);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_files);
        icMenuPopup = view.findViewById(R.id.ic_menu_popup);
        icMenuPopup.setOnClickListener(v -> showPopupForItems(v));
    }

    private void initSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The flag is set before the load so that FilesDataAsync, or the search it starts,
            // stops the spinner instead of toggling the progress bar.
            swipeRefreshMode = true;
            swipeRefreshLayout.setRefreshing(true);
            openFolderAsync(currentFileDirectory);
        });
    }

    private void initButtonsOnLongClick() {
        //Copy button
        icCopy.setOnClickListener(view -> {
            // Stores the checked paths as the copy list, then leaves long-click mode; that
            // observer clears the checks and shows the paste button if the activity reports copy
            // mode.
            globalViewModel.setCopiedList(localCheckPaths);
            globalViewModel.setLongClickMode(false);
        });

        // NewFolder button
        icNewFolder.setVisibility(View.VISIBLE);
        icNewFolder.setOnClickListener(view -> {
            openAlertDialogCreateNewFolder();
        });

        //Paste button
        tvPaste.setTextColor(getResources().getColor(R.color.textPasteColorActive));
        tvPaste.setOnClickListener(view -> {
            // Copies the activity's copy list into the folder shown now, on the thread pool.
            List<String> pathsToCopy = mActivity.getPathsToCopy();
            new CopyPasteAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pathsToCopy);
        });
    }

    private void initRecyclerView() {
        adapterFiles = new AdapterFiles(mActivity, new ArrayList<>(), new OnHolderManageListener() {
            @Override
            public void onClick(String path, View view) {
                // In normal mode a tap opens a folder or toggles a file in the send list; in
                // long-click mode it toggles the item's check instead.
                if (!mActivity.getLongClickMode()) {
                    File file = new File(path);
                    if (file.isDirectory())
                        openFolderAsync(file);
                    else {
                        // The activity's send list and localSelPaths are toggled together, so the
                        // highlight matches what will be sent.
                        mActivity.addOrRemoveSelection(path);
                        if (!localSelPaths.contains(path))
                            localSelPaths.add(path);
                        else
                            localSelPaths.remove(path);
                        // Only the send selection is passed here; the checked-list argument is
                        // null.
                        adapterFiles.setSelectedPaths(localSelPaths, null);
                    }
                } else {
                    if (!localCheckPaths.contains(path))
                        localCheckPaths.add(path);
                    else
                        localCheckPaths.remove(path);
                    // Unchecking the last item leaves long-click mode; e.g. checking A and tapping
                    // A again empties the list and the mode turns off.
                    if (localCheckPaths.isEmpty())
                        globalViewModel.setLongClickMode(false);
                    else
                        adapterFiles.setSelectedPaths(null, localCheckPaths);
                }
            }

            @Override
            public boolean onLongClick(String path) {
                // A long press enters long-click mode and checks the item; long-pressing an item
                // that is already checked leaves it checked, unlike a tap.
                globalViewModel.setLongClickMode(true);
                if (!localCheckPaths.contains(path))
                    localCheckPaths.add(path);
                adapterFiles.setSelectedPaths(null, localCheckPaths);
                return true;
            }

            @Override
            public void onSwipeRemove(String path) {

            }
        });
        recyclerView.setAdapter(adapterFiles);
    }

    private void initSearchBar() {
        etSearch.addTextChangedListener(new TextWatcher() {
            // True when no debounce timer is running, so the next keystroke starts one; each
            // keystroke sets it false and the timer sets it true once it launches a search.
            private boolean isSearchCompleted;

            {
                isSearchCompleted = true;
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                typedInSearch = charSequence.toString().toUpperCase();
                lastInputTime = Calendar.getInstance().getTimeInMillis();
                if (isSearchCompleted) {
                    // starts the search once typing has paused for 700 ms
                    CountDownTimer countDownTimer = new CountDownTimer(120000, 20) {
                        @Override
                        public void onTick(long l) {
                            if (Calendar.getInstance().getTimeInMillis() - lastInputTime > 700) {
                                // Reads the field when the timer fires, not the text from when it
                                // started, so the latest query is searched. Searches run one after
                                // another, so an older query's result never replaces a newer one.
                                new SearchAsyncTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, typedInSearch);
                                isSearchCompleted = true;
                                this.cancel();
                            }
                        }

                        @Override
                        public void onFinish() {

                        }
                    };
                    countDownTimer.start();
                }
                // Runs after the check, so the keystroke that starts a timer also marks a search
                // as pending; later keystrokes only update typedInSearch and lastInputTime.
                isSearchCompleted = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Searches file names by prefix and puts the matches in the adapter, using the same progress
     * and refresh rules as folder loads.
     */
    public class SearchAsyncTask extends AsyncTask<String, Void, List<File>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!swipeRefreshMode)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<File> doInBackground(String... strings) {
            List<File> files = null;
            String typedInSearch = strings[0];
            // The search always starts from the storage root, not the folder being shown. An empty
            // query returns null, so onPostExecute keeps the adapter contents and the folder
            // listing is reloaded instead, from the main thread, as it touches views.
            if (!typedInSearch.equals(""))
                files = mActivity.getRepository().getAllFilesWithNameStarting(externalStorageDirectory, typedInSearch);
            else
                mActivity.runOnUiThread(() -> openFolderAsync(currentFileDirectory));
            return files;
        }

        @Override
        protected void onPostExecute(List<File> files) {
            super.onPostExecute(files);
            if (files != null)
                adapterFiles.setFiles(files);
            // In refresh mode the task stops the spinner and clears the flag, so later loads use
            // the progress bar again.
            if (!swipeRefreshMode)
                progressBar.setVisibility(View.GONE);
            else {
                swipeRefreshMode = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Only an existing directory is loaded. An existing plain file is ignored without a message,
     * and a missing path shows a toast and leaves currentFileDirectory unchanged.
     */
    private void openFolderAsync(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                currentFileDirectory = file;
                // Directory mode is on for any folder below the root; e.g. the root gives false
                // and root/Download gives true.
                boolean inFileDirectoryMode = !file.getPath().equals(externalStorageDirectory.getPath());
                mActivity.setInFileDirectoryMode(inFileDirectoryMode);
                // Listing and sorting run on the thread pool, off the main thread.
                new FilesDataAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
            }
        } else
            Toast.makeText(mActivity, "File does not exist!", Toast.LENGTH_SHORT).show();
    }

    private class FilesDataAsync extends AsyncTask<File, Void, List<File>> {
        // Each load fills its own lists and hands them over on the main thread, so two loads at
        // once never add to the same list.
        private final List<String> selPaths = new ArrayList<>(), allPaths = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!swipeRefreshMode)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<File> doInBackground(File... files) {
            // listFiles gives null when the path cannot be listed; filesList then stays null and
            // both path lists stay empty.
            File[] filesArray = files[0].listFiles();
            List<File> filesList = null;
            if (filesArray != null) filesList = Arrays.asList(filesArray);

            if (filesList != null) {
                for (File file : filesList) {
                    String path = file.getPath();
                    allPaths.add(path);
                    // Marks files already in the activity's send list, so their highlights return
                    // when a folder is reopened.
                    if (mActivity.getPathsToSend().contains(path))
                        selPaths.add(path);
                }
                // Sorting happens after the paths are collected, so allPaths keeps listFiles
                // order. For example, "b.txt" sorts after "A.txt".
                Collections.sort(filesList, (o1, o2) -> o1.getName().toUpperCase().compareTo(o2.getName().toUpperCase()));
            }
            return filesList;
        }

        @Override
        protected void onPostExecute(List<File> files) {
            super.onPostExecute(files);
            // The per-folder lists are replaced whole, but localCheckPaths is kept, so checks stay
            // until long-click mode ends.
            localSelPaths = selPaths;
            currentDirectoryAllFilesPaths = allPaths;
            // A normal load shows the folder listing. A refresh with text in the search field
            // reruns the search instead, so search results stay on screen, and that search stops
            // the spinner.
            if (!swipeRefreshMode) {
                adapterFiles.setFiles(files);
                adapterFiles.setSelectedPaths(localSelPaths, localCheckPaths);
                progressBar.setVisibility(View.GONE);
            } else {
                if (etSearch.getText() != null && !etSearch.getText().toString().equals("")) {
                    String typedInSearch = etSearch.getText().toString();
                    new SearchAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, typedInSearch);
                } else {
                    adapterFiles.setFiles(files);
                    adapterFiles.setSelectedPaths(localSelPaths, localCheckPaths);
                    swipeRefreshMode = false;
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }
    }

    private void initObservers() {
        // Back navigation: each true value moves up one folder, but never above the storage root.
        viewModel.getInDirectoryMode().observe(getViewLifecycleOwner(), isInDirectoryMode -> {
            if (isInDirectoryMode) {
                if (currentFileDirectory != null) {
                    if (!currentFileDirectory.getPath().equals(externalStorageDirectory.getPath())) {
                        File previousDirectory = currentFileDirectory.getParentFile();
                        if (previousDirectory != null) {
                            openFolderAsync(previousDirectory);
                        }
                    }
                }
            }
        });

        // Keeps the selected button in step with the size of the send list.
        globalViewModel.getSelectionSize().observe(getViewLifecycleOwner(), num -> initBtnTvSelected(num));

        globalViewModel.getCopyMode().observe(getViewLifecycleOwner(), copyListAvailable -> {
            // The paste button shows only when a copy list exists and long-click mode is off.
            if (copyListAvailable && !mActivity.getLongClickMode())
                tvPaste.setVisibility(View.VISIBLE);
            else
                tvPaste.setVisibility(View.GONE);
        });

        globalViewModel.getLongClickMode().observe(getViewLifecycleOwner(), isLongClickMode -> {
            if (isLongClickMode) {
                icCopy.setVisibility(View.VISIBLE);
                icMenuPopup.setVisibility(View.VISIBLE);
                tvPaste.setVisibility(View.GONE);
                icNewFolder.setVisibility(View.GONE);
            } else {
                // Leaving long-click mode drops all checks. With no pending copy, the folder is
                // reloaded so the listing is refreshed; otherwise the paste button comes back.
                localCheckPaths.clear();
                icCopy.setVisibility(View.GONE);
                icMenuPopup.setVisibility(View.GONE);
                icNewFolder.setVisibility(View.VISIBLE);
                if (!mActivity.getCopyMode())
                    openFolderAsync(currentFileDirectory);
                else
                    tvPaste.setVisibility(View.VISIBLE);
            }
            // Runs in both branches, so the adapter highlights match the lists after every mode
            // change.
            adapterFiles.setSelectedPaths(localSelPaths, localCheckPaths);
        });

        // When the send selection is cleared elsewhere, both local lists are emptied to match.
        globalViewModel.isSelectionToSendCleared().observe(getViewLifecycleOwner(), isCleared -> {
            if (isCleared) {
                localSelPaths.clear();
                localCheckPaths.clear();
                adapterFiles.setSelectedPaths(localSelPaths, localCheckPaths);
            }
        });
    }

    /**
     * Copies every given path into currentFileDirectory on a background thread, then reloads that
     * folder and ends copy mode.
     */
    private class CopyPasteAsyncTask extends AsyncTask<List<String>, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        @SafeVarargs
        protected final Void doInBackground(List<String>... list) {
            if (list != null) {
                List<String> pathsToCopy = list[0];
                for (String s : pathsToCopy) {
                    File sourceFile = new File(s);
                    mActivity.getRepository().copyFileIntoFolder(sourceFile, currentFileDirectory);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Toast.makeText(mActivity, "Successfully copied.", Toast.LENGTH_SHORT).show();
            openFolderAsync(currentFileDirectory);
            // Turning copy mode off hides the paste button through the copy-mode observer.
            globalViewModel.setCopyMode(false);
        }
    }

    /**
     * Asks for a name and creates a subfolder of the shown folder; it does nothing before the
     * first folder load has set currentFileDirectory.
     */
    private void openAlertDialogCreateNewFolder() {
        if (currentFileDirectory != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            // Reuses the rename dialog layout with its extension label hidden.
            View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_rename_dialog, null);
            builder.setView(view);

            AppCompatTextView btnOk = view.findViewById(R.id.btn_ok_dial_ren);
            AppCompatTextView tvDialTitle = view.findViewById(R.id.tv_dial_title);
            tvDialTitle.setText("Create new folder here. \nInput the name!");
            AppCompatTextView btnCancel = view.findViewById(R.id.btn_cancel_dial_ren);
            AppCompatEditText etRename = view.findViewById(R.id.et_dial_rename);
            AppCompatTextView tvExt = view.findViewById(R.id.tv_dial_ext);
            tvExt.setVisibility(View.GONE);

            AlertDialog alertDialog = builder.create();

            btnOk.setOnClickListener(view1 -> {
                if (etRename.getText() != null) {
                    String newFolderName = etRename.getText().toString();
                    // Rejects empty names and names holding ".", "/" or a space; e.g. "My Docs"
                    // and "a.b" are rejected and "Photos2" is accepted.
                    if (newFolderName.equals("") || newFolderName.contains(".") || newFolderName.contains("/") || newFolderName.contains(" "))
                        Toast.makeText(mActivity, mActivity.getString(R.string.validation), Toast.LENGTH_SHORT).show();
                    else {
                        String filePath = currentFileDirectory + "/" + newFolderName;
                        File newFolder = new File(filePath);
                        if (newFolder.exists())
                            Toast.makeText(mActivity, "Folder with this name exists, choose a different name!", Toast.LENGTH_SHORT).show();
                        else {
                            // If mkdirs returns false, no message is shown and the dialog still
                            // closes.
                            if (newFolder.mkdirs()) {
                                Toast.makeText(mActivity, "Folder has successfully been created!", Toast.LENGTH_SHORT).show();
                                openFolderAsync(currentFileDirectory);
                            }
                        }
                    }
                }
                // Every OK press closes the dialog, including for rejected names, so the user must
                // reopen it to try again.
                alertDialog.dismiss();
            });

            btnCancel.setOnClickListener(view1 -> alertDialog.dismiss());
            alertDialog.setMessage(new StringBuilder());
            alertDialog.show();
        }
    }

    private void initTvSelectionListener() {
        tvSelected.setOnClickListener(view -> {
            NavController navController = Navigation.findNavController(mActivity, R.id.nav_host_fragment);
            navController.navigate(R.id.nav_selection);
        });
    }

    @SuppressLint("RestrictedApi")
    private void showPopupForItems(View view) {
        setOptionsButtonsVisibility();
        PopupMenu popupMenu = new PopupMenu(requireContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.long_click_menu, popupMenu.getMenu());

        Menu menu = popupMenu.getMenu();

        // Single-item actions are switched on with setEnabled and multi-item ones with setVisible,
        // so the filter only has an effect if the menu resource starts them disabled or hidden.
        final List<Integer> singleItemActions = new ArrayList<>();
        singleItemActions.add(R.id.action_preview);
        singleItemActions.add(R.id.action_rename);
        singleItemActions.add(R.id.action_delete);

        final List<Integer> multiItemActions = new ArrayList<>();
        multiItemActions.add(R.id.action_select_all);
        multiItemActions.add(R.id.action_deselect_all);

        popupMenu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.action_preview: {
                    // Preview and rename act only when exactly one path is checked; with more
                    // checked they do nothing.
                    if (localCheckPaths.size() == 1) {
                        openAnyFile(mActivity, localCheckPaths.get(0));
                    }
                }
                break;
                case R.id.action_rename: {
                    try {
                        if (localCheckPaths.size() == 1) {
                            // Paths that getFileType classes as apps are refused for renaming, and
                            // the break leaves the switch without opening the dialog.
                            Categories fileType = AppUtils.getFileType(localCheckPaths.get(0));
                            if (fileType == Categories.APPS) {
                                Toast.makeText(mActivity, "App can't be renamed!", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            new AlertDialogRename(mActivity).open(localCheckPaths.get(0));
                        }
                    } catch (Exception e) {
                        //do nothing
                    }
                }
                break;
                case R.id.action_delete: {
                    // Passes the checked list itself to the delete dialog.
                    new AlertDialogRemove(mActivity, localCheckPaths).show();
                }
                break;
                case R.id.action_deselect_all: {
                    localCheckPaths.clear();
                    globalViewModel.setLongClickMode(false);
                }
                break;
                case R.id.action_select_all: {
                    Log.d("FilesFragment", "currentDirectoryAllFilesPaths.size: " + currentDirectoryAllFilesPaths.size());
                    // Replaces the checked list with a new list of every path in the loaded
                    // folder; e.g. a folder of 5 entries with 2 checked ends with all 5 checked.
                    localCheckPaths = new ArrayList<>(currentDirectoryAllFilesPaths);
                    adapterFiles.setSelectedPaths(null, localCheckPaths);
                }
                break;
            }
            return true;
        });

        // forces the menu to show item icons
        try {
            // Calls setOptionalIconsVisible on the menu's runtime class by reflection; if the call
            // fails, the stack trace is printed and the popup shows without icons.
            Method m = popupMenu.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);
            m.invoke(popupMenu.getMenu(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // actionsPopup was set by setOptionsButtonsVisibility at the start of this method, so it
        // is not null here.
        for (int actions : actionsPopup) {
            if (singleItemActions.contains(actions)) {
                menu.findItem(actions).setEnabled(true);
            } else if (multiItemActions.contains(actions))
                menu.findItem(actions).setVisible(true);
        }

        popupMenu.show();
    }

    /**
     * One checked folder gets delete and select all, one app adds preview, and any other single
     * file adds preview and rename. With several checked, deselect all replaces select all when
     * the count equals the adapter's item count; e.g. 4 of 4 checked gives delete and deselect
     * all, and 3 of 4 gives delete and select all.
     */
    private void setOptionsButtonsVisibility() {
        if (localCheckPaths.size() == 1) {
            Categories fileType = AppUtils.getFileType(localCheckPaths.get(0));
            if (fileType == Categories.FOLDER)
                actionsPopup = new int[]{R.id.action_delete, R.id.action_select_all};
            else if (fileType == Categories.APPS)
                actionsPopup = new int[]{R.id.action_preview, R.id.action_delete, R.id.action_select_all};
            else
                actionsPopup = new int[]{R.id.action_preview, R.id.action_rename, R.id.action_delete, R.id.action_select_all};
        } else {
            if (localCheckPaths.size() == adapterFiles.getItemCount())
                actionsPopup = new int[]{R.id.action_delete, R.id.action_deselect_all};
            else
                actionsPopup = new int[]{R.id.action_delete, R.id.action_select_all};
        }
    }

    /**
     * A size of 0 or less hides the button; a positive size replays the trigger animation and
     * shows the selected label followed by the count, e.g. 3 appends " (3)".
     */
    private void initBtnTvSelected(int size) {
        Log.d("FilesFragment", "size:  " + size);
        int visibility = size > 0 ? View.VISIBLE : View.GONE;
        tvSelected.setVisibility(visibility);
        if (size > 0) {
            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.anim_tv_selected_trigger);
            tvSelected.startAnimation(animation);
            String selection = getString(R.string.selected) + " (" + size + ")";
            tvSelected.setText(selection);
        }
    }
}
