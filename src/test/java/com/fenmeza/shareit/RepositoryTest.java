/*
 * Checks Repository against the Robolectric application. The recent-files list must come back
 * newest first after a removal. The file helpers must search by name prefix, copy a folder tree
 * into another folder, make a renamed temp copy and delete a whole tree.
 */
package com.fenmeza.shareit;

import com.fenmeza.shareit.data.Repository;
import com.fenmeza.shareit.data.db.RecentModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RepositoryTest extends AppTest {

    /**
     * JUnit builds a new test object for each test, so this lookup runs once per test.
     */
    private final Repository repository = Repository.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void recentFilesComeBackNewestFirstAndRemovedOnesGo() throws Exception {
        // Written only by the worker thread; join() makes those writes visible to the test thread
        // before the assertion. If the worker throws, the exception stays on that thread and the
        // test fails on the comparison instead.
        List<String> paths = new ArrayList<>();
        // Room refuses the main thread; the app calls these from worker threads.
        Thread worker = new Thread(() -> {
            // Inserted in the order 1, 3, 2 by their second argument. After "/mid" is removed the
            // result is "/new" (3) then "/old" (1), so the order follows that number from highest
            // to lowest, not insertion order.
            repository.addRecentFile(new RecentModel("/old", 1));
            repository.addRecentFile(new RecentModel("/new", 3));
            repository.addRecentFile(new RecentModel("/mid", 2));
            repository.removeRecentFile("/mid");
            for (RecentModel model : repository.getAllRecentFiles())
                paths.add(model.getPath());
        });
        worker.start();
        worker.join();
        assertEquals(Arrays.asList("/new", "/old"), paths);
    }

    @Test
    public void findsPastesCopiesAndDeletesTrees() throws Exception {
        File folder = new File(storage, "Docs");
        new File(folder, "Sub").mkdirs();
        Files.write(new File(folder, "Sub/Report.txt").toPath(), "hello".getBytes());

        // The lowercase-and-uppercase "rEp" finds "Report.txt" two folders deep, so matching
        // ignores case and descends into subfolders. "Docs" and "Sub" do not start with it and are
        // not returned.
        List<File> found = repository.getAllFilesWithNameStarting(storage, "rEp");
        assertEquals(Arrays.asList(new File(folder, "Sub/Report.txt")), found);

        File target = new File(storage, "Target");
        target.mkdirs();
        // Copying a folder recreates it under its own name inside the target, giving
        // Target/Docs/Sub/Report.txt.
        repository.copyFileIntoFolder(folder, target);
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(target, "Docs/Sub/Report.txt").toPath()));

        File copy = repository.copyFileIntoTempDirectory(new File(folder, "Sub/Report.txt"));
        // The temp copy inserts "-shrd" before the extension: Report.txt becomes Report-shrd.txt.
        assertEquals("Report-shrd.txt", copy.getName());
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(copy.toPath()));

        // Deletes the nested tree while leaving the copy made under Target untouched.
        repository.deleteRecursive(folder);
        assertFalse(folder.exists());
        assertTrue(new File(target, "Docs/Sub/Report.txt").exists());
    }
}
