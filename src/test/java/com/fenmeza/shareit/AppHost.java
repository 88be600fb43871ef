/*
 * Drives MainActivity from lines typed on standard input, and gives the tests static helpers to
 * find, click, swipe, read and screenshot views. The test run() first calls preparePhone and
 * builds MainActivity. A daemon thread then feeds typed lines into a queue while the loop hands
 * each line to command() and then calls settle(). settle() advances the main looper, runs started
 * services and records what the app asked of the system. Permission requests and activities
 * started for a result wait in lastPermissions and pendingResult until an allow or deny reaches
 * answer(). The field current follows the About screen while it is open and returns to main once
 * About finishes.
 */
package com.fenmeza.shareit;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmeza.shareit.radio.WifiDirectRadio;
import com.fenmeza.shareit.service.FileTransferService;
import com.fenmeza.shareit.ui.main.MainActivity;
import com.fenmeza.shareit.ui.main.about.About;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs MainActivity under Robolectric, the Android host, outside the test suite, and
 * plays the phone's part: storage mounted at the setting "storage.dir" with its MP3 tags read, Wi-Fi, location and a
 * Bluetooth adapter on (setting "bluetooth=off" turns it off), the Wi-Fi Direct radio stand-in,
 * permission requests answered by typed allow or deny, started services run, and intents handed
 * to other programs printed. Typed lines drive it; "help" lists them. The tests use its helpers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WifiDirectRadio.Manager.class, WifiDirectRadio.Wifi.class}, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    // Printed at start and as the reply to any unknown command word, including an empty line.
    static final String HELP = "commands: click ID|TEXT, nav TITLE, longclick TEXT, swipe TEXT, type ID TEXT, back, "
            + "allow, deny, shot FILE, dump, wait MS, quit";

    // Runs the run() test through JUnit, prints each failure's stack trace to standard error and
    // exits with 1 on any failure, else 0.
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The phone's state before the app starts. */
    public static void preparePhone(File storage) {
        // The folder must exist before its sizes are read, since File.getTotalSpace and the like
        // give 0 for a path that does not exist.
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The mounted storage reports the sizes of the disk it lies on.
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / 4096),
                (int) (storage.getFreeSpace() / 4096), (int) (storage.getUsableSpace() / 4096));
        Application app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // Bluetooth stays on unless the property is exactly "off"; an unset property leaves it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(!"off".equals(System.getProperty("bluetooth")));
        // Only files present at this moment get metadata; an MP3 written later has none.
        readSongTags(storage);
    }

    /** As the phone's media framework: each MP3's title, artist (ID3v2, else ID3v1) and length, for MediaMetadataRetriever. */
    static void readSongTags(File dir) {
        // listFiles gives null for a missing or unreadable folder, which is then walked as empty.
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory())
                readSongTags(file);
            else if (file.getName().toLowerCase().endsWith(".mp3"))
                try {
                    Mp3File mp3 = new Mp3File(file);
                    // An ID3v2 tag is preferred, and either kind is read through the ID3v1 type,
                    // which is enough for title and artist.
                    ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
                    // Entries are keyed by the file: URI string, so a lookup finds them only when
                    // given that same string.
                    String uri = Uri.fromFile(file).toString();
                    // A file with neither tag still gets its duration entry.
                    if (tag != null) {
                        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, tag.getTitle());
                        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, tag.getArtist());
                    }
                    ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_DURATION,
                            String.valueOf(mp3.getLengthInMilliseconds()));
                } catch (Exception e) {
                    // Not an MP3 that can be read: the phone knows nothing of it.
                }
        }
    }

    /** Runs the main looper for about ms milliseconds of real and clock time. */
    public static void idle(long ms) {
        // Steps of 20 ms: ms = 50 runs steps at 0, 20 and 40, i.e. 60 ms, while ms <= 0 runs none.
        for (long t = 0; t < ms; t += 20) {
            try {
                // The real sleep gives background threads time to progress alongside the looper's
                // clock.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            // Moves the looper clock by the same 20 ms and runs every task that falls due within
            // it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the services the app started, each on a worker thread as Android runs an IntentService. */
    public static void runStartedServices() {
        Intent intent;
        // Each intent is removed from the queue as it is read, so each start is handled once.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            System.out.println("service started: " + describe(intent));
            // Only FileTransferService is built and given the intent; any other service is just
            // printed.
            if (FileTransferService.class.getName().equals(intent.getComponent().getClassName()))
                Robolectric.buildIntentService(FileTransferService.class, intent).create().startCommand(0, 1);
        }
    }

    // One-line text of an intent; an Intent held as an extra is described recursively inside
    // brackets, e.g. " android.intent.extra.INTENT=[action=android.intent.action.SEND ...]".
    static String describe(Intent intent) {
        StringBuilder s = new StringBuilder("action=" + intent.getAction() + " type=" + intent.getType()
                + " data=" + intent.getData() + (intent.getComponent() != null ? " component=" + intent.getComponent().flattenToShortString() : ""));
        Bundle extras = intent.getExtras();
        // getExtras gives null when nothing was put, and then no extras are listed.
        if (extras != null)
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                s.append(" ").append(key).append("=").append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
            }
        return s.toString();
    }

    /** The roots a person sees: the showing dialog first, then the activity. */
    public static List<View> roots(Activity activity) {
        // Index 0 is the topmost window, so find() prefers a popup or dialog view over anything
        // behind it.
        List<View> roots = new ArrayList<>();
        // Popup windows, such as the app's (AppCompat) popup menus, lie above everything.
        for (View window : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"))
            if (window.getClass().getName().startsWith(PopupWindow.class.getName()))
                roots.add(0, window);
        // Only the latest dialog counts; an older dialog still showing below it is not listed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            roots.add(dialog.getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    // A view counts as shown only if it and every View ancestor are VISIBLE; the walk stops at the
    // first parent that is not a View.
    static boolean shown(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
            if (p.getVisibility() != View.VISIBLE)
                return false;
        return true;
    }

    // Depth-first, parents before children, and a hidden view cuts off its whole subtree.
    static void collect(View v, List<View> out) {
        if (!shown(v))
            return;
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The visible views with this id name, then those showing this text, dialog first. */
    public static List<View> findAll(Activity activity, String idOrText) {
        // getIdentifier gives 0 when no id resource has this name, e.g. for "Notes Pad", and the
        // id pass then adds nothing.
        int id = activity.getResources().getIdentifier(idOrText, "id", activity.getPackageName());
        List<View> found = new ArrayList<>();
        for (View root : roots(activity)) {
            List<View> views = new ArrayList<>();
            collect(root, views);
            // Within each root, id matches come before text matches, and one root is finished
            // before the next, so a dialog's text match outranks an id match in the activity.
            for (View v : views)
                if (id != 0 && v.getId() == id)
                    found.add(v);
            // Both sides are trimmed and case is ignored, so "ok" finds a button showing "OK ".
            for (View v : views)
                if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(idOrText.trim()))
                    found.add(v);
        }
        return found;
    }

    // The first view in findAll's order, or null when nothing matches.
    public static View find(Activity activity, String idOrText) {
        List<View> found = findAll(activity, idOrText);
        return found.isEmpty() ? null : found.get(0);
    }

    // A null menu gives null; a hidden item with a matching title is passed over and later items
    // are still tried.
    static MenuItem menuItem(Menu menu, String title) {
        for (int i = 0; menu != null && i < menu.size(); i++)
            if (title.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle())) && menu.getItem(i).isVisible())
                return menu.getItem(i);
        return null;
    }

    /** Clicks a popup-menu item by its title, else a view by id or text, else a bar or drawer item. */
    public static boolean click(Activity activity, String idOrText) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup == null ? null : menuItem(popup.getMenu(), idOrText);
        // Popup menu items are not views, so they are clicked through the popup's listener; a
        // disabled item falls through to the view search.
        if (item != null && item.isEnabled()) {
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            popup.dismiss();
            // Clearing the recorded latest popup keeps a later click from matching this closed
            // menu again.
            ReflectionHelpers.setStaticField(ShadowPopupMenu.class, "latestPopupMenu", null);
            return true;
        }
        for (View v : findAll(activity, idOrText)) {
            // Climbs from a matched label to its nearest clickable ancestor, e.g. from a row's
            // text to the row.
            while (!v.isClickable() && v.getParent() instanceof View) {
                // A list row (a popup-menu item, a dialog's list item) is clicked through its list.
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    // Returns at once with performItemClick's result, so later matches are not
                    // tried.
                    return list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                v = (View) v.getParent();
            }
            // A match with no clickable ancestor is skipped and the next match is tried.
            if (v.isClickable()) {
                v.performClick();
                return true;
            }
        }
        // Reached when no popup item and no view matched.
        return navigate(activity, idOrText);
    }

    /** Selects the bottom-bar or drawer item with this title. */
    public static boolean navigate(Activity activity, String title) {
        // The bottom bar is tried before the drawer; a view that is absent or of another type
        // gives a null menu and is skipped.
        for (int id : new int[]{R.id.nav_view_bottom, R.id.nav_view}) {
            View bar = activity.findViewById(id);
            Menu menu = bar instanceof NavigationView ? ((NavigationView) bar).getMenu()
                    : bar instanceof BottomNavigationView ? ((BottomNavigationView) bar).getMenu() : null;
            MenuItem item = menuItem(menu, title);
            if (item != null) {
                menu.performIdentifierAction(item.getItemId(), 0);
                return true;
            }
        }
        return false;
    }

    // Uses only find's first match, then climbs to the nearest long-clickable ancestor; if there
    // is none, performLongClick is tried on the topmost View ancestor and its result returned.
    public static boolean longClick(Activity activity, String text) {
        View v = find(activity, text);
        while (v != null && !v.isLongClickable() && v.getParent() instanceof View)
            v = (View) v.getParent();
        return v != null && v.performLongClick();
    }

    /** Swipes away the list row that shows this text, as its list's ItemTouchHelper does. */
    public static boolean swipe(Activity activity, String text) {
        View v = find(activity, text);
        // Climbs until the view is a direct child of a RecyclerView, i.e. the row's item view, or
        // null if there is none.
        while (v != null && !(v.getParent() instanceof RecyclerView))
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v == null)
            return false;
        RecyclerView list = (RecyclerView) v.getParent();
        // ItemTouchHelper registers itself as an item decoration of its list, which is how it is
        // found here.
        for (int i = 0; i < list.getItemDecorationCount(); i++)
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // The helper's private callback is read by reflection and onSwiped is called
                // directly, with no gesture or animation and always the LEFT direction; a list
                // without a helper gives false.
                ItemTouchHelper.Callback callback = ReflectionHelpers.getField(list.getItemDecorationAt(i), "mCallback");
                callback.onSwiped(list.getChildViewHolder(v), ItemTouchHelper.LEFT);
                return true;
            }
        return false;
    }

    /** Lets the app run, with its services, until the screen shows this text; false after ms. */
    public static boolean waitFor(Activity activity, String text, long ms) {
        // Checks before each 100 ms step, so text already showing returns true without running the
        // app, and ms = 250 checks three times. Unlike settle it records no permission requests or
        // started activities.
        for (long t = 0; t < ms; t += 100) {
            if (dump(activity).contains(text))
                return true;
            idle(100);
            runStartedServices();
        }
        return false;
    }

    // One line per non-empty TextView in roots order, so buttons appear too; EditTexts are marked
    // "[edit] " so typed values can be told apart from labels.
    public static String dump(Activity activity) {
        StringBuilder s = new StringBuilder();
        for (View root : roots(activity)) {
            List<View> views = new ArrayList<>();
            collect(root, views);
            for (View v : views)
                if (v instanceof TextView && ((TextView) v).getText().length() > 0)
                    s.append(v instanceof EditText ? "[edit] " : "").append(((TextView) v).getText()).append('\n');
        }
        return s.toString();
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because createBitmap throws when the width or
        // height is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // The dialog and popup windows above it, centred.
        List<View> above = roots(activity);
        // Starts at size - 2 because the last root is the activity already drawn, and ends at 0 so
        // the topmost popup is drawn last. Each window is centred, e.g. a 300x200 dialog on a
        // 360x640 decor is drawn at (30, 220).
        for (int i = above.size() - 2; i >= 0; i--) {
            View d = above.get(i);
            canvas.save();
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    // Permission results, result answers and started activities are always read from this
    // activity, even while current is About.
    private MainActivity main;
    // The activity that commands act on.
    private Activity current;
    // lastPermissions is the request still waiting for allow or deny; asked is the last request
    // announced, so the same request is not announced again after it is answered.
    private ShadowActivity.PermissionsRequest lastPermissions, asked;
    // The latest system request waiting for an answer; a newer one replaces it.
    private ShadowActivity.IntentForResult pendingResult;
    // Number of toasts already seen, so each settle prints only when the shown count has grown.
    private int toasts;

    @Test
    public void run() throws Exception {
        // The storage folder comes from the property storage.dir, default target/storage, made
        // absolute.
        preparePhone(new File(System.getProperty("storage.dir", "target/storage")).getAbsoluteFile());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        current = main;
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Reading happens on its own thread, so the loop can keep the looper running while input
        // blocks.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null)
                    lines.put(line);
            } catch (Exception ignored) {
            }
            // End of input or a read error queues quit, which ends the loop.
            lines.add("quit");
        });
        // A daemon thread does not keep the JVM alive after run() returns.
        reader.setDaemon(true);
        reader.start();
        // Startup work and any first permission prompt happen before the first screenshot is
        // taken.
        settle(1500);
        screenshot(current, new File(System.getProperty("screens.dir", "."), "start.png"));
        System.out.println("started; " + HELP);
        while (true) {
            // With no line within 20 ms, the loop settles 20 ms, so the app keeps running between
            // typed lines.
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line == null) {
                settle(20);
                continue;
            }
            line = line.trim();
            // Only the command word is split off, e.g. "type et_search ma" gives "type" and
            // "et_search ma".
            String[] words = line.split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            if (words[0].equals("quit"))
                break;
            System.out.println("> " + line + ": " + command(words[0], arg));
            // 300 ms after each command lets its effects show before the next line is read.
            settle(300);
        }
        main.finish();
    }

    // Returns the reply printed after the typed line.
    private String command(String command, String arg) throws Exception {
        switch (command) {
            case "click":
                return click(current, arg) ? "ok" : "not found";
            case "nav":
                return navigate(current, arg) ? "ok" : "not found";
            case "longclick":
                return longClick(current, arg) ? "ok" : "not found";
            case "swipe":
                return swipe(current, arg) ? "ok" : "not found";
            case "type":
                // The first word names the field by id or text; without a second part the field is
                // cleared.
                String[] p = arg.split("\\s+", 2);
                View v = find(current, p[0]);
                if (!(v instanceof EditText))
                    return "no field " + p[0];
                ((EditText) v).setText(p.length > 1 ? p[1] : "");
                return "ok";
            case "back":
                current.onBackPressed();
                return "ok";
            case "allow":
            case "deny":
                return answer(command.equals("allow"));
            case "shot":
                screenshot(current, new File(arg.isEmpty() ? "screen.png" : arg));
                return "ok";
            case "dump":
                return "\n" + dump(current);
            case "wait":
                // A non-numeric argument throws NumberFormatException, which ends run().
                settle(Long.parseLong(arg));
                return "ok";
            default:
                return HELP;
        }
    }

    /** Answers the pending permission request, else the pending system request, as the phone's dialog. */
    private String answer(boolean allow) {
        // A pending permission request is answered before any pending system request.
        if (lastPermissions != null) {
            String[] perms = lastPermissions.requestedPermissions;
            int[] results = new int[perms.length];
            for (int i = 0; i < perms.length; i++) {
                results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                // A denial sets the rationale flag for each permission and an allow clears it, so
                // the app's next check sees the choice.
                shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(perms[i], !allow);
            }
            // Only an allow grants, so later permission checks return granted.
            if (allow)
                shadowOf(main.getApplication()).grantPermissions(perms);
            int code = lastPermissions.requestCode;
            // Cleared before the callback, so a request the app makes from it is picked up as new
            // by the next settle.
            lastPermissions = null;
            main.onRequestPermissionsResult(code, perms, results);
            return "permissions " + (allow ? "granted" : "denied");
        }
        if (pendingResult != null) {
            ShadowActivity.IntentForResult request = pendingResult;
            pendingResult = null;
            // Only an allowed Bluetooth enable request changes the phone's state; every other
            // request just gets RESULT_OK or RESULT_CANCELED.
            if (allow && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction())) {
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                // The phone tells the apps, as the system does.
                main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            }
            // The result goes to main with the original intent, so the app matches it to its
            // request.
            shadowOf(main).receiveResult(request.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            return "request " + request.requestCode + (allow ? " allowed" : " refused");
        }
        return "nothing to answer";
    }

    /** Lets the app run, then does the phone's part for what it asked meanwhile. */
    private void settle(long ms) {
        idle(ms);
        runStartedServices();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The same request object keeps coming back until a new one is made, so comparing it with
        // asked announces each request once.
        if (request != null && request != asked) {
            asked = lastPermissions = request;
            System.out.println("permission request " + request.requestCode + ": "
                    + String.join(", ", request.requestedPermissions) + " (type allow or deny)");
        }
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowOf(main).getNextStartedActivityForResult()) != null) {
            // Negative request codes and permission dialogs started as activities are passed over;
            // permission prompts are handled through getLastRequestedPermission above.
            if (forResult.requestCode < 0 || PackageManager.ACTION_REQUEST_PERMISSIONS.equals(forResult.intent.getAction()))
                continue;
            // Only the last request of a pass is kept, though each one is printed.
            pendingResult = forResult;
            System.out.println("system request " + forResult.requestCode + ": " + describe(forResult.intent) + " (type allow or deny)");
        }
        Intent started;
        while ((started = shadowOf(main.getApplication()).getNextStartedActivity()) != null) {
            // Permission dialogs, and the intent object of the pending request, are not reported
            // as handed to another program.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())
                    || (pendingResult != null && started == pendingResult.intent))
                continue;
            // About is the only activity built in this process; any other intent is only printed.
            if (started.getComponent() != null && About.class.getName().equals(started.getComponent().getClassName())) {
                current = Robolectric.buildActivity(About.class, started).setup().get();
                System.out.println("opened About");
            } else
                System.out.println("handed to another program: " + describe(started));
        }
        // Once About is finishing, e.g. after back, commands act on main again.
        if (current != main && current.isFinishing())
            current = main;
        // If several toasts were shown since the last settle, only the latest text is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
