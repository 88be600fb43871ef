/*
 * Holds shared paths and helpers for classes that implement it: file type by extension, opening
 * and installing files, launching and uninstalling apps, renaming, size and duration labels, and
 * clearing the temporary copies. The constants are public static final fields, set when the
 * interface is first used. The static getFileType overloads need no instance, while the default
 * methods run on the implementing object. openAnyFile is the common end point: launchOrInstallApp
 * falls through to it, and it turns an .apk into an install request.
 */
package com.fenmeza.shareit.ui;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.fenmeza.shareit.data.Repository;
import com.fenmeza.shareit.models.Categories;
import com.fenmeza.shareit.models.Size;
import com.fenmeza.shareit.ui.asynctasks.DeleteCopiedStorageAsyncTask;
import com.fenmeza.shareit.ui.main.MainActivity;

import java.io.File;
import java.util.List;
import java.util.Locale;

public interface AppUtils {

    // The name sent to the receiver; the system property lets each copy of the app name itself.
    String deviceName = System.getProperty("device.name", Build.MODEL != null ? Build.MODEL : "Android device");

    /**
     * Absolute path string, resolved once when the interface is initialized.
     */
    String dirPathToSaveWifiDownloaded = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WiFiDirectReceived";

    // Temp copies for the Bluetooth share; must stay inside the FileProvider paths.
    File rootDirectorySend = new File(Environment.getExternalStorageDirectory(), "SendTemp");

    static Categories getFileType(File file) {
        // Folders are checked first, so a folder named pics.jpg is FOLDER.
        if (file.isDirectory())
            return Categories.FOLDER;
        String name = file.getName().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts. Photo.JPG gives jpg and PHOTOS, archive.tar.gz
        // gives gz and FILES, and a name without a dot gives an empty extension and FILES.
        String ext = dot >= 0 ? name.substring(dot + 1) : "";
        switch (ext) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp": case "heic":
                return Categories.PHOTOS;
            case "mp4": case "mkv": case "3gp": case "avi": case "webm": case "mov":
                return Categories.VIDEOS;
            case "mp3": case "wav": case "ogg": case "m4a": case "aac": case "flac": case "amr":
                return Categories.AUDIO;
            case "apk":
                return Categories.APPS;
            default:
                return Categories.FILES;
        }
    }

    static Categories getFileType(String path) {
        return getFileType(new File(path));
    }

    default void openAnyFile(MainActivity activity, String path) {
        File file = new File(path);
        try {
            // The authority is the package name, so the manifest's provider must declare it.
            // getUriForFile throws IllegalArgumentException for a path outside the configured
            // paths.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName(), file);
            if (getFileType(file) == Categories.APPS) {
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Asks the installer to return a result, which comes back to the activity with
                // request code 3498.
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                activity.startActivityForResult(intent, 3498);
            } else {
                String name = file.getName();
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mime != null ? mime : "*/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            // IllegalArgumentException: the file lies outside the FileProvider paths.
            Toast.makeText(activity, "No app can open this file", Toast.LENGTH_SHORT).show();
        }
    }

    default void launchOrInstallApp(MainActivity activity, String appPath) {
        PackageManager packageManager = activity.getPackageManager();
        // Reads the package name out of the archive. This is null when the path is not a readable
        // APK, and then the launch check is skipped.
        PackageInfo info = packageManager.getPackageArchiveInfo(appPath, 0);
        Intent launchIntent = info != null ? packageManager.getLaunchIntentForPackage(info.packageName) : null;
        if (launchIntent != null) {
            activity.startActivity(launchIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.REQUEST_INSTALL_PACKAGES}, 1275);
        } else {
            // An .apk path goes to the install request (3498)
            openAnyFile(activity, appPath);
        }
    }

    default void uninstallApp(MainActivity activity, String appPath, PackageManager pm) {
        String packageName = null;
        PackageInfo info = pm.getPackageArchiveInfo(appPath, 0);
        if (info != null) {
            packageName = info.packageName;
        } else {
            // Falls back to an installed app whose APK lies at this path. If several match, the
            // last one wins, and if none match no dialog opens.
            for (ApplicationInfo app : pm.getInstalledApplications(0)) {
                if (appPath.equals(app.publicSourceDir))
                    packageName = app.packageName;
            }
        }
        if (packageName != null)
            activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }

    default void renameFile(MainActivity activity, File file, String newFullPath) {
        // renameTo reports failure only by returning false. Long-click mode is left whether or not
        // the rename worked.
        if (!file.renameTo(new File(newFullPath)))
            Toast.makeText(activity, "Could not rename the file", Toast.LENGTH_SHORT).show();
        // Leaving long-click mode reloads the list, which then shows the new name.
        activity.getGlobalViewModel().setLongClickMode(false);
    }

    default long getFolderSize(File file) {
        // A plain file returns its length, and a missing file returns 0. A folder sums its tree,
        // and a folder whose listing fails counts as 0.
        if (!file.isDirectory())
            return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                size += getFolderSize(child);
        }
        return size;
    }

    default String getFolderSizeLabel(File file) {
        return getFilesSizeLabel(getFolderSize(file));
    }

    default String getFilesSizeLabel(long bytes) {
        // The unit is the first constant in Size.values() order, skipping B, whose minimum the
        // count reaches. 1536 bytes against a minimum of 1024 gives 1.50 and that unit's text.
        // Below every minimum, plain bytes are shown without decimals.
        for (Size size : Size.values()) {
            if (size != Size.B && bytes >= size.getMinValue())
                return String.format(Locale.US, "%.2f %s", (double) bytes / size.getMinValue(), size.getText());
        }
        return bytes + " " + Size.B.getText();
    }

    default String getSizeProgress(long loaded, long total) {
        // Each side is labelled on its own, so the two sides may use different units.
        return getFilesSizeLabel(loaded) + " / " + getFilesSizeLabel(total);
    }

    default String getSelectionSizeLabel(List<String> paths) {
        long size = 0;
        // A null or empty list gives the label for 0 bytes.
        if (paths != null) {
            for (String path : paths)
                size += getFolderSize(new File(path));
        }
        return getFilesSizeLabel(size);
    }

    default String getDurationTime(long milliseconds) {
        // Truncates to whole seconds and shows hours only when there are any: 3,725,000 ms gives
        // 1:02:05 and 125,000 ms gives 2:05.
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    default void clearCopiedStorage(Application application) {
        // Makes a new task on each call, because an AsyncTask can be executed only once. The task
        // gets the shared Repository.
        new DeleteCopiedStorageAsyncTask(Repository.getInstance(application)).execute();
    }
}
