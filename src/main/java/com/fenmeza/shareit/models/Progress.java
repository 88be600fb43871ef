/*
 * Holds a snapshot of progress (percentage, file position and count, loaded and total bytes, and
 * an optional sender name) and makes it Parcelable so it can be passed in a Bundle. The parcel
 * constructor reads the fields back in the order writeToParcel writes them: an int array, then a
 * long array, then the name.
 */
package com.fenmeza.shareit.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Progress implements Parcelable {
    /**
     * Bundle key under which a Progress is stored; the value is the same as the constant's name.
     */
    public static final String KEY_FOR_BUNDLE = "KEY_FOR_BUNDLE";

    private int percentage;
    private int fileNumber;
    private int totalFileCount;
    private long loadedSize;
    private long totalFilesSize;
    private String senderDeviceName;

    /**
     * Leaves senderDeviceName null; writeToParcel then writes a null string, and readString gives
     * it back as null.
     */
    public Progress(int percentage, int fileNumber, int totalFileCount,
                    long loadedSize, long totalFilesSize) {
        this.percentage = percentage;
        this.fileNumber = fileNumber;
        this.totalFileCount = totalFileCount;
        this.loadedSize = loadedSize;
        this.totalFilesSize = totalFilesSize;
    }

    public Progress(String senderDeviceName, int percentage, int fileNumber, int totalFileCount,
                    long loadedSize, long totalFilesSize) {
        this.percentage = percentage;
        this.fileNumber = fileNumber;
        this.totalFileCount = totalFileCount;
        this.loadedSize = loadedSize;
        this.totalFilesSize = totalFilesSize;
        this.senderDeviceName = senderDeviceName;
    }

    public String getSenderDeviceName() {
        return senderDeviceName;
    }

    public int getPercentage() {
        return percentage;
    }

    public int getFileNumber() {
        return fileNumber;
    }

    public int getTotalFileCount() {
        return totalFileCount;
    }

    public long getLoadedSize() {
        return loadedSize;
    }

    public long getTotalFilesSize() {
        return totalFilesSize;
    }

    /**
     * Must mirror writeToParcel exactly: three ints, then two longs, then the string. readIntArray
     * and readLongArray fail if the target array's length differs from the length written, so the
     * sizes 3 and 2 must stay in step with the writer.
     */
    protected Progress(Parcel in) {
        int[] ints = new int[3];
        in.readIntArray(ints);

        this.percentage = ints[0];
        this.fileNumber = ints[1];
        this.totalFileCount = ints[2];

        long[] longs = new long[2];
        in.readLongArray(longs);

        this.loadedSize = longs[0];
        this.totalFilesSize =longs[1];

        this.senderDeviceName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The array order defines the parcel layout: index 0 is percentage, 1 is fileNumber and 2
        // is totalFileCount, matching the reads in Progress(Parcel).
        int[] ints = {this.percentage, this.fileNumber, totalFileCount};
        dest.writeIntArray(ints);

        dest.writeLongArray(new long[]{this.loadedSize, this.totalFilesSize});

        dest.writeString(this.senderDeviceName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this public static field by the name CREATOR when it rebuilds a Progress, or
     * an array of them, from a parcel.
     */
    public static final Creator<Progress> CREATOR = new Creator<Progress>() {
        @Override
        public Progress createFromParcel(Parcel in) {
            return new Progress(in);
        }

        @Override
        public Progress[] newArray(int size) {
            return new Progress[size];
        }
    };
}
