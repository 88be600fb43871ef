package com.fenmeza.shareit;

import com.fenmeza.shareit.data.Repository;
import com.fenmeza.shareit.models.wifi_direct_connection_classes.ReceiverWifiConnection;
import com.fenmeza.shareit.radio.WifiDirectRadio;
import com.fenmeza.shareit.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Tests run on the phone the start plays, with one storage folder for the whole run (the app fixes
 * its folders when it first loads), emptied before each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WifiDirectRadio.Manager.class, WifiDirectRadio.Wifi.class})
public abstract class AppTest {

    protected final File storage = new File("target/test-storage").getAbsoluteFile();

    @Before
    public void preparePhone() {
        delete(storage);
        delete(new File(System.getProperty("p2p.dir")));
        WifiDirectRadio.Manager.reset();
        AppHost.preparePhone(storage);
    }

    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @After
    public void stopApp() {
        ReflectionHelpers.setStaticField(Repository.class, "instance", null);
        // A receiver left waiting would keep the transfer port from the next test.
        for (ActivityController<MainActivity> controller : started)
            if (controller.get().getWifiDirectConnection() instanceof ReceiverWifiConnection)
                ((ReceiverWifiConnection) controller.get().getWifiDirectConnection()).forceStopConnectionWithTask();
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    /** Starts the app as the phone does and lets it settle. */
    protected MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle(500);
        started.add(controller);
        return controller.get();
    }

    /** The app goes to the background and comes back. */
    protected void pauseAndResume(MainActivity activity) {
        for (ActivityController<MainActivity> controller : started)
            if (controller.get() == activity)
                controller.pause().resume();
    }

    /** The phone turns, and the system builds the app's screen again. */
    protected MainActivity recreate(MainActivity activity) {
        for (ActivityController<MainActivity> controller : started)
            if (controller.get() == activity)
                activity = controller.recreate().get();
        AppHost.idle(500);
        return activity;
    }
}
