/*
 * Checks the Home screen: the storage bar, and the recent files grouped by category with
 * selecting, swiping away and refreshing. Recent entries are put into the Repository before the
 * activity starts, with each Repository call run on a separate thread through onWorker. The
 * helpers file, onWorker, recentPaths and addRecent are static so that the other tests can reuse
 * them.
 */
package com.fenmeza.shareit;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenmeza.shareit.data.Repository;
import com.fenmeza.shareit.data.db.RecentModel;
import com.fenmeza.shareit.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@Config(qualifiers = "w360dp-h800dp")
public class HomeTest extends AppTest {

    /**
     * Creates the parent folders, writes size zero bytes and returns the file.
     */
    static File file(File dir, String name, int size) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** Runs a repository call off the main thread, as Room requires. */
    static void onWorker(Runnable runnable) throws Exception {
        Thread thread = new Thread(runnable);
        thread.start();
        // join makes the call finish before the caller goes on, and it also makes anything the
        // runnable wrote visible to the caller afterwards.
        thread.join();
    }

    static List<String> recentPaths() throws Exception {
        List<String> paths = new ArrayList<>();
        onWorker(() -> {
            for (RecentModel model : Repository.getInstance(RuntimeEnvironment.getApplication()).getAllRecentFiles())
                paths.add(model.getPath());
        });
        return paths;
    }

    static void addRecent(File file, long date) throws Exception {
        onWorker(() -> Repository.getInstance(RuntimeEnvironment.getApplication()).addRecentFile(new RecentModel(file.getPath(), date)));
    }

    /**
     * Reads the heading of each row currently laid out in the recent list, in screen order; rows
     * that are not attached as children are not counted.
     */
    static List<String> headings(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.recycler_recent);
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_folder_name)).getText().toString());
        return titles;
    }

    @Test
    public void showsStorageAndRecentFilesToSelectSwipeAndRefresh() throws Exception {
        // p1 to p6 get dates 99 down to 94, so p1 is the newest photo, and doc.txt at 200 is newer
        // than all of them.
        for (int i = 1; i <= 6; i++)
            addRecent(file(storage, "p" + i + ".jpg", 10), 100 - i);
        File doc = file(storage, "doc.txt", 10);
        addRecent(doc, 200);
        MainActivity activity = start();
        AppHost.idle(500);

        // Both sizes are rounded down to a multiple of 4096 bytes, and the bar is expected to show
        // the used share as a whole percent. For example, a total of 10 blocks with 4 free gives
        // 100 × 6 / 10 = 60.
        long total = (storage.getTotalSpace() / 4096) * 4096, free = (storage.getUsableSpace() / 4096) * 4096;
        assertEquals((int) (100 * (total - free) / total),
                (int) ReflectionHelpers.getField(activity.findViewById(R.id.tv_used_storage_rate), "progress"));
        String screen = AppHost.dump(activity);
        // The two figures may appear in either order.
        assertTrue(screen, screen.matches("(?s).*Available: \\d.*Total: \\d.*|(?s).*Total: \\d.*Available: \\d.*"));

        // Grouped by category, newest first; photos show five until expanded.
        assertEquals("[Files, Photos]", headings(activity).toString());
        // Of the six photos, p1 to p5 show and the oldest, p6, waits until expanded; a second
        // press collapses the list again.
        assertNotNull(AppHost.find(activity, "p5.jpg"));
        assertNull(AppHost.find(activity, "p6.jpg"));
        assertTrue(AppHost.click(activity, "ic_expand"));
        AppHost.idle(100);
        assertNotNull(AppHost.find(activity, "p6.jpg"));
        AppHost.click(activity, "ic_expand");
        AppHost.idle(100);
        assertNull(AppHost.find(activity, "p6.jpg"));

        assertTrue(AppHost.click(activity, "doc.txt"));
        AppHost.idle(100);
        assertNotNull(AppHost.find(activity, "Selected (1)"));
        assertEquals(1, activity.getPathsToSend().size());
        AppHost.click(activity, "doc.txt");
        AppHost.idle(100);
        assertNull(AppHost.find(activity, "tv_selected"));

        // Swiping removes the row and also deletes the entry from the repository.
        assertTrue(AppHost.swipe(activity, "p1.jpg"));
        AppHost.idle(300);
        assertNull(AppHost.find(activity, "p1.jpg"));
        assertFalse(recentPaths().contains(new File(storage, "p1.jpg").getPath()));

        // song.mp3 has date 300, the newest of all, so Music should come first after the refresh.
        addRecent(file(storage, "song.mp3", 10), 300);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_home);
        // Calls the refresh listener directly, as a pull-down would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        AppHost.idle(800);
        assertEquals("[Music, Files, Photos]", headings(activity).toString());
        // Once the reload ends, both the refresh spinner and the progress bar are hidden.
        assertFalse(refresh.isRefreshing());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar_recent).getVisibility());
    }
}
