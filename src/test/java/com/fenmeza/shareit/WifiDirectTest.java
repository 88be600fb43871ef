/*
 * Runs whole Wi-Fi Direct transfers inside one Robolectric process. For sending, the
 * WifiDirectRadio shadows let the app find an announced "Receiver" and reach it on loopback, where
 * a ReceiverWifiConnection built by the test downloads. For receiving, the test opens a socket to
 * port 4568 and writes the sender's stream itself through offer, then answers through the Accept,
 * Decline and Cancel views. Checks cover byte-exact downloads, declined, cancelled and escaping
 * names, the request countdown, a single transfer after pause and resume, and a sender whose
 * connection is reset.
 */
package com.fenmeza.shareit;

import android.os.SystemClock;

import com.fenmeza.shareit.models.wifi_direct_connection_classes.ReceiverWifiConnection;
import com.fenmeza.shareit.radio.WifiDirectRadio;
import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.asynctasks.DownloadServerAsyncTask;
import com.fenmeza.shareit.ui.main.MainActivity;
import com.fenmeza.shareit.ui.main.WiFiSharingViewModel;
import com.fenmeza.shareit.ui.main.receiver.ReceiverDeviceState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WifiDirectTest extends AppTest {

    /**
     * Seeding Random with the size makes the content repeat on every run for a given size; the
     * downloads are compared byte for byte against these files.
     */
    private File write(String name, int size) throws IOException {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File file = new File(storage, name);
        Files.write(file.toPath(), data);
        return file;
    }

    private File downloaded(String name) {
        return new File(AppUtils.dirPathToSaveWifiDownloaded, name);
    }

    /** A sender on loopback, speaking the app's stream: header, then each file's length, name and bytes. */
    private DataOutputStream offer(Socket socket, String name, byte[] data, int sentNow) throws IOException {
        // The length goes out twice: once as text after the file count and once as a long ahead of
        // the name. Only the first sentNow bytes are written, and the returned stream lets the
        // caller send the rest later.
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // "Sender" is the name the receiving screen shows; the tests wait for it to appear.
        out.writeUTF("Sender");
        out.writeInt(1);
        out.writeUTF(String.valueOf(data.length));
        out.writeLong(data.length);
        out.writeUTF(name);
        out.write(data, 0, sentNow);
        out.flush();
        return out;
    }

    /**
     * Opens the app on its receiving side; the tests then connect to port 4568 on loopback.
     */
    private MainActivity receiving() {
        MainActivity receiver = start();
        AppHost.click(receiver, "Receive");
        AppHost.idle(500);
        return receiver;
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void sendsSelectedFilesToANearbyPhone() throws Exception {
        File report = write("report.txt", 50_000), photo = write("photo.jpg", 60_000);
        MainActivity sender = start();
        // Writes the "Receiver" announcement file. The radio's scan lists every announcement
        // except the app's own deviceName, so the sender finds this one.
        WifiDirectRadio.announce("Receiver");
        WiFiSharingViewModel receiverState = new WiFiSharingViewModel();
        // The test's receiver side accepts on its own as soon as its state reaches
        // GETTING_REQUEST_FROM_SENDER, so no receiving screen is needed.
        new ReceiverWifiConnection(sender, receiverState).createDownloadingService();
        receiverState.getStateReceiver().observeForever(state -> {
            if (state == ReceiverDeviceState.GETTING_REQUEST_FROM_SENDER)
                DownloadServerAsyncTask.accept();
        });
        sender.addOrRemoveSelection(report.getPath());
        sender.addOrRemoveSelection(photo.getPath());

        AppHost.click(sender, "Send");
        // The radio's scan posts every second, so the 9 s wait covers several rounds of discovery.
        assertTrue(AppHost.waitFor(sender, "Receiver", 9000));
        AppHost.click(sender, "btn_send_device");
        assertTrue(AppHost.waitFor(sender, sender.getString(R.string.finished), 15000));

        assertArrayEquals(Files.readAllBytes(report.toPath()), Files.readAllBytes(downloaded("report.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(downloaded("photo.jpg").toPath()));
        // After "finished", both sent names are listed on the sender's screen.
        assertTrue(AppHost.waitFor(sender, "photo.jpg", 6000));
        assertTrue(AppHost.dump(sender).contains("report.txt"));
    }

    @Test
    public void receivesFilesAfterAcceptingAndShowsTheCardElsewhere() throws Exception {
        MainActivity receiver = receiving();
        byte[] data = new byte[40_000];
        new Random(1).nextBytes(data);
        try (Socket socket = new Socket("127.0.0.1", 4568)) {
            // Only 20,000 of the 40,000 bytes go out before Accept, so the download is still
            // running when Back is pressed and the transfer card must show on the other screen.
            DataOutputStream out = offer(socket, "notes.txt", data, 20_000);
            assertTrue(AppHost.waitFor(receiver, "Sender", 3000));
            AppHost.click(receiver, "Accept");
            assertTrue(AppHost.waitFor(receiver, receiver.getString(R.string.receiving), 9000));
            receiver.onBackPressed();
            AppHost.idle(300);
            assertTrue(receiver.findViewById(R.id.card_transfer).isShown());
            // The remaining 20,000 bytes let the download finish, which brings up "Open".
            out.write(data, 20_000, 20_000);
            out.flush();
            assertTrue(AppHost.waitFor(receiver, "Open", 5000));
        }
        // Checked after the socket closes, so the saved file must equal all 40,000 bytes.
        assertArrayEquals(data, Files.readAllBytes(downloaded("notes.txt").toPath()));
        AppHost.click(receiver, "Open");
        assertTrue(AppHost.waitFor(receiver, "notes.txt", 3000));
    }

    @Test
    public void receivesAFileReadWholeBeforeTheAnswer() throws Exception {
        MainActivity receiver = receiving();
        byte[] data = "a short note".getBytes();
        try (Socket socket = new Socket("127.0.0.1", 4568)) {
            // The whole file is written before Accept is tapped, so bytes that arrived before the
            // answer must still end up in the download.
            offer(socket, "short.txt", data, data.length);
            assertTrue(AppHost.waitFor(receiver, "Accept", 3000));
            AppHost.click(receiver, "Accept");
            assertTrue(AppHost.waitFor(receiver, receiver.getString(R.string.received), 9000));
        }
        assertArrayEquals(data, Files.readAllBytes(downloaded("short.txt").toPath()));
    }

    @Test
    public void receiverRefusesDeclinedCancelledAndEscapingFiles() throws Exception {
        byte[] data = new byte[40_000];
        // Declined within the countdown: the connection closes and nothing whole is kept.
        MainActivity receiver = receiving();
        try (Socket socket = new Socket("127.0.0.1", 4568)) {
            offer(socket, "declined.txt", data, data.length);
            assertTrue(AppHost.waitFor(receiver, "Decline", 3000));
            AppHost.click(receiver, "Decline");
            assertTrue(AppHost.waitFor(receiver, receiver.getString(R.string.request_declined), 2000));
            AppHost.idle(300);
            // A read of -1 means the app closed its end of the connection after the decline.
            assertEquals(-1, socket.getInputStream().read());
        }
        assertFalse(downloaded("declined.txt").exists());

        // Cancelled by the receiver during the download.
        receiver = receiving();
        try (Socket socket = new Socket("127.0.0.1", 4568)) {
            DataOutputStream out = offer(socket, "cancelled.txt", data, 20_000);
            assertTrue(AppHost.waitFor(receiver, "Accept", 3000));
            AppHost.click(receiver, "Accept");
            assertTrue(AppHost.waitFor(receiver, receiver.getString(R.string.receiving), 9000));
            AppHost.click(receiver, "Cancel");
            assertTrue(AppHost.waitFor(receiver, receiver.getString(R.string.receiving_cancelled), 2000));
            // More bytes after the cancel still end in end-of-stream, and no partial file is kept.
            out.write(data, 20_000, 1_000);
            out.flush();
            AppHost.idle(300);
            assertEquals(-1, socket.getInputStream().read());
        }
        assertFalse(downloaded("cancelled.txt").exists());

        // A name that points outside the download folder is refused.
        receiver = receiving();
        try (Socket socket = new Socket("127.0.0.1", 4568)) {
            // The name climbs out of the download folder. Nothing is clicked here: the connection
            // is closed within 500 ms, and no file appears in the parent folder.
            offer(socket, "../escaped.txt", data, data.length);
            AppHost.idle(500);
            assertEquals(-1, socket.getInputStream().read());
        }
        assertFalse(new File(new File(AppUtils.dirPathToSaveWifiDownloaded).getParentFile(), "escaped.txt").exists());
    }

    @Test
    public void senderStartsOneTransferAfterTheAppReturns() throws Exception {
        File report = write("report.txt", 50_000);
        MainActivity sender = start();
        WifiDirectRadio.announce("Receiver");
        ReceiverWifiConnection receiver = new ReceiverWifiConnection(sender, new WiFiSharingViewModel());
        receiver.createDownloadingService();
        sender.addOrRemoveSelection(report.getPath());
        AppHost.click(sender, "Send");
        AppHost.idle(300);
        // The selection and Send come before the activity is paused and resumed, so the one
        // expected transfer checks that returning does not start a second one.
        pauseAndResume(sender);

        assertTrue(AppHost.waitFor(sender, "Receiver", 9000));
        AppHost.click(sender, "btn_send_device");
        AppHost.idle(1500);
        int transfers = 0;
        // Each getNextStartedService call takes one started service off the queue, so the loop
        // counts every service the application started. The count must be exactly 1.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null)
            transfers++;
        assertEquals(1, transfers);
        // Stops the connection created for this test.
        receiver.forceStopConnectionWithTask();
    }

    @Test
    public void requestKeepsItsSevenSecondsAfterTheAppReturns() throws Exception {
        MainActivity receiver = receiving();
        // The pause and resume happen before the request arrives. The test then expects the
        // automatic decline to come more than 6,000 ms after Accept appears, within a 12 s wait.
        pauseAndResume(receiver);
        AppHost.idle(300);
        try (Socket socket = new Socket("127.0.0.1", 4568)) {
            offer(socket, "later.txt", new byte[2_000], 2_000);
            assertTrue(AppHost.waitFor(receiver, "Accept", 3000));
            long shown = SystemClock.elapsedRealtime();
            assertTrue(AppHost.waitFor(receiver, receiver.getString(R.string.request_declined), 12000));
            assertTrue(SystemClock.elapsedRealtime() - shown > 6000);
        }
    }

    @Test
    public void receiverEndsADownloadWhoseSenderDrops() throws Exception {
        MainActivity receiver = receiving();
        try (Socket socket = new Socket("127.0.0.1", 4568)) {
            offer(socket, "dropped.txt", new byte[40_000], 1024);
            assertTrue(AppHost.waitFor(receiver, "Accept", 3000));
            AppHost.click(receiver, "Accept");
            // the sender's phone goes away: its connection is reset, not ended
            socket.setSoLinger(true, 0);
        }
        assertTrue(AppHost.waitFor(receiver, receiver.getString(R.string.receiving_cancelled), 9000));
        assertFalse(downloaded("dropped.txt").exists());
    }
}
