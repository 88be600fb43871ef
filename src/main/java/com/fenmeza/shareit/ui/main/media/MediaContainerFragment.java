/*
 * Hosts the photo, video and audio tabs of the media screen and loads all three file lists off the
 * main thread into a fragment-scoped MediaViewModel. A ViewPager with SectionsPagerAdapterMedia
 * shows the tabs. checkedPaths holds the current selection, changed through the package methods.
 * When the activity-wide GlobalViewModel leaves long-click mode, the selection is cleared and
 * media reloaded unless the activity is in copy mode. Loads also run on first view creation and on
 * swipe refresh.
 */
package com.fenmeza.shareit.ui.main.media;

import android.annotation.SuppressLint;
import android.content.Context;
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
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.fenmeza.shareit.R;
import com.fenmeza.shareit.data.Repository;
import com.fenmeza.shareit.models.Categories;
import com.fenmeza.shareit.ui.main.GlobalViewModel;
import com.fenmeza.shareit.ui.main.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"ConstantConditions", "unchecked"})
public class MediaContainerFragment extends Fragment {

    private MainActivity mActivity;

    // Paths ticked in long-click mode. getCheckedPaths hands this list out by reference, and the
    // add methods keep it free of duplicates.
    private List<String> checkedPaths = new ArrayList<>();

    private GlobalViewModel globalViewModel;
    private MediaViewModel mediaViewModel;

    ProgressBar progressBar;
    private ViewPager viewPager;
    private TabLayout tabs;

    // True from a swipe refresh request until its load posts. It keeps the progress bar hidden and
    // makes the load call setSwipeRefreshing.
    private boolean swipeRefreshingMode;

    void refreshDataFromSwipe() {
        swipeRefreshingMode = true;
        initRefreshMediaData();
    }

    List<String> getCheckedPaths() {
        return checkedPaths;
    }

    // Toggles the path: calling with a adds it, and calling with a again removes it. The list is
    // then empty, so long-click mode is switched off. A null path changes nothing but still runs
    // that empty check.
    void addOrRemoveCheckedPath(String path) {
        if (path != null) {
            if (!checkedPaths.contains(path)) {
                checkedPaths.add(path);
            } else {
                checkedPaths.remove(path);
            }
        }
        if (checkedPaths.isEmpty()) {
            globalViewModel.setLongClickMode(false);
        }
    }

    // Merges without duplicates; for example, current [a] plus [a, b] gives [a, b].
    void addAllChecked(List<String> checkedPaths) {
        if (checkedPaths != null) {
            for (String onePath : checkedPaths) {
                if (!this.checkedPaths.contains(onePath)) {
                    this.checkedPaths.add(onePath);
                }
            }
        }
    }

    void removeAllChecked(List<String> checkedPaths) {
        if (checkedPaths != null) {
            for (String onePath : checkedPaths) {
                this.checkedPaths.remove(onePath);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be MainActivity; any other host fails here with a ClassCastException.
        mActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mediaViewModel = new ViewModelProvider(this).get(MediaViewModel.class);
        // Scoped to the activity, so long-click mode is shared with other screens of MainActivity,
        // while mediaViewModel belongs to this fragment alone.
        globalViewModel = new ViewModelProvider(mActivity).get(GlobalViewModel.class);
        return inflater.inflate(R.layout.fragment_media_container, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first, because the load's onPreExecute touches progressBar.
        initViews(view);
        initRefreshMediaData();
        SectionsPagerAdapterMedia adapter = new SectionsPagerAdapterMedia
                (getChildFragmentManager(), getContext());
        viewPager.setAdapter(adapter);
        tabs.setupWithViewPager(viewPager);
        initObservers();
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.setCurFragmentId(R.id.nav_media);
        mActivity.setTransferCardViews();
    }

    private void initRefreshMediaData() {
        // The thread-pool executor lets loads overlap, such as a swipe refresh during the first
        // load.
        new DataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaves selection mode when the view goes, so the next view starts without it.
        globalViewModel.setLongClickMode(false);
    }

    private void initViews(View view) {
        mActivity.setButtonsVisibility(true);
        progressBar = view.findViewById(R.id.progressBar_media_container);
        viewPager = view.findViewById(R.id.view_pager_media);
        tabs = view.findViewById(R.id.tabs_layout_media);
    }

    private void initObservers() {
        // Turning long-click mode off empties the selection and reloads all three lists; in copy
        // mode no reload runs.
        globalViewModel.getLongClickMode().observe(getViewLifecycleOwner(), longClickMode -> {
            if (!longClickMode) {
                checkedPaths.clear();
                if (!mActivity.getCopyMode()) {
                    new DataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    private class DataAsyncTask extends AsyncTask<Void, Void, Void> {
        private Repository repository;
        // Each run posts its own lists, so a run started meanwhile cannot reset them.
        private List<File> photoList, videoList, audioList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work. The empty lists are placeholders
            // that doInBackground replaces with the repository's results.
            if (!swipeRefreshingMode) {
                progressBar.setVisibility(View.VISIBLE);
            }
            photoList = new ArrayList<>();
            videoList = new ArrayList<>();
            audioList = new ArrayList<>();
            repository = Repository.getInstance(mActivity.getApplication());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            photoList = repository.getMediaFiles(Categories.PHOTOS);
            videoList = repository.getMediaFiles(Categories.VIDEOS);
            audioList = repository.getMediaFiles(Categories.AUDIO);
            try {
                // Holds the result back by 150 ms before onPostExecute posts it.
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void mVoid) {
            super.onPostExecute(mVoid);
            // Runs on the main thread, so all three lists reach the view model there.
            mediaViewModel.setPhotos(photoList);
            mediaViewModel.setVideos(videoList);
            mediaViewModel.setAudios(audioList);
            if (swipeRefreshingMode) {
                swipeRefreshingMode = false;
                mediaViewModel.setSwipeRefreshing();
            }
        }
    }
}
