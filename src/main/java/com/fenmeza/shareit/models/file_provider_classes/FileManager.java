/*
 * Base class for the file lists of one source. Subclasses call initLists, fill allFiles and
 * allFilesPaths, then call sortAndGetPriorities and then sortByCategory to build the category
 * order and the per-category lists. allFilesPaths records every path added through the helpers, so
 * it serves as their check against duplicates. getAllFiles(File) walks a directory tree
 * recursively and returns only the entries that are not directories.
 */
package com.fenmeza.shareit.models.file_provider_classes;

import com.fenmeza.shareit.data.db.RecentModel;
import com.fenmeza.shareit.models.Categories;
import com.fenmeza.shareit.ui.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract public class FileManager implements AppUtils {

    protected List<File> allFiles;
    /**
     * Holds the path of each file added to allFiles; the add helpers check it so that no path is
     * added twice. Sorting reorders allFiles but not this list.
     */
    protected List<String> allFilesPaths;
    private List<File> images;
    private List<File> videos;
    private List<File> audios;
    private List<File> files;
    private List<File> apps;
    /**
     * Distinct categories in the order first met while scanning allFiles; a null from getFileType
     * is stored here too, whereas sortByCategory skips it.
     */
    private List<Categories> categories;

    /**
     * Replaces every list with a new empty one, so calling initialize again starts over instead of
     * appending; this must run before anything is added.
     */
    protected void initLists() {
        allFiles = new ArrayList<>();
        allFilesPaths = new ArrayList<>();
        images = new ArrayList<>();
        videos = new ArrayList<>();
        audios = new ArrayList<>();
        files = new ArrayList<>();
        apps = new ArrayList<>();
        categories = new ArrayList<>();
    }

    public List<File> getAllFiles() {
        return allFiles;
    }

    public List<String> getAllFilesPaths() {
        return allFilesPaths;
    }

    public List<File> getImages() {
        return images;
    }

    public List<File> getVideos() {
        return videos;
    }

    public List<File> getAudios() {
        return audios;
    }

    public List<File> getFiles() {
        return files;
    }

    public List<File> getApps() {
        return apps;
    }

    public List<Categories> getCategories() {
        return categories;
    }

    /**
     * Adds one File for each distinct path in the records, in record order; a path that is already
     * present is skipped.
     */
    protected void getAllFilesFromModels(List<RecentModel> filesForSearch) {
        for (RecentModel recentModel : filesForSearch) {
            String path = recentModel.getPath();
            if (!allFilesPaths.contains(path)) {
                File file = new File(path);
                allFiles.add(file);
                allFilesPaths.add(path);
            }
        }
    }

    /**
     * Puts each file into the list for its category, skipping null categories and files already in
     * that list; FOLDER has no case, so such files go into no list.
     */
    protected void sortByCategory() {
        if (allFiles != null) {
            for (File file : allFiles) {
                Categories category = AppUtils.getFileType(file);
                if (category != null) {
                    switch (category) {
                        case PHOTOS:
                            if (!images.contains(file)) images.add(file);
                            break;
                        case VIDEOS:
                            if (!videos.contains(file)) videos.add(file);
                            break;
                        case AUDIO:
                            if (!audios.contains(file)) audios.add(file);
                            break;
                        case FILES:
                            if (!files.contains(file)) files.add(file);
                            break;
                        case APPS:
                            if (!apps.contains(file)) apps.add(file);
                    }
                }
            }
        }
    }

    /**
     * With isSorted true the caller's order is kept; with false, allFiles is sorted newest first.
     * categories then takes each category the first time it appears, so after the sort the most
     * recently modified kinds come first.
     */
    protected void sortAndGetPriorities(boolean isSorted) {
        if (allFiles != null) {
            if (!isSorted) {
                // Comparing file2 before file1 sorts in descending order of lastModified; for
                // example, times 300, 100 and 200 become 300, 200, 100.
                Collections.sort(allFiles, (file1, file2) -> Long.compare(file2.lastModified(), file1.lastModified()));
            }
            for (File file : allFiles) {
                Categories currentCategory = AppUtils.getFileType(file);
                if (!categories.contains(currentCategory)) {
                    categories.add(currentCategory);
                }
            }
        }
    }

    /**
     * Walks depth first, putting a subdirectory's contents in its place, so the result holds only
     * entries that are not directories. listFiles returns null for a path that is not a directory
     * or cannot be read, which gives an empty result; an exception ends this level with whatever
     * was gathered so far.
     */
    protected static List<File> getAllFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<File>();
        try {
            File[] files = parentDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        inFiles.addAll(getAllFiles(file));
                    } else {
                        inFiles.add(file);
                    }
                }
            }
        } catch (Exception e) {
        }
        return inFiles;
    }

    /**
     * Keeps only files whose name contains "-shrd" and whose path is not listed yet; for example,
     * photo-shrd.jpg passes and photo.jpg does not.
     */
    protected void getFilteredDownloadedFiles(List<File> filesList) {
        for (File file : filesList) {
            if (file.getName().contains("-shrd")) {
                if (!allFilesPaths.contains(file.getPath())) {
                    allFiles.add(file);
                    allFilesPaths.add(file.getPath());
                }
            }
        }
    }
}
