/*
 * Room entity for one row of recent_files, read back newest first through RecentDao.
 */
package com.fenmeza.shareit.data.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A recently sent file and when it was sent (milliseconds).
 */
@Entity(tableName = "recent_files")
public class RecentModel {

    /**
     * The path is the key, so each file has at most one row.
     */
    @PrimaryKey
    @NonNull
    private String path;
    private long date;

    public RecentModel(@NonNull String path, long date) {
        this.path = path;
        this.date = date;
    }

    @NonNull
    public String getPath() {
        return path;
    }

    public long getDate() {
        return date;
    }
}
