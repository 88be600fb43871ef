/*
 * Lists the device's apps in tabbed pages, split into system and user-installed sets, and runs a
 * long-press selection mode over them with copy, select-all, deselect, preview and uninstall
 * actions. A background AsyncTask reads the installed packages and publishes both sets to a
 * fragment-scoped AppsViewModel, which is also fed debounced search text and the checked paths.
 * The selection lives in checkedPaths, while the activity-wide GlobalViewModel's long-click flag
 * drives the selection icons; turning that flag off clears the selection and reloads the apps
 * unless the activity is in copy mode. onAttach must run first, as the view models and most
 * actions go through the MainActivity.
 */
package com.fenmeza.shareit.ui.main.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.fenmeza.shareit.R;
import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.PermissionsApp;
import com.fenmeza.shareit.ui.main.GlobalViewModel;
import com.fenmeza.shareit.ui.main.MainActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AppContainerFragment extends Fragment implements AppUtils {

    private AppsViewModel appsViewModel;

    private GlobalViewModel globalViewModel;

    private SectionsPagerAdapterApps sectionsPagerAdapter;
    private TabLayout tabs;
    private ViewPager viewPager;
    private AppCompatEditText search;

    /**
     * APK paths from the latest finished load; null until the first load completes, and read by
     * select-all and by the popup option choice.
     */
    private List<String> allAppPaths;
    private MainActivity mActivity;
    /**
     * Set only by refreshDataFromSwipe and reset when that load finishes, so a swipe refresh skips
     * the progress bar and is reported back through setSwipeRefreshing.
     */
    private boolean swipeRefreshingMode;

    /**
     * This fragment's own selection of APK paths; rows toggle entries and it is cleared whenever
     * long-click mode turns off.
     */
    private List<String> checkedPaths = new ArrayList<>();
    ProgressBar progressBar;
    private AppCompatImageView icMenuPopup, icCopy;
    private AppCompatTextView tvPaste, tvSelected;
    /**
     * Latest search text and keystroke time, written by the text watcher and read by its debounce
     * timer.
     */
    private String typedInSearch;
    private long lastInputTime;
    /**
     * Recomputed by setOptionsButtonsVisibility before each popup is shown.
     */
    private int[] actionsPopup;

    void refreshDataFromSwipe() {
        swipeRefreshingMode = true;
        refreshInitData();
    }

    List<String> getCheckedPaths() {
        return this.checkedPaths;
    }

    /**
     * Toggles one path: adds it if absent, removes it if present; a null path only runs the
     * emptiness check. E.g. with [a] checked, calling with a empties the list and switches
     * long-click mode off.
     */
    void addOrRemoveCheckedPath(String path) {
        if (path != null) {
            if (!checkedPaths.contains(path)) {
                checkedPaths.add(path);
            } else checkedPaths.remove(path);
        }
        if (checkedPaths.isEmpty()) {
            globalViewModel.setLongClickMode(false);
        }
    }

    /**
     * Adds each path not yet checked, so repeated select-all calls leave no duplicates; a null
     * list does nothing.
     */
    void addAllChecked(List<String> allPaths) {
        if (allPaths != null) {
            for (String appPath : allPaths) {
                if (!checkedPaths.contains(appPath)) {
                    checkedPaths.add(appPath);
                }
            }
        }
    }

    /**
     * Each remove drops one matching entry; paths not in the selection are ignored.
     */
    void removeAllChecked(List<String> allPaths) {
        if (allPaths != null) {
            for (String path : allPaths) {
                checkedPaths.remove(path);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a MainActivity; every later step relies on
        // this cast.
        mActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Activity-scoped, so the long-click, copy and selection-size state is shared with other
        // screens of the same activity.
        globalViewModel = new ViewModelProvider(mActivity).get(GlobalViewModel.class);
        // Scoped to this fragment, so the app lists and search text last as long as it does.
        appsViewModel = new ViewModelProvider(this).get(AppsViewModel.class);
        return inflater.inflate(R.layout.fragment_apps_container, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be looked up before the listeners, observers and adapter below use them.
        initViews(view);
        initIconsOnLongClick();
        initSearchBar();
        // Starts the background load now; its results go to appsViewModel, not to the pager
        // adapter created below.
        refreshInitData();

        sectionsPagerAdapter = new SectionsPagerAdapterApps(getChildFragmentManager(), getContext());
        viewPager.setAdapter(sectionsPagerAdapter);
        tabs.setupWithViewPager(viewPager);
        initObservers();
        initTvSelectionListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes nav_apps to the activity as the current fragment id, then has it update its
        // transfer card views.
        mActivity.setCurFragmentId(R.id.nav_apps);
        mActivity.setTransferCardViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends selection mode in the shared view model so it is not still on after this view is
        // gone.
        globalViewModel.setLongClickMode(false);
    }

    private void initViews(View view) {
        mActivity.setButtonsVisibility(true);
        progressBar = view.findViewById(R.id.progressBar_apps_container);
        viewPager = view.findViewById(R.id.view_pager_apps);
        tabs = view.findViewById(R.id.tabs_layout_apps);
        search = view.findViewById(R.id.et_search);

        tvPaste = view.findViewById(R.id.tv_paste);
        tvPaste.setTextColor(getResources().getColor(R.color.textPasteColorInActive));
        tvSelected = view.findViewById(R.id.tv_selected);

        // Seeds the selected-count button from the activity's current send list before the
        // selection-size observer is attached.
        initBtnTvSelected(mActivity.getPathsToSend().size());

        icCopy = view.findViewById(R.id.ic_copy);
        icMenuPopup = view.findViewById(R.id.ic_menu_popup);
        icMenuPopup.setOnClickListener(v -> showPopupForItems(v));
    }

    private void initIconsOnLongClick() {
        // Hands the checked paths to the activity-wide copied list and then leaves long-click
        // mode; with nothing checked it only shows a toast.
        icCopy.setOnClickListener(v -> {
            if (!checkedPaths.isEmpty()) {
                globalViewModel.setCopiedList(checkedPaths);
                globalViewModel.setLongClickMode(false);
            } else Toast.makeText(mActivity, "No selected app to copy.", Toast.LENGTH_SHORT).show();
        });
    }

    private void initSearchBar() {
        search.addTextChangedListener(new TextWatcher() {

            // False while a debounce timer is running, so a burst of keystrokes starts only one
            // timer.
            private boolean isSearchCompleted = true;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke updates the text and time that the running timer reads.
                typedInSearch = s.toString();
                lastInputTime = Calendar.getInstance().getTimeInMillis();
                // Debounce: apply the search once typing has paused for 700 ms
                if (isSearchCompleted)
                    new CountDownTimer(120000, 20) {
                        public void onTick(long millisUntilFinished) {
                            // Ticks every 20 ms for at most 120 s. E.g. keys at 0 ms and 300 ms:
                            // the first tick after 1000 ms sees a gap over 700 ms and applies the
                            // text typed at 300 ms.
                            if (Calendar.getInstance().getTimeInMillis() - lastInputTime > 700) {
                                appsViewModel.setSearchText(typedInSearch);
                                isSearchCompleted = true;
                                cancel();
                            }
                        }

                        public void onFinish() {

                        }
                    }.start();
                // Runs after the check above, so even the keystroke that started the timer leaves
                // the flag false until the timer fires.
                isSearchCompleted = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initObservers() {
        globalViewModel.getLongClickMode().observe(getViewLifecycleOwner(), isOn -> {
            // Leaving long-click mode hides the selection icons, drops the selection and reloads
            // the apps, but copy mode keeps the current data.
            if (!isOn) {
                icCopy.setVisibility(View.GONE);
                icMenuPopup.setVisibility(View.GONE);
                checkedPaths.clear();
                if (!mActivity.getCopyMode()) refreshInitData();
            } else {
                icCopy.setVisibility(View.VISIBLE);
                icMenuPopup.setVisibility(View.VISIBLE);
            }
        });

        globalViewModel.getSelectionSize().observe(getViewLifecycleOwner(), size -> initBtnTvSelected(size));

        // The paste label shows only while copy mode is on and long-click mode is off.
        globalViewModel.getCopyMode().observe(getViewLifecycleOwner(), isOn -> {
            if (isOn && !mActivity.getLongClickMode())
                tvPaste.setVisibility(View.VISIBLE);
            else tvPaste.setVisibility(View.GONE);
        });
    }

    private void refreshInitData() {
        // Uses the thread-pool executor, so loads run in parallel instead of queueing behind other
        // AsyncTasks on the default serial executor.
        new AppContainerFragment.AppAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class AppAsyncTask extends AsyncTask<Void, Void, Void> {
        // Each run fills its own lists, so a second run started meanwhile never adds to them.
        private List<ApplicationInfo> installed, system;
        private List<String> installedPaths, systemPaths, allAppPaths;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work; a swipe refresh skips the
            // progress bar here.
            if (!swipeRefreshingMode)
                progressBar.setVisibility(View.VISIBLE);
            installed = new ArrayList<>();
            system = new ArrayList<>();
            installedPaths = new ArrayList<>();
            systemPaths = new ArrayList<>();
            allAppPaths = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            List<ApplicationInfo> packs = mActivity.getPackageManager().getInstalledApplications(0);
            for (ApplicationInfo info : packs) {
                // A non-zero AND means the flag bit is set, so an updated preinstalled app counts
                // as system. Every app's path also goes into allAppPaths, whichever list it joins.
                if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) > 0
                        || (info.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                    system.add(info);
                    systemPaths.add(info.publicSourceDir);
                } else {
                    installed.add(info);
                    installedPaths.add(info.publicSourceDir);
                }
                allAppPaths.add(info.publicSourceDir);
            }
            try {
                // Delays the result by 150 ms; an interrupt is only logged and the load still
                // returns its lists.
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread, so it can update the fragment field and the view model
            // directly.
            super.onPostExecute(aVoid);
            if (swipeRefreshingMode) {
                swipeRefreshingMode = false;
                appsViewModel.setSwipeRefreshing();
            }
            // Swaps in this run's path list for the fragment; the last run to finish wins.
            AppContainerFragment.this.allAppPaths = allAppPaths;
            appsViewModel.setSystemApps(system);
            appsViewModel.setInstalledApps(installed);
        }
    }

    private void showPopupForItems(View v) {

        // Must run first: it fills actionsPopup, which the loop below reads.
        setOptionsButtonsVisibility();

        PopupMenu popupMenu = new PopupMenu(requireContext(), v);
        popupMenu.getMenuInflater().inflate(R.menu.long_click_menu, popupMenu.getMenu());
        Menu menu = popupMenu.getMenu();
        // Below, items in onlyOneApp are only enabled and items in lessThanAll are only made
        // visible. Rename is always removed for apps.
        final List<Integer> onlyOneApp = new ArrayList<>();
        onlyOneApp.add(R.id.action_preview);
        onlyOneApp.add(R.id.action_delete);

        final List<Integer> lessThanAll = new ArrayList<>();
        lessThanAll.add(R.id.action_select_all);
        lessThanAll.add(R.id.action_deselect_all);

        // Rename has no meaning for installed apps, so it never appears here.
        menu.removeItem(R.id.action_rename);

        popupMenu.setOnMenuItemClickListener(item -> {

            switch (item.getItemId()) {
                case R.id.action_preview:
                    // Preview acts only with exactly one app checked, launching or installing that
                    // APK.
                    if (checkedPaths.size() == 1)
                        launchOrInstallApp(mActivity, checkedPaths.get(0));
                    break;
                case R.id.action_select_all:
                    // Adds every path from the last load and pushes the selection to the pages.
                    addAllChecked(allAppPaths);
                    appsViewModel.setCheckedPaths(checkedPaths);
                    break;
                case R.id.action_deselect_all:
                    checkedPaths.clear();
                    appsViewModel.setCheckedPaths(checkedPaths);
                    globalViewModel.setLongClickMode(false);
                    break;
                case R.id.action_delete:

                    try {
                        // From API 26 the uninstall runs only if the permission helper returns
                        // true; older versions uninstall directly. Either way the toast follows
                        // unless something throws.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (PermissionsApp.checkAndRequestPermissionForAppDelete(mActivity))
                                uninstallApps();
                        } else uninstallApps();
                        Toast.makeText(mActivity, "App was deleted. Refresh the page!.", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(mActivity, "Something went wrong.", Toast.LENGTH_SHORT).show();
                    }

                    // Every delete, failed or not, ends selection mode, which clears checkedPaths.
                    globalViewModel.setLongClickMode(false);
                    break;
            }
            // Returning true marks every item click as handled.
            return true;
        });

        // Force the popup menu to show item icons
        try {
            // Looked up on the menu's runtime class and made accessible; any failure is only
            // logged and the menu shows as usual.
            Method method = popupMenu.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            method.setAccessible(true);
            method.invoke(popupMenu.getMenu(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Applies this time's option set to the inflated menu items.
        for (int item : actionsPopup) {
            if (onlyOneApp.contains(item)) {
                menu.findItem(item).setEnabled(true);
            } else if (lessThanAll.contains(item))
                menu.findItem(item).setVisible(true);
        }

        popupMenu.show();
    }

    private void setOptionsButtonsVisibility() {
        // Chooses options by selection size. E.g. 1 checked gives preview, delete, select all; 40
        // of 40 gives delete, deselect all; 3 of 40 gives delete, select all. The size-one test
        // comes first, so a single checked app keeps preview even when it is the only app.
        // allAppPaths comes from the latest finished load.
        if (checkedPaths.size() == 1)
            actionsPopup = new int[]{R.id.action_preview, R.id.action_delete, R.id.action_select_all
            };
        else if (checkedPaths.size() == allAppPaths.size())
            actionsPopup = new int[]{R.id.action_delete, R.id.action_deselect_all};
        else actionsPopup = new int[]{R.id.action_delete, R.id.action_select_all};

    }


    private void uninstallApps() {
        PackageManager pm = mActivity.getPackageManager();
        // Each checked path is handed to the AppUtils uninstallApp helper with this
        // PackageManager.
        if (!checkedPaths.isEmpty()) {
            for (String appPath : checkedPaths) {
                uninstallApp(mActivity, appPath, pm);
            }
        }
    }

    private void initTvSelectionListener() {
        tvSelected.setOnClickListener(v -> {
            // Navigates through the activity's nav host to the selection screen.
            Navigation.findNavController(mActivity, R.id.nav_host_fragment).navigate(R.id.nav_selection);
        });
    }

    private void initBtnTvSelected(int size) {
        // E.g. size 3 shows the button, replays its animation and sets the label to the selected
        // string followed by " (3)"; size 0 hides it and leaves the text unchanged.
        int vis = size > 0 ? View.VISIBLE : View.GONE;
        tvSelected.setVisibility(vis);
        if (size > 0) {
            Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.anim_tv_selected_trigger);
            tvSelected.startAnimation(anim);
            String text = getString(R.string.selected) + " (" + size + ")";
            tvSelected.setText(text);
        }
    }
}
