/*
 * Starting MainActivity lands on home with its storage view, Send, Receive and a total, and asks
 * for permissions at once under request code 123, the code PermissionsTest answers with.
 */
package com.fenmeza.shareit;

import com.fenmeza.shareit.ui.main.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void startsOnHomeAndAsksForPermissions() {
        MainActivity activity = start();
        assertNotNull(activity.findViewById(R.id.tv_used_storage_rate));
        assertNotNull(AppHost.find(activity, "Send"));
        assertNotNull(AppHost.find(activity, "Receive"));
        assertTrue(AppHost.dump(activity).contains("Total"));
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
