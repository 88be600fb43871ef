/*
 * Receives files over a WiFi socket. It accepts one sender connection, reads a header with the
 * sender name, file count and total size, then writes each file under dirPathToSaveWifiDownloaded.
 * The first progress update on the main thread turns the header into a request the user must
 * answer. The static methods accept, decline and cancel set volatile flags that the background
 * loop checks after each chunk. Because these flags are static and each constructor resets them,
 * every instance shares them.
 */
package com.fenmeza.shareit.ui.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.fenmeza.shareit.models.Progress;
import com.fenmeza.shareit.models.wifi_direct_connection_classes.ReceiverWifiConnection;
import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.main.WiFiSharingViewModel;
import com.fenmeza.shareit.ui.main.receiver.ReceiverDeviceState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

public class DownloadServerAsyncTask extends AsyncTask<Void, Progress, Void> implements AppUtils {
    private WiFiSharingViewModel viewModel;
    private ReceiverWifiConnection wifiConnection;
    private Socket client;
    private ServerSocket serverSocket;
    private boolean downloading;
    /**
     * Holds DEFAULT until the request is shown, WAITING while it is shown, then ACCEPT or DECLINE;
     * it is written from both threads, hence volatile.
     */
    private static volatile int request_result;
    private static volatile boolean cancelledByReceiver;
    /**
     * These are negative sentinels, compared only with each other.
     */
    private static final int REQUEST_RESULT_DEFAULT = -1;
    private static final int REQUEST_RESULT_WAITING = -2;
    private static final int REQUEST_RESULT_ACCEPT = -7;
    private static final int REQUEST_RESULT_DECLINE = -5;

    /**
     * Because it is static, the UI can cancel without a reference to the task; the running loop
     * drops its current file at the next check.
     */
    public static void cancel() {
        DownloadServerAsyncTask.cancelledByReceiver = true;
    }

    /**
     * Closing the sockets makes a blocked accept or read in doInBackground throw, which ends it
     * through its IOException handler.
     */
    public void cancelByOtherReasons() {
        Log.d("DownloadServerAsyncTask", "cancelByOtherReasons");
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception ignored) {

        }
        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
                wifiConnection.close();
            }
        } catch (Exception ignored) {

        }
    }

    public static void accept() {
        request_result = REQUEST_RESULT_ACCEPT;
    }

    /**
     * Canonical paths resolve ".." and links before comparing; the added separator keeps "/d2/x"
     * from matching directory "/d". For example, "/d/../x" becomes "/x", which fails the check
     * against "/d/".
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String directoryPath = directory.getCanonicalPath();
        if (!directoryPath.endsWith(File.separator)) {
            directoryPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(directoryPath);
    }

    public static void decline() {
        request_result = REQUEST_RESULT_DECLINE;
    }

    public DownloadServerAsyncTask(WiFiSharingViewModel viewModel, ReceiverWifiConnection wifiConnection, ServerSocket serverSocket) {
        this.viewModel = viewModel;
        this.serverSocket = serverSocket;
        this.wifiConnection = wifiConnection;

        // Clears the shared flags left by an earlier transfer.
        cancelledByReceiver = false;
        request_result = REQUEST_RESULT_DEFAULT;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // accept() blocks until the sender connects; the socket is kept in client so
        // cancelByOtherReasons and finally can close it.
        try (
                InputStream clientStream = new BufferedInputStream((client = serverSocket.accept()).getInputStream());
                DataInputStream inputStream = new DataInputStream(clientStream)
        ) {

            // The stream must start with the name as UTF, the count as int, then the total size as
            // UTF text parsed to a long.
            String senderDeviceName = inputStream.readUTF();
            int totalFileCount = inputStream.readInt();
            long totalFilesSize = Long.parseLong(inputStream.readUTF());

            File[] downloadedFiles;
            downloadedFiles = new File[totalFileCount];
            int currentFileNumber = 0;
            int currentPercentage = 0;
            int percentage;

            long dataTransferredOverall = 0;
            long fileSize = 0;
            byte[] buffer = new byte[1024];
            int length;

            while (currentFileNumber < totalFileCount) {
                // This is published before each file's bytes; the first call, at 0 percent, is
                // what shows the request to the user.
                publishProgress(new Progress(senderDeviceName, currentPercentage,
                        currentFileNumber+1, totalFileCount,
                        dataTransferredOverall, totalFilesSize));

                fileSize = inputStream.readLong();

                String fileName = inputStream.readUTF();
                // A name ending in "apk" gets a random numeric prefix, so "app.apk" becomes, for
                // example, "42app.apk" and seldom clashes with an earlier copy.
                if(fileName.endsWith("apk")) {
                    fileName = new Random().nextInt(1000000000) + fileName;
                }

                File downloadedFile = new File(dirPathToSaveWifiDownloaded + "/" + fileName);

                // A name such as "../x" resolves outside the directory; the whole transfer then
                // ends through the outer IOException handler.
                if (!isInsideDirectory(new File(dirPathToSaveWifiDownloaded), downloadedFile)) {
                    throw new IOException("File name points outside of the download directory: " + fileName);
                }

                File parentDirectory = new File(downloadedFile.getParent());

                // Names may contain subdirectories, which are created here.
                if (!parentDirectory.exists())
                    parentDirectory.mkdirs();

                downloadedFile.createNewFile();

                downloadedFiles[currentFileNumber] = downloadedFile;

                try (FileOutputStream fos = new FileOutputStream(downloadedFiles[currentFileNumber]);
                     BufferedOutputStream out = new BufferedOutputStream(fos)) {

                    // Reads no more than the bytes left in this file, because the next file's
                    // header follows at once. For fileSize 2500 the reads are 1024, 1024 and 452.
                    while (fileSize > 0 && (length = clientStream.read(buffer, 0, (int) Math.min(buffer.length, fileSize))) > 0) {
                        fos.write(buffer, 0, length);
                        fileSize -= length;
                        dataTransferredOverall += length;

                        // The percentage covers all files together: 512 of 2048 total bytes gives
                        // 25.
                        percentage = (int) ((dataTransferredOverall * 100) / totalFilesSize);

                        // Publishes only when the whole-number percentage rises.
                        if ((percentage - currentPercentage) > 0) {
                            currentPercentage = percentage;
                            publishProgress(new Progress(senderDeviceName, currentPercentage,
                                    currentFileNumber+1, totalFileCount,
                                    dataTransferredOverall, totalFilesSize));
                        }

                        // wait until the receiver accepts, declines or cancels the request, also
                        // before the main thread has shown it; one read a check, as the main
                        // thread may turn DEFAULT into WAITING between two
                        int result;
                        while (((result = request_result) == REQUEST_RESULT_WAITING || result == REQUEST_RESULT_DEFAULT)
                                && !cancelledByReceiver) {
                        }

                        // After acceptance this is checked after every chunk, so a cancel is seen
                        // within one buffer once data keeps arriving.
                        if(request_result == REQUEST_RESULT_DECLINE || cancelledByReceiver) {
                            fos.close();
                            // a declined or cancelled file is not kept
                            downloadedFile.delete();
                            break;
                        }
                    }
                } catch (IOException e) {
                    // nor is one cut off by a broken connection or a failed write
                    downloadedFile.delete();
                    throw e;
                }


                // The inner break only leaves the byte loop; this leaves the file loop as well,
                // and the final progress is still published.
                if(request_result == REQUEST_RESULT_DECLINE || cancelledByReceiver) {
                    break;
                }

                currentFileNumber++;
            }
            // Progress read while the request waited for an answer was not shown; the last one is.
            publishProgress(new Progress(senderDeviceName, currentPercentage, currentFileNumber,
                    totalFileCount, dataTransferredOverall, totalFilesSize));

        } catch (IOException e) {
            // A connection that breaks during the request or the download ends it as cancelled by
            // the sender; where the receiver closed it, the state has already moved on.
            ReceiverDeviceState state = viewModel.getStateReceiver().getValue();
            if (state == ReceiverDeviceState.GETTING_REQUEST_FROM_SENDER
                    || state == ReceiverDeviceState.ACCEPTED_NOT_STARTED_YET
                    || state == ReceiverDeviceState.DOWNLOADING)
                viewModel.setStateReceiverAsync(ReceiverDeviceState.DOWNLOADING_CANCELED_BY_SENDER);
        }  finally {
            // Runs in every outcome so the accepted socket and the server socket are released.
            Log.d("DownloadServerAsyncTask", "DownloadServerAsyncTask finally");
            try {
                if (client != null) {
                    client.close();
                }
            } catch (Exception ignored) {

            }
            try {
                // The WiFi connection is closed only while the server socket was still open, so
                // after cancelByOtherReasons it is not closed a second time.
                if (serverSocket != null && !serverSocket.isClosed()) {
                    serverSocket.close();
                    wifiConnection.close();
                }
            } catch (Exception ignored) {

            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        if (values != null) {
            Progress progress = values[0];

            // Only an update with a full header, arriving while no answer exists, becomes the
            // request: the progress is handed over, the result moves to WAITING, and the state
            // shows the request.
            if (request_result == REQUEST_RESULT_DEFAULT && progress.getTotalFileCount() != 0
                    && progress.getTotalFilesSize() != 0 && progress.getSenderDeviceName() != null) {

                viewModel.setProgressReceiving(progress);
                request_result = REQUEST_RESULT_WAITING;
                viewModel.setStateReceiver(ReceiverDeviceState.GETTING_REQUEST_FROM_SENDER);
            }

            if (request_result == REQUEST_RESULT_ACCEPT) {
                // downloading makes DOWNLOADING be set once, on the first update after acceptance.
                if(!downloading) {
                    downloading = true;
                    viewModel.setStateReceiver(ReceiverDeviceState.DOWNLOADING);
                }
                // 100 percent is reached with the last byte; the publish after the loop repeats
                // that value, so DOWNLOAD_FINISHED can be set again.
                if(progress.getPercentage()==100){
                    viewModel.setStateReceiver(ReceiverDeviceState.DOWNLOAD_FINISHED);
                }
                viewModel.setProgressReceiving(progress);
            }
        }

        super.onProgressUpdate(values);
    }
}
