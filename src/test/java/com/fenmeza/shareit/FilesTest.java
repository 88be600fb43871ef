/*
 * Covers the Files screen: browsing into and back out of folders, searching by name, selecting a
 * file to send, creating folders, and which icon a row shows. The tests build a tree in the shared
 * storage folder with HomeTest.file and drive the views through AppHost by visible text or id
 * name. They wait with idle for work that finishes after the click. The icon tests run with native
 * graphics, so that image decoding behaves as it does on a phone.
 */
package com.fenmeza.shareit;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.fenmeza.shareit.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.fenmeza.shareit.HomeTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FilesTest extends AppTest {

    /**
     * Finds the field by its id name and sets its text, which fires the field's text listeners
     * just as typing would.
     */
    static void type(MainActivity activity, String id, String text) {
        ((EditText) AppHost.find(activity, id)).setText(text);
    }

    @Test
    public void browsesSearchesSelectsAndMakesFolders() throws Exception {
        file(storage, "top.txt", 10);
        file(storage, "Docs/report.txt", 10);
        file(storage, "Docs/inner/repeat.txt", 10);
        MainActivity activity = start();
        assertTrue(AppHost.click(activity, "Files"));
        AppHost.idle(300);
        assertNotNull(AppHost.find(activity, "top.txt"));

        AppHost.click(activity, "Docs");
        AppHost.idle(300);
        assertNotNull(AppHost.find(activity, "report.txt"));
        assertNotNull(AppHost.find(activity, "inner"));
        // Opening Docs replaces the list, so top.txt from the parent folder must be gone.
        assertNull(AppHost.find(activity, "top.txt"));
        // Back returns to the parent folder rather than leaving the Files screen.
        activity.onBackPressed();
        AppHost.idle(300);
        assertNotNull(AppHost.find(activity, "top.txt"));
        assertNull(AppHost.find(activity, "report.txt"));

        // The search reaches into subfolders. Both report.txt in Docs and repeat.txt in Docs/inner
        // contain "rep", and top.txt does not; the 1200 ms idle lets the search finish.
        type(activity, "et_search", "rep");
        AppHost.idle(1200);
        assertNotNull(AppHost.find(activity, "report.txt"));
        assertNotNull(AppHost.find(activity, "repeat.txt"));
        assertNull(AppHost.find(activity, "top.txt"));
        // Clearing the search brings back the folder shown before it, here the storage root.
        type(activity, "et_search", "");
        AppHost.idle(1200);
        assertNotNull(AppHost.find(activity, "top.txt"));

        AppHost.click(activity, "top.txt");
        AppHost.idle(100);
        assertNotNull(AppHost.find(activity, "Selected (1)"));
        assertEquals(new File(storage, "top.txt").getPath(), activity.getPathsToSend().get(0));
        // A second tap on the same file drops it, and the selection bar goes away.
        AppHost.click(activity, "top.txt");
        AppHost.idle(100);
        assertNull(AppHost.find(activity, "tv_selected"));

        // Each of these names must be refused with the validation toast and leave no folder
        // behind; one contains a space and the other a dot.
        for (String bad : new String[]{"New Folder", "a.b"}) {
            AppHost.click(activity, "ic_new_folder");
            type(activity, "et_dial_rename", bad);
            AppHost.click(activity, "btn_ok_dial_ren");
            AppHost.idle(100);
            assertEquals(activity.getString(R.string.validation), ShadowToast.getTextOfLatestToast());
            assertFalse(new File(storage, bad).exists());
        }
        AppHost.click(activity, "ic_new_folder");
        type(activity, "et_dial_rename", "Made");
        AppHost.click(activity, "btn_ok_dial_ren");
        AppHost.idle(300);
        assertTrue(new File(storage, "Made").isDirectory());
        assertNotNull(AppHost.find(activity, "Made"));
    }

    @Test
    public void clearingTheSearchSaysWhenTheShownFolderIsGone() throws Exception {
        file(storage, "Docs/report.txt", 10);
        MainActivity activity = start();
        AppHost.click(activity, "Files");
        AppHost.idle(300);
        AppHost.click(activity, "Docs");
        AppHost.idle(300);
        // The folder on screen is removed behind the app's back. Clearing the search then returns
        // to a folder that no longer exists, and that should give the toast.
        AppTest.delete(new File(storage, "Docs"));
        type(activity, "et_search", "rep");
        AppHost.idle(1200);
        type(activity, "et_search", "");
        AppHost.idle(1200);
        assertEquals("File does not exist!", ShadowToast.getTextOfLatestToast());
    }

    /** The icon on the Files row that shows this name. */
    static Drawable icon(MainActivity activity, String name) {
        // The name's text view sits two levels below the row, so the icon is reached through the
        // row.
        View row = (View) AppHost.find(activity, name).getParent().getParent();
        return ((ImageView) row.findViewById(R.id.ic_folder_files)).getDrawable();
    }

    /** With real image decoding, as on the phone, a text file gives no thumbnail. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheFileIconWhenNoThumbnailLoads() throws Exception {
        file(storage, "top.txt", 10);
        MainActivity activity = start();
        AppHost.click(activity, "Files");
        AppHost.idle(1000);
        assertNotNull(icon(activity, "top.txt"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void keepsTheFolderIconOnARowThatShowedAFile() throws Exception {
        file(storage, "a.txt", 10);
        // b holds only the folder c, with no files.
        new File(storage, "b/c").mkdirs();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.click(app.get(), "Files");
        AppHost.idle(1000);
        // Opening b puts the folder c on a row that had shown the file a.txt, so a late image load
        // for a.txt could otherwise replace its icon.
        AppHost.click(app.get(), "b");
        AppHost.idle(500);
        // The phone leaves the app and comes back, which restarts the image loads not done.
        app.pause().stop().restart().start().resume();
        AppHost.idle(1000);
        // The icons differ in their corners.
        float folder = ((GradientDrawable) app.get().getDrawable(R.drawable.ic_folder)).getCornerRadius();
        // A corner radius equal to the folder drawable's shows that c still has the folder icon.
        assertEquals(folder, ((GradientDrawable) icon(app.get(), "c")).getCornerRadius(), 0);
    }
}
