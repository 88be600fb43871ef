package com.fenmeza.shareit;

import com.fenmeza.shareit.radio.WifiDirectRadio;
import com.fenmeza.shareit.ui.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WifiDirectRadio.Manager.class, WifiDirectRadio.Wifi.class})
public class StartTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void startsOnHome() throws Exception {
        AppHost.preparePhone(storage.getRoot());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle(500);
        assertNotNull(activity.findViewById(R.id.tv_used_storage_rate));
        System.out.println(AppHost.dump(activity));
    }
}
