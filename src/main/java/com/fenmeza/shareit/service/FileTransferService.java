/*
 * Sends a list of files or folders to the group owner over one TCP socket and reports progress
 * through a ResultReceiver taken from the intent. onHandleIntent resets the static flags, sums the
 * sizes, connects, and writes a header followed by one record per file. Static volatile flags let
 * other threads ask for cancel or decline mid-stream. They also record an I/O failure
 * (cancelledOtherReason) and completion (finish) for ProgressResultReceiver to read. launchTime
 * stamps each run so that readers can tell runs apart.
 */
package com.fenmeza.shareit.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.fenmeza.shareit.models.Progress;
import com.fenmeza.shareit.ui.AppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FileTransferService extends IntentService implements AppUtils {

    public static final String ACTION_SEND_FILE = "ACTION_SEND_FILE_BY-WIFI_DIRECT";
    public static final String EXTRAS_FILE_PATHS = "EXTRAS_FILE_PATHS";
    public static final String EXTRAS_GROUP_OWNER_ADDRESS = "EXTRAS_GROUP_OWNER_ADDRESS";
    public static final String EXTRAS_GROUP_OWNER_PORT = "EXTRAS_GROUP_OWNER_PORT";
    public static final String EXTRAS_RESULT_RECEIVER = "EXTRAS_RESULT_RECEIVER";

    /**
     * Socket.connect treats a timeout of 0 as infinite, so the connect blocks until it succeeds or
     * fails.
     */
    private static final int SOCKET_TIMEOUT = 0;
    /**
     * Result code that ProgressResultReceiver checks before reading a Progress from the bundle.
     */
    public static final int UPLOADING = 23;

    private Socket socket = null;
    private ResultReceiver receiver;
    /**
     * Static so cancel() and decline() work without a service instance; volatile so the worker
     * thread sees the change the next time the copy loop checks.
     */
    private static volatile boolean cancelled_by_sender;
    private static volatile boolean declined_by_sender;
    public static volatile boolean cancelledOtherReason;
    public static volatile boolean finish;

    /**
     * Replaced by a new Date on every intent; ProgressResultReceiver compares it by reference to
     * detect that a newer run has started.
     */
    public static Date launchTime = null;

    public static void cancel() {
        cancelled_by_sender = true;
    }

    public static void decline() {
        declined_by_sender = true;
    }

    public static boolean isCancelled() {
        return cancelled_by_sender;
    }

    public static boolean isDeclined() {
        return declined_by_sender;
    }


    public FileTransferService(String name) {

        super(name);
    }

    public FileTransferService() {
        super("FileTransferService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        launchTime = Calendar.getInstance().getTime();

        if (ACTION_SEND_FILE.equals(intent.getAction())) {
            // Reset before each send so that a cancel or failure from an earlier run does not
            // abort this one.
            cancelled_by_sender = false;
            declined_by_sender = false;
            cancelledOtherReason = false;
            finish = false;
            receiver = intent.getParcelableExtra(EXTRAS_RESULT_RECEIVER);
            Bundle extras = intent.getExtras();
            List<String> filePaths = null;
            if (extras != null) {
                filePaths = extras.getStringArrayList(EXTRAS_FILE_PATHS);
            }

            if (filePaths != null) {

                List<File> files = new ArrayList<>();
                long totalSize = 0;

                for (String path : filePaths) {
                    File file = new File(path);
                    files.add(file);
                    totalSize += getFolderSize(file);
                }


                int totalFileCount = files.size();

                int fileNum = 0;
                long loadedSize = 0; // 0-resting stage totalSize-finished uploading
                int progress = 0; // 0-resting stage 100-finished uploading

                try {
                    String host = extras.getString(EXTRAS_GROUP_OWNER_ADDRESS);
                    socket = new Socket();
                    int port = extras.getInt(EXTRAS_GROUP_OWNER_PORT);

                    // Binding to null picks an ephemeral local port on any local address.
                    socket.bind(null);
                    socket.connect((new InetSocketAddress(host, port)), SOCKET_TIMEOUT);

                    byte[] buf = new byte[1024];
                    int len;

                    try (OutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());
                         DataOutputStream dos = new DataOutputStream(outputStream)) {
                        // The header order must match the reading side: the device name from
                        // AppUtils, the file count as an int, then the total size as a decimal
                        // string.
                        dos.writeUTF(deviceName);
                        dos.writeInt(files.size());
                        dos.writeUTF(String.valueOf(totalSize));

                        for (int i = 0; i < files.size(); i++) {
                            fileNum = i + 1;

                            // Published before each file so the UI shows the new file number even
                            // before any of its bytes are sent.
                            publishProgress(progress, fileNum, totalFileCount, loadedSize, totalSize);

                            // Each file record is its length as a long, its name as UTF, then its
                            // raw bytes.
                            dos.writeLong(files.get(i).length());
                            dos.writeUTF(files.get(i).getName());
                            try (FileInputStream inputStream = new FileInputStream(files.get(i));
                                 BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
                                while ((len = inputStream.read(buf)) > 0) {
                                    // Flags are checked before each chunk is written, so a cancel
                                    // or decline stops the copy within one 1024-byte buffer.
                                    if (cancelled_by_sender || declined_by_sender) {
                                        break;
                                    }
                                    outputStream.write(buf, 0, len);
                                    loadedSize = loadedSize + len;
                                    // The multiply happens in long before the divide: with
                                    // totalSize 2,000,000, 20 chunks give 100*20480/2000000 = 1,
                                    // whereas dividing first would stay 0 until the end.
                                    int newProgress = (int) (100 * loadedSize / totalSize);
                                    int delta = newProgress - progress;

                                    // Publishes only when the whole percentage rises, so a
                                    // transfer sends about 100 messages instead of one per 1 KB
                                    // chunk.
                                    if (delta > 0) {
                                        progress = newProgress;
                                        publishProgress(progress, fileNum, totalFileCount, loadedSize, totalSize);
                                    }
                                }
                            }
                            // A cancelled or declined transfer skips the remaining files
                            if (cancelled_by_sender || declined_by_sender) {
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    // Any I/O failure, such as a refused connect or the peer closing the socket,
                    // is reported only through this flag; ProgressResultReceiver reads it as a
                    // decline or a cancel by the receiver.
                    cancelledOtherReason = true;
                } finally {
                    // finish is set only when the integer percentage reached 100, which happens
                    // once loadedSize equals totalSize.
                    if (progress == 100) {
                        finish = true;
                    }
                    // This final message is always sent, so the receiver sees the final flags
                    // after success, failure or cancel.
                    publishProgress(progress, fileNum, totalFileCount, loadedSize, totalSize);
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Wraps the values in a Progress parcel; the message is dropped when the intent carried no
     * ResultReceiver.
     */
    private void publishProgress(int progress, int fileNum, int totalFileCount, long loadedSize, long totalSize) {

        Bundle bundle = new Bundle();
        bundle.putParcelable(Progress.KEY_FOR_BUNDLE, new Progress(progress, fileNum, totalFileCount, loadedSize, totalSize));
        if (receiver != null) {
            receiver.send(UPLOADING, bundle);
        }
    }
}
