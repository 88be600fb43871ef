/*
 * Measures external storage with StatFs and caches the results in static fields: available and
 * total bytes, their readable strings, and the used percentage. initialize must run before any of
 * these values are read. When storage is not mounted, the byte counts become -1 and the strings
 * and rate keep their previous values.
 */
package com.fenmeza.shareit.models;

import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormat;

public class StorageSizeManager {

    /**
     * Stays empty until initialize runs while storage is mounted.
     */
    public static String availableStorageSize = "";
    public static String totalStorageSize = "";
    public static String usedRate = "";
    public static int rate;
    private static long availableStorageSizeLong;
    private static long totalStorageSizeLong;

    public static long getAvailableStorageSizeLong() {
        return availableStorageSizeLong;
    }

    /**
     * Order matters here, because getUsedRate reads the two byte totals that the first two calls
     * set.
     */
    public static void initialize() {
        getAvailableExStorageSize();
        getTotalExStorageSize();
        getUsedRate();
    }

    private static boolean externalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    private static void getAvailableExStorageSize() {
        if (externalMemoryAvailable()) {
            File path = android.os.Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            // Free bytes are available blocks times block size; for example, 1000 blocks of 4096
            // bytes give 4096000.
            availableStorageSizeLong = availableBlocks * blockSize;
            availableStorageSize = formatSize(availableStorageSizeLong);
        } else {
            availableStorageSizeLong = -1;
        }
    }

    private static void getTotalExStorageSize() {
        if (externalMemoryAvailable()) {
            File path = android.os.Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            totalStorageSizeLong = totalBlocks * blockSize;
            totalStorageSize = formatSize(totalStorageSizeLong);
        } else {
            totalStorageSizeLong = -1;
        }
    }

   private static void getUsedRate(){
        // Skipped when either measurement is -1, so rate and usedRate then keep their earlier
        // values.
        if (totalStorageSizeLong != -1 && availableStorageSizeLong != -1){
            long usedStorage = totalStorageSizeLong - availableStorageSizeLong;
            // Multiplying by 100 before dividing keeps integer precision; for example, 64 GB total
            // with 16 GB free gives 100*48/64 = 75, shown as "75%".
            rate = (int) (100 * usedStorage / totalStorageSizeLong);
            usedRate = rate + "%";
        }

   }

    /**
     * Divides by 1024 for each unit step while the value is still at least 1024, stopping at GB,
     * and formats to at most two decimals; for example, 1536 gives "1.5KB" and 500 gives "500B".
     */
    private static String formatSize(long size) {
        String suffix = "B";
        double returnValue = size;

        if (size >= 1024) {
            suffix = "KB";
            returnValue /= 1024;

            if (returnValue >= 1024) {
                suffix = "MB";
                returnValue /= 1024;

                if (returnValue >= 1024) {
                    suffix = "GB";
                    returnValue /= 1024;
                }
            }
        }

        return new DecimalFormat("#.##").format(returnValue) + suffix;
    }
}
