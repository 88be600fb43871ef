/*
 * Tests the Apps screen end to end. Apps are installed into Robolectric's package manager with
 * their APKs in storage, then MainActivity is started and driven through AppHost's helpers. It
 * checks that user apps are listed while the system app is on a separate tab, that a tap selects
 * an app's APK path for sending, and that search filters the page. It also checks that the row's
 * popup menu launches the app and starts an uninstall.
 */
package com.fenmeza.shareit;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fenmeza.shareit.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppsTest extends AppTest {

    /**
     * Changes made through this package manager are what the started activity sees.
     */
    private final ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    /** Installs an app whose APK lies in storage; its archive reads as that package, as a real APK does. */
    private String install(String pkg, String label, int flags) throws Exception {
        // The APKs go under storage, so AppTest's wipe before each test removes them; 1024 zero
        // bytes give each file a size.
        File apk = new File(storage, "apks/" + pkg + ".apk");
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[1024]);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        // Both source paths point at the stored file, the path that selecting the app puts into
        // getPathsToSend.
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        pm.installPackage(info);
        // Reading this file as a package archive then gives this same package.
        pm.setPackageArchiveInfo(apk.getPath(), info);
        return apk.getPath();
    }

    /** The texts on the tab page that the pager with this id shows. */
    static String page(Activity activity, int pagerId) {
        ViewPager pager = activity.findViewById(pagerId);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < pager.getChildCount(); i++)
            if ((int) ReflectionHelpers.getField(pager.getChildAt(i).getLayoutParams(), "position") == pager.getCurrentItem()) {
                List<View> views = new ArrayList<>();
                AppHost.collect(pager.getChildAt(i), views);
                for (View v : views)
                    if (v instanceof TextView && ((TextView) v).getText().length() > 0)
                        s.append(((TextView) v).getText()).append('\n');
            }
        return s.toString();
    }

    @Test
    public void listsSearchesSelectsLaunchesAndUninstallsApps() throws Exception {
        String notes = install("com.example.notes", "Notes Pad", 0);
        install("com.example.maps", "Maps Go", 0);
        // FLAG_SYSTEM places this app only on the System tab.
        install("com.example.tool", "System Tool", ApplicationInfo.FLAG_SYSTEM);
        ComponentName main = new ComponentName("com.example.notes", "com.example.notes.Main");
        // Only Notes gets a launcher activity, so Preview has an activity to start.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        // With the permission already granted, checkAndRequestPermissionForAppDelete returns true
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.REQUEST_DELETE_PACKAGES);
        MainActivity activity = start();
        AppHost.click(activity, "Apps");
        AppHost.idle(800);
        // Expects both user apps in this order on the current page, and no system app there.
        assertTrue(page(activity, R.id.view_pager_apps).contains("Notes Pad\nMaps Go"));
        assertFalse(page(activity, R.id.view_pager_apps).contains("System Tool"));

        // A plain tap selects the app, and the selection count shows in the text.
        AppHost.click(activity, "Notes Pad");
        AppHost.idle(300);
        assertNotNull(AppHost.find(activity, "Selected (1)"));
        assertTrue(activity.getPathsToSend().contains(notes));

        ((EditText) AppHost.find(activity, "et_search")).setText("ma");
        // Waits long enough for the filtered page to show; "ma" matches only Maps Go.
        AppHost.idle(1200);
        assertEquals("Maps Go\n", page(activity, R.id.view_pager_apps));
        ((EditText) AppHost.find(activity, "et_search")).setText("");
        AppHost.idle(1200);

        // The System tab lists only the app installed with FLAG_SYSTEM.
        AppHost.click(activity, "System");
        AppHost.idle(500);
        assertEquals("System Tool\n", page(activity, R.id.view_pager_apps));
        AppHost.click(activity, "Installed");
        AppHost.idle(500);

        // Earlier starts are cleared, so the next started activity read is the one from Preview.
        shadowOf(activity).clearNextStartedActivities();
        // The long click and the popup icon open the row's menu, whose items AppHost.click finds
        // through ShadowPopupMenu.
        assertTrue(AppHost.longClick(activity, "Notes Pad"));
        AppHost.click(activity, "ic_menu_popup");
        AppHost.idle(200);
        assertTrue(AppHost.click(activity, "Preview"));
        // Preview must start exactly the launcher activity registered for Notes.
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

        AppHost.click(activity, "ic_menu_popup");
        AppHost.idle(200);
        assertTrue(AppHost.click(activity, "Delete"));
        // Delete must start ACTION_DELETE for the package: URI of Notes, not a permission prompt.
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.notes", uninstall.getDataString());
    }
}
