/*
 * Tests AppUtils' file classification, its size, progress and duration labels, and the rename
 * dialog's effect on disk, inside the storage folder that AppTest empties before each test.
 */
package com.fenmeza.shareit;

import com.fenmeza.shareit.models.Categories;
import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.dialogs.AlertDialogRename;
import com.fenmeza.shareit.ui.main.MainActivity;

import android.widget.EditText;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AppUtilsTest extends AppTest {

    /**
     * An empty anonymous subclass gives an instance for the label methods.
     */
    private final AppUtils utils = new AppUtils() {
    };

    @Test
    public void classifiesFilesByBothOverloads() {
        // Only this folder exists, so it must classify as FOLDER despite its .jpg name; the other
        // names are never created and classify by extension alone, with "a.JPG" showing that case
        // is ignored.
        File folder = new File(storage, "Pics.jpg");
        folder.mkdirs();
        String[][] cases = {{"a.JPG", "PHOTOS"}, {"b.mp4", "VIDEOS"}, {"c.mp3", "AUDIO"},
                {"d.apk", "APPS"}, {"e.pdf", "FILES"}, {"noext", "FILES"}, {"Pics.jpg", "FOLDER"}};
        for (String[] c : cases) {
            File file = new File(storage, c[0]);
            assertEquals(c[0], Categories.valueOf(c[1]), AppUtils.getFileType(file));
            // Both the File and the path-string overload must agree on every case.
            assertEquals(c[0], Categories.valueOf(c[1]), AppUtils.getFileType(file.getPath()));
        }
    }

    @Test
    public void labelsSizesProgressAndDurations() throws Exception {
        File folder = new File(storage, "Docs");
        new File(folder, "Sub").mkdirs();
        Files.write(new File(folder, "a").toPath(), new byte[1024]);
        Files.write(new File(folder, "Sub/b").toPath(), new byte[2048]);
        // 1024 + 2048 bytes, one of them in a subfolder, give 3072 B, shown as 3.00 Kb, so nested
        // files are counted.
        assertEquals("3.00 Kb", utils.getFolderSizeLabel(folder));
        assertEquals("3.00 Kb", utils.getSelectionSizeLabel(Arrays.asList(folder.getPath())));
        assertEquals("500 B", utils.getFilesSizeLabel(500));
        // 1572864 is 1.5 × 1048576, shown with two decimals.
        assertEquals("1.50 Mb", utils.getFilesSizeLabel(1572864));
        assertEquals("2.00 Gb", utils.getFilesSizeLabel(2147483648L));
        assertEquals("512 B / 1.00 Kb", utils.getSizeProgress(512, 1024));
        // 65000 ms has no hour field; 3723000 ms is 1 h 2 min 3 s.
        assertEquals("1:05", utils.getDurationTime(65000));
        assertEquals("1:02:03", utils.getDurationTime(3723000));
    }

    @Test
    public void renameKeepsFolderAndExtension() throws Exception {
        File file = new File(storage, "Docs/photo.jpg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "x".getBytes());
        MainActivity activity = start();
        new AlertDialogRename(activity).open(file.getPath());
        ((EditText) AppHost.find(activity, "et_dial_rename")).setText("cat");
        // The typed name has no extension, yet the file must end up as Docs/cat.jpg, keeping both
        // its folder and .jpg.
        AppHost.click(activity, "btn_ok_dial_ren");
        AppHost.idle(200);
        assertFalse(file.exists());
        assertTrue(new File(storage, "Docs/cat.jpg").exists());
    }
}
