/*
 * Shows one page of the apps pager, listing installed apps when the "installed" argument is true
 * and system apps otherwise. The list arrives through an AppsViewModel scoped to the parent
 * AppContainerFragment; each emission rebuilds appPaths from publicSourceDir, then either reruns
 * the current search or shows the whole list. Two local sets mirror shared selection state for
 * this page only: localSelAppPaths follows the activity's paths to send (normal taps), and
 * localCheckAppPaths follows the parent's checked paths (long-click mode). Each tap updates the
 * shared owner first, then the local copy, then the adapter. Searches run in
 * AppSearchingAsyncTask, which filters by label prefix off the main thread.
 */
package com.fenmeza.shareit.ui.main.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenmeza.shareit.R;
import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.main.GlobalViewModel;
import com.fenmeza.shareit.ui.main.MainActivity;
import com.fenmeza.shareit.ui.main.OnHolderManageListener;

import java.util.ArrayList;
import java.util.List;

public class AppPagerFragment extends Fragment implements AppUtils {

    private AppContainerFragment parentFragment;
    /**
     * Read back from the arguments in onAttach, so the page kind survives when the system
     * recreates the fragment through the empty constructor.
     */
    private boolean installed;
    private MainActivity mActivity;
    private GlobalViewModel globalViewModel;
    private AppsViewModel appsViewModel;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AdapterApps adapterApps;

    /**
     * Last list emitted for this page's kind; the search task filters this list, so a search that
     * runs before the first emission finds nothing.
     */
    private List<ApplicationInfo> appList;
    /**
     * Holds publicSourceDir for each entry of appList, in the same order, and decides which shared
     * paths belong to this page; null until the first list emission.
     */
    private List<String> appPaths;
    /**
     * This page's share of the activity's paths to send, used outside long-click mode.
     */
    private List<String> localSelAppPaths = new ArrayList<>();
    /**
     * This page's share of the parent's checked paths, used in long-click mode.
     */
    private List<String> localCheckAppPaths = new ArrayList<>();
    private String searchingAppText;
    /**
     * True from a swipe until its results are shown; it makes a list emission rerun the active
     * search, and makes the search task stop the refresh spinner instead of toggling progressBar.
     */
    private boolean swipeMode;

    /** The system recreates a page through this; the page kind comes back from its arguments. */
    public AppPagerFragment() {
    }

    /**
     * Stores the page kind in the arguments rather than in a field, so it is still available after
     * recreation.
     */
    AppPagerFragment(boolean installed) {
        Bundle args = new Bundle();
        args.putBoolean("installed", installed);
        setArguments(args);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host must be a MainActivity, otherwise this cast throws.
        mActivity = (MainActivity) context;
        installed = requireArguments().getBoolean("installed");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        globalViewModel = new ViewModelProvider(mActivity).get(GlobalViewModel.class);
        if (getParentFragment() != null) {
            parentFragment = (AppContainerFragment) getParentFragment();
            // Scoped to the parent, so both pages share one AppsViewModel and see the same search
            // text, checked paths and refresh signal.
            appsViewModel = new ViewModelProvider(parentFragment).get(AppsViewModel.class);

        }
        return inflater.inflate(R.layout.fragment_app_pager, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views and the adapter must exist before the observers are registered, because a LiveData
        // that already holds a value delivers it to adapterApps right away.
        initViews(view);
        initRecyclerView();
        initSwipeRefresh();
        initObservers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Selections can change while this page is not resumed, so both local sets are rebuilt
        // from their shared owners each time the page resumes.
        initLocalSelPathsFromActivity();
        initLocalCheckedPathsFromParent();
        adapterApps.setSelectedPathsToSend(localSelAppPaths, localCheckAppPaths, mActivity.getLongClickMode());
    }

    /**
     * Keeps only the activity's paths that belong to this page; e.g. activity paths [a.apk, b.apk]
     * and appPaths [b.apk, c.apk] give [b.apk]. Stays empty before the first list arrives.
     */
    private void initLocalSelPathsFromActivity() {
        localSelAppPaths.clear();
        if (appPaths != null) {
            for (String selPath : mActivity.getPathsToSend()) {
                if (appPaths.contains(selPath)) {
                    localSelAppPaths.add(selPath);
                }
            }
        }
    }

    /**
     * Same filtering as above, applied to the parent's checked paths.
     */
    private void initLocalCheckedPathsFromParent() {
        localCheckAppPaths.clear();
        if (appPaths != null) {
            for (String checkedPath : parentFragment.getCheckedPaths()) {
                if (appPaths.contains(checkedPath)) {
                    localCheckAppPaths.add(checkedPath);
                }
            }
        }
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.recycler_apps);
        progressBar = view.findViewById(R.id.progressBar_apps);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_apps);
    }

    private void initSwipeRefresh() {

        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(true);
            // Set before the parent is asked to reload, so the list emission that follows sees it
            // and keeps the current search applied.
            swipeMode = true;
            parentFragment.refreshDataFromSwipe();
        });
    }

    private void initRecyclerView() {
        recyclerView.setHasFixedSize(true);
        adapterApps = new AdapterApps(mActivity, new ArrayList<>(), new OnHolderManageListener() {
            @Override
            public void onClick(String path, View cardView) {
                // A normal tap toggles the path in the activity's send list, while a tap in
                // long-click mode toggles it in the parent's checked list. Each branch mirrors the
                // toggle locally and passes null for the set it does not touch.
                if (!mActivity.getLongClickMode()) {
                    mActivity.addOrRemoveSelection(path);

                    if (!localSelAppPaths.contains(path)) {
                        localSelAppPaths.add(path);
                    } else {
                        localSelAppPaths.remove(path);
                    }
                    adapterApps.setSelectedPathsToSend(localSelAppPaths, null, mActivity.getLongClickMode());
                } else {
                    parentFragment.addOrRemoveCheckedPath(path);
                    if (!localCheckAppPaths.contains(path)) {
                        localCheckAppPaths.add(path);
                    } else {
                        localCheckAppPaths.remove(path);
                    }
                    adapterApps.setSelectedPathsToSend(null, localCheckAppPaths, mActivity.getLongClickMode());
                }
            }

            @Override
            public void onSwipeRemove(String path) {
            }

            @Override
            public boolean onLongClick(String path) {
                // Switches the shared mode on first and then checks the pressed item, so one long
                // press both enters long-click mode and checks that item; returning true consumes
                // the event.
                globalViewModel.setLongClickMode(true);

                parentFragment.addOrRemoveCheckedPath(path);
                localCheckAppPaths.add(path);
                adapterApps.setSelectedPathsToSend(null, localCheckAppPaths, mActivity.getLongClickMode());
                return true;
            }
        });
        recyclerView.setAdapter(adapterApps);
    }

    private void initObservers() {
        if (installed) {
            // On each new list, the page either reruns the active search on the thread pool (only
            // during a swipe with a non-empty query) or shows the full list, reapplies selections
            // and hides the parent's progress bar.
            appsViewModel.getInstalledApps().observe(getViewLifecycleOwner(), appList -> {
                if (appList != null) {
                    try {
                        this.appList = appList;
                        appPaths = new ArrayList<>();
                        for (ApplicationInfo info : appList) {
                            appPaths.add(info.publicSourceDir);
                        }
                        initLocalSelPathsFromActivity();
                        // E.g. with the query "ca" and a swipe in progress, the reloaded list is
                        // filtered again rather than shown in full.
                        if (swipeMode && searchingAppText != null && !searchingAppText.equals("")) {
                            new AppSearchingAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchingAppText);
                        } else {
                            adapterApps.setAppList(this.appList);
                            adapterApps.setSelectedPathsToSend(localSelAppPaths, null, mActivity.getLongClickMode());
                            parentFragment.progressBar.setVisibility(View.GONE);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        } else {
            // Same handling as the installed-apps observer, applied to the system-apps list.
            appsViewModel.getSystemApps().observe(getViewLifecycleOwner(), appList -> {
                if (appList != null) {
                    try {
                        this.appList = appList;
                        appPaths = new ArrayList<>();
                        for (ApplicationInfo info : appList) {
                            appPaths.add(info.publicSourceDir);
                        }
                        initLocalSelPathsFromActivity();
                        if (swipeMode && searchingAppText != null && !searchingAppText.equals("")) {
                            new AppSearchingAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchingAppText);
                        } else {
                            adapterApps.setAppList(this.appList);
                            adapterApps.setSelectedPathsToSend(localSelAppPaths, null, mActivity.getLongClickMode());
                            parentFragment.progressBar.setVisibility(View.GONE);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        }

        // Any change of mode clears both local sets, so entering or leaving long-click mode starts
        // with nothing highlighted on this page.
        globalViewModel.getLongClickMode().observe(getViewLifecycleOwner(), longClickModeIsOn -> {
            localSelAppPaths.clear();
            localCheckAppPaths.clear();
            adapterApps.setSelectedPathsToSend(localSelAppPaths, localCheckAppPaths, longClickModeIsOn);
        });

        globalViewModel.isSelectionToSendCleared().observe(getViewLifecycleOwner(), selectionCleared -> {
            // Only a true value resets the selection; false is ignored.
            if (selectionCleared) {
                localSelAppPaths.clear();
                localCheckAppPaths.clear();
                adapterApps.setSelectedPathsToSend(localSelAppPaths, localCheckAppPaths, false);
            }
        });

        appsViewModel.getSwipeRefreshing().observe(getViewLifecycleOwner(), swipeRefreshing -> {
            // The reload has finished. With no active query, the spinner stops here. With a query,
            // swipeMode stays true and the search task's onPostExecute stops the spinner once the
            // filtered list is shown.
            if (!swipeRefreshing) {
                swipeMode = searchingAppText != null && !searchingAppText.equals("");

                if (!swipeMode) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

        });

        appsViewModel.getSearchedText().observe(getViewLifecycleOwner(), searchedText -> {
            searchingAppText = searchedText;
            // One search after another, so an older query's result never replaces a newer one.
            new AppSearchingAsyncTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, searchedText);
        });

        appsViewModel.getCheckedPaths().observe(getViewLifecycleOwner(), checkedPaths -> {
            // Adds the parent's checked paths that belong to this page and skips ones already
            // present; an empty list clears the local set.
            if (!checkedPaths.isEmpty()) {
                for (String checkedPath : checkedPaths) {
                    if (appPaths.contains(checkedPath) && !localCheckAppPaths.contains(checkedPath)) {
                        localCheckAppPaths.add(checkedPath);
                    }
                }
            } else {
                localCheckAppPaths.clear();
            }

            adapterApps.setSelectedPathsToSend(null, localCheckAppPaths, true);
        });
    }

    /**
     * onPreExecute shows this page's progress bar unless a swipe is already showing the spinner.
     * doInBackground filters appList, and onPostExecute hands the result to the adapter and ends
     * any swipe.
     */
    private class AppSearchingAsyncTask extends AsyncTask<String, Void, List<ApplicationInfo>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!swipeMode) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<ApplicationInfo> doInBackground(String... strings) {

            String searchedText = strings[0];
            List<ApplicationInfo> searchedList = new ArrayList<>();

            // An empty or null query returns appList itself, unfiltered.
            if (searchedText == null || searchedText.equals("")) {
                searchedList = appList;
            } else {
                PackageManager packageManager = mActivity.getPackageManager();
                if (appList != null) {
                    for (ApplicationInfo info : appList) {
                        String appLabel = packageManager.getApplicationLabel(info).toString();
                        // Case-insensitive prefix match on the visible label; e.g. "ca" matches
                        // "Camera" and "Calculator" but not "Music Cast".
                        if (appLabel.toUpperCase().startsWith(searchedText.toUpperCase())) {
                            searchedList.add(info);
                        }
                    }
                }
            }
            return searchedList;
        }

        @Override
        protected void onPostExecute(List<ApplicationInfo> searchedList) {
            super.onPostExecute(searchedList);
            adapterApps.setAppList(searchedList);
            if (!swipeMode) {
                progressBar.setVisibility(View.GONE);
            } else {
                // Ends swipe mode and reapplies the send selection, because setAppList has
                // replaced the adapter's list.
                swipeMode = false;
                swipeRefreshLayout.setRefreshing(false);
                adapterApps.setSelectedPathsToSend(localSelAppPaths, null, mActivity.getLongClickMode());
            }
        }
    }
}
