/*
 * Room database with a single table, for RecentModel. Room generates the subclass and the body of
 * recentDao.
 */
package com.fenmeza.shareit.data.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * If RecentModel's columns change, the version must be raised and a migration added, or Room
 * refuses to open the file.
 */
@Database(entities = {RecentModel.class}, version = 1, exportSchema = false)
public abstract class RecentDatabase extends RoomDatabase {

    public abstract RecentDao recentDao();
}
