/*
 * Runs the long-press actions on one file in the Files screen as a single sequence: preview,
 * rename, copy and paste into another folder, then delete the copy. Each step works on what the
 * previous one left, so their order matters. menu opens the popup and picks an item by its text,
 * and the other tests reuse it.
 */
package com.fenmeza.shareit;

import android.content.Intent;

import com.fenmeza.shareit.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;

import static com.fenmeza.shareit.FilesTest.type;
import static com.fenmeza.shareit.HomeTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w360dp-h800dp")
public class LongPressTest extends AppTest {

    static void menu(MainActivity activity, String item) {
        assertTrue(AppHost.click(activity, "ic_menu_popup"));
        AppHost.idle(100);
        // The item's text is the failure message, so a failed run names the entry that could not
        // be clicked.
        assertTrue(item, AppHost.click(activity, item));
        AppHost.idle(100);
    }

    @Test
    public void previewsRenamesCopiesPastesAndDeletesOnFiles() throws Exception {
        file(storage, "src/note.txt", 10);
        new File(storage, "dest").mkdirs();
        MainActivity activity = start();
        AppHost.click(activity, "Files");
        AppHost.idle(300);
        AppHost.click(activity, "src");
        AppHost.idle(300);

        assertTrue(AppHost.longClick(activity, "note.txt"));
        menu(activity, "Preview");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // For a .txt file the preview is typed as plain text and opened through a content URI.
        assertEquals("text/plain", view.getType());
        assertEquals("content", view.getData().getScheme());

        menu(activity, "Rename");
        // Only the base name is typed, and the .txt extension is kept, giving memo.txt.
        type(activity, "et_dial_rename", "memo");
        AppHost.click(activity, "btn_ok_dial_ren");
        AppHost.idle(300);
        File memo = new File(storage, "src/memo.txt");
        assertTrue(memo.exists());
        assertNotNull(AppHost.find(activity, "memo.txt"));

        AppHost.longClick(activity, "memo.txt");
        // After copying, back goes up to storage so that dest can be opened.
        AppHost.click(activity, "ic_copy");
        activity.onBackPressed();
        AppHost.idle(300);
        AppHost.click(activity, "dest");
        AppHost.idle(300);
        // Paste puts the file into dest under the same name, memo.txt.
        assertTrue(AppHost.click(activity, "Paste"));
        AppHost.idle(300);
        File copy = new File(storage, "dest/memo.txt");
        assertTrue(copy.exists());
        assertNotNull(AppHost.find(activity, "memo.txt"));

        AppHost.longClick(activity, "memo.txt");
        menu(activity, "Delete");
        assertNotNull(AppHost.find(activity, "Delete following files?"));
        AppHost.click(activity, "Yes");
        AppHost.idle(300);
        assertFalse(copy.exists());
        // Delete removed only the copy in dest, and the renamed original in src remains.
        assertTrue(memo.exists());
    }
}
