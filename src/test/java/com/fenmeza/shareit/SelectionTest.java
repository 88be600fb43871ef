/*
 * Selects four files of known sizes from the Files list and opens the selection screen. It then
 * checks the total-size line as entries leave by swipe, by the delete icon after a long-press, and
 * by Select all. Once the selection is empty the screen closes back to the file list. The @Config
 * qualifier fixes the screen at 360 by 800 dp for the views this test searches.
 */
package com.fenmeza.shareit;

import com.fenmeza.shareit.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static com.fenmeza.shareit.HomeTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@Config(qualifiers = "w360dp-h800dp")
public class SelectionTest extends AppTest {

    /**
     * (?s) lets .* cross line breaks, and the greedy leading .* makes the captured "Total size"
     * line the last one in the dump. If the dump has no such line, replaceAll returns it unchanged
     * and the comparison fails on the full dump.
     */
    static String total(MainActivity activity) {
        return AppHost.dump(activity).replaceAll("(?s).*(Total size[^\n]*).*", "$1");
    }

    @Test
    public void showsSelectionAndRemovesBySwipeAndDeleteIconThenCloses() throws Exception {
        // Sizes 10 + 20 + 40 + 80 give the 150 B total. Removing c.jpg leaves 110 B, and removing
        // a.txt after that leaves 100 B.
        file(storage, "a.txt", 10);
        file(storage, "b.txt", 20);
        file(storage, "c.jpg", 40);
        file(storage, "d.mp3", 80);
        MainActivity activity = start();
        AppHost.click(activity, "Files");
        AppHost.idle(300);
        for (String name : new String[]{"a.txt", "b.txt", "c.jpg", "d.mp3"})
            AppHost.click(activity, name);
        assertTrue(AppHost.click(activity, "Selected (4)"));
        AppHost.idle(500);
        assertEquals("Total size  150 B", total(activity));
        assertNotNull(AppHost.find(activity, "Files"));
        assertNotNull(AppHost.find(activity, "Photos"));

        assertTrue(AppHost.swipe(activity, "c.jpg"));
        AppHost.idle(300);
        assertEquals("Total size  110 B", total(activity));
        assertNull(AppHost.find(activity, "c.jpg"));

        // The long-press on a.txt marks it, so the delete icon removes only that entry, leaving
        // b.txt and d.mp3 as the two paths to send.
        assertTrue(AppHost.longClick(activity, "a.txt"));
        AppHost.click(activity, "ic_delete_selection");
        AppHost.idle(500);
        assertEquals(2, activity.getPathsToSend().size());
        assertNull(AppHost.find(activity, "a.txt"));
        assertEquals("Total size  100 B", total(activity));

        AppHost.click(activity, "Select all");
        AppHost.click(activity, "ic_delete_selection");
        AppHost.idle(500);
        // After Select all and delete the selection is empty: the size line and tv_selected are
        // gone, and a.txt can be found again in the Files list.
        assertTrue(activity.getPathsToSend().isEmpty());
        assertNull(AppHost.find(activity, "tv_selection_size"));
        assertNotNull(AppHost.find(activity, "a.txt"));
        assertNull(AppHost.find(activity, "tv_selected"));
    }
}
