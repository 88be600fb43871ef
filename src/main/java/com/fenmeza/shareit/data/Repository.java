/*
 * Stores recently sent files in a Room table and does the file work the app needs: scanning
 * external storage by category or name prefix, copying files and folder trees, and deleting trees.
 * One instance per process holds the DAO, and the recent-file methods just forward to it. listTree
 * collects every entry under a folder, and the public search methods filter that flat list. copy
 * walks folders and hands each plain file to copyFile, which copies the bytes.
 */
package com.fenmeza.shareit.data;

import android.app.Application;
import android.os.Environment;

import androidx.room.Room;

import com.fenmeza.shareit.data.db.RecentDao;
import com.fenmeza.shareit.data.db.RecentDatabase;
import com.fenmeza.shareit.data.db.RecentModel;
import com.fenmeza.shareit.models.Categories;
import com.fenmeza.shareit.ui.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Recently sent files (Room) and the file operations. Everything but copyFileIntoTempDirectory is
 * called from worker threads.
 */
public class Repository {

    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static Repository instance;

    private final RecentDao recentDao;

    private Repository(Application application) {
        // Room opens the file recent_files.db on first use and, by default, rejects queries made
        // on the main thread.
        recentDao = Room.databaseBuilder(application, RecentDatabase.class, "recent_files.db")
                .build().recentDao();
    }

    /**
     * Synchronized so two threads can't each build a database. The Application passed on later
     * calls is ignored.
     */
    public static synchronized Repository getInstance(Application application) {
        if (instance == null)
            instance = new Repository(application);
        return instance;
    }

    public void addRecentFile(RecentModel recentModel) {
        // A path that is already stored is replaced, so sending the same file again only updates
        // its date.
        recentDao.insert(recentModel);
    }

    public void removeRecentFile(String path) {
        recentDao.delete(path);
    }

    // Newest first
    public List<RecentModel> getAllRecentFiles() {
        return recentDao.getAll();
    }

    /**
     * Scans the whole external storage tree, folders included, and keeps entries whose
     * AppUtils.getFileType equals the category. Asking for FOLDER returns every directory.
     */
    public List<File> getMediaFiles(Categories category) {
        List<File> media = new ArrayList<>();
        for (File file : listTree(Environment.getExternalStorageDirectory(), new ArrayList<>())) {
            if (AppUtils.getFileType(file) == category)
                media.add(file);
        }
        return media;
    }

    public List<File> getAllFilesWithNameStarting(File root, String query) {
        List<File> found = new ArrayList<>();
        for (File file : listTree(root, new ArrayList<>())) {
            // Case-insensitive prefix test: query "img" matches "IMG_01.jpg". A query longer than
            // the name never matches, and an empty query matches every entry.
            if (file.getName().regionMatches(true, 0, query, 0, query.length()))
                found.add(file);
        }
        return found;
    }

    public void copyFileIntoFolder(File source, File folder) {
        // Both paths get a trailing slash so the prefix test compares whole path parts. Source
        // /sdcard/a with folder /sdcard/a/b is refused, while folder /sdcard/ab is not.
        File target = new File(folder, source.getName());
        // A folder is not pasted into its own tree, nor a file onto itself.
        if ((folder.getAbsolutePath() + "/").startsWith(source.getAbsolutePath() + "/") || target.equals(source))
            return;
        try {
            // An existing file of the same name in the folder is overwritten. An IOException ends
            // the copy where it stopped, leaves what was already written, and is not passed to the
            // caller.
            copy(source, target);
        } catch (IOException e) {
        }
    }

    /**
     * Copies the file into AppUtils.rootDirectorySend as "name-shrd.ext" and returns the copy, or
     * null when copying fails.
     */
    public File copyFileIntoTempDirectory(File file) {
        // The result is ignored. If the folder can't be made, copyFile fails below and null is
        // returned.
        AppUtils.rootDirectorySend.mkdirs();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Inserts -shrd before the last dot. photo.jpg becomes photo-shrd.jpg and README becomes
        // README-shrd. .nomedia, whose only dot is at index 0, becomes .nomedia-shrd.
        String copyName = dot > 0 ? name.substring(0, dot) + "-shrd" + name.substring(dot) : name + "-shrd";
        File copy = new File(AppUtils.rootDirectorySend, copyName);
        try {
            copyFile(file, copy);
            return copy;
        } catch (IOException e) {
            return null;
        }
    }

    public void deleteRecursive(File file) {
        // Children are deleted first because File.delete fails on a non-empty folder. A plain file
        // lists as null, which ends the recursion. Failed deletes are not reported.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteRecursive(child);
        }
        file.delete();
    }

    // Adds every file and folder under dir to out.
    private static List<File> listTree(File dir, List<File> out) {
        // The listing is null for a plain file or an unreadable folder, which then adds nothing.
        // Each entry is added before its contents, so parents come before children.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                out.add(file);
                if (file.isDirectory())
                    listTree(file, out);
            }
        }
        return out;
    }

    private static void copy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            // Creates the target folder, and any missing parents, before its children are copied
            // into it. An empty folder is copied as an empty folder.
            target.mkdirs();
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children)
                    copy(child, new File(target, child.getName()));
            }
        } else {
            copyFile(source, target);
        }
    }

    // A folder fails here with an IOException.
    private static void copyFile(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            // Copies in 8 KB chunks, and read returning -1 at end of stream stops the loop.
            // FileOutputStream truncates an existing target, and try-with-resources closes both
            // streams even when a write fails.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
        }
    }
}
