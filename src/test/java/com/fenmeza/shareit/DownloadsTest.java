/*
 * Checks the Downloads screen, which lists received files by category with their sizes. Files in
 * the Wi-Fi Direct received folder, including a subfolder, and in the Bluetooth folder are listed,
 * while other files in storage are not. A tap on a listed file selects it for sending, and a long
 * press offers a preview through a content URI.
 */
package com.fenmeza.shareit;

import android.content.Intent;

import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On the start's screen size, where the list has room for every category. */
@Config(qualifiers = "w360dp-h640dp")
public class DownloadsTest extends AppTest {

    /**
     * Creates the parent folders, writes ten zero bytes and returns the path, which is why every
     * row shows "10 B".
     */
    private String make(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[10]);
        }
        return file.getPath();
    }

    @Test
    public void listsReceivedFilesByCategoryAndOpensOne() throws Exception {
        String report = make(new File(AppUtils.dirPathToSaveWifiDownloaded, "report.pdf"));
        make(new File(AppUtils.dirPathToSaveWifiDownloaded, "trip/beach.jpg"));
        // The only file outside the received folder that should be listed; own.jpg under Pictures
        // is the one that must stay out.
        make(new File(storage, "Bluetooth/photo-shrd.png"));
        make(new File(storage, "Pictures/own.jpg"));
        MainActivity activity = start();
        AppHost.click(activity, "Downloads");
        AppHost.idle(800);
        String shown = AppHost.dump(activity);
        // The category heading, the name and the size are expected on consecutive lines of the
        // dumped screen text.
        assertTrue(shown, shown.contains("Files\nreport.pdf\n10 B"));
        assertTrue(shown, shown.contains("Photos\n") && shown.contains("photo-shrd.png") && shown.contains("beach.jpg"));
        assertFalse(shown, shown.contains("own.jpg"));

        AppHost.click(activity, "report.pdf");
        AppHost.idle(300);
        assertNotNull(AppHost.find(activity, "Selected (1)"));
        // The tap selects exactly the received file's path and nothing else.
        assertEquals(Collections.singletonList(report), activity.getPathsToSend());

        // Clears the intents started so far, so the next one read is the preview.
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(AppHost.longClick(activity, "report.pdf"));
        AppHost.click(activity, "ic_menu_popup");
        AppHost.idle(200);
        assertTrue(AppHost.click(activity, "Preview"));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The file is opened through the app's content provider authority rather than as a file
        // path.
        assertEquals("content://com.fenmeza.shareit/external/WiFiDirectReceived/report.pdf", open.getDataString());
    }
}
