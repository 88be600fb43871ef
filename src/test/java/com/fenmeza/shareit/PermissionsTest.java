/*
 * Checks how MainActivity answers permission results by calling its callbacks directly and reading
 * Robolectric's shadows for the last permission request, latest dialog and latest toast. A denial
 * brings an "Ask again" dialog only for permissions the package manager flags for a rationale.
 * Tapping that dialog makes a new request with the same request code. Grants of the install and
 * delete permissions, and each install activity result code, end in their own toasts.
 */
package com.fenmeza.shareit;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.fenmeza.shareit.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: asking again for denied permissions, and the install and uninstall permission flows. */
public class PermissionsTest extends AppTest {

    /**
     * Builds a grant-results array of length n with every entry set to result, so it matches the
     * permissions array handed to onRequestPermissionsResult; n of 0 gives an empty array.
     */
    static int[] results(int n, int result) {
        int[] results = new int[n];
        Arrays.fill(results, result);
        return results;
    }

    @Test
    public void deniedPermissionThatMayBeAskedAgainGetsADialogThatAsksAgain() {
        MainActivity activity = start();
        // The request made during start(), which StartTest shows carries code 123, supplies the
        // permission list reused for the simulated answers.
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        String[] perms = first.requestedPermissions;

        // Denied for good: no dialog.
        activity.onRequestPermissionsResult(123, perms, results(perms.length, PackageManager.PERMISSION_DENIED));
        assertNull(ShadowDialog.getLatestDialog());

        // Only perms[0] gets the rationale flag. The final assertion expects the new request to
        // hold exactly that one permission, so denied permissions without the flag are not asked
        // for again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], true);
        activity.onRequestPermissionsResult(123, perms, results(perms.length, PackageManager.PERMISSION_DENIED));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppHost.click(activity, "Ask again"));
        AppHost.idle(100);
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // Checks that a new PermissionsRequest was recorded rather than the one left from start();
        // the request code and the one-entry list are then checked on it.
        assertNotSame(first, again);
        assertEquals(123, again.requestCode);
        assertArrayEquals(new String[]{perms[0]}, again.requestedPermissions);
    }

    @Test
    public void installAndUninstallFlowsEndInTheirToasts() {
        MainActivity activity = start();
        // Each permission is answered with its own request code, 1275 for install and 1887 for
        // delete, and each code is used again when that permission is asked for a second time.
        String[] install = {Manifest.permission.REQUEST_INSTALL_PACKAGES};
        String[] delete = {Manifest.permission.REQUEST_DELETE_PACKAGES};

        activity.onRequestPermissionsResult(1275, install, results(1, PackageManager.PERMISSION_GRANTED));
        assertEquals("Permission is granted", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1887, delete, results(1, PackageManager.PERMISSION_GRANTED));
        // A count of 2 after the two grants shows that each grant showed one toast and that
        // nothing earlier in the test showed one.
        assertEquals(2, ShadowToast.shownToastCount());

        // Request code 3498 with RESULT_OK, RESULT_CANCELED and RESULT_FIRST_USER gives three
        // different messages; RESULT_FIRST_USER is the failure case checked here.
        shadowOf(activity).callOnActivityResult(3498, Activity.RESULT_OK, null);
        assertEquals("Install succeeded!", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).callOnActivityResult(3498, Activity.RESULT_CANCELED, null);
        assertEquals("Install canceled!", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).callOnActivityResult(3498, Activity.RESULT_FIRST_USER, null);
        assertEquals("Install Failed!", ShadowToast.getTextOfLatestToast());

        // Following the same rationale-then-"Ask again" path for each permission shows that the
        // new request keeps the code the result arrived with.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(delete[0], true);
        activity.onRequestPermissionsResult(1887, delete, results(1, PackageManager.PERMISSION_DENIED));
        assertTrue(AppHost.click(activity, "Ask again"));
        AppHost.idle(100);
        assertEquals(1887, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(install[0], true);
        activity.onRequestPermissionsResult(1275, install, results(1, PackageManager.PERMISSION_DENIED));
        assertTrue(AppHost.click(activity, "Ask again"));
        AppHost.idle(100);
        assertEquals(1275, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
