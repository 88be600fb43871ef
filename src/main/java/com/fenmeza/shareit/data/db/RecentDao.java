/*
 * Room generates the code behind these three declarations on the recent_files table, which is
 * keyed by path.
 */
package com.fenmeza.shareit.data.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface RecentDao {

    /**
     * REPLACE on the path key overwrites a row with the same path instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(RecentModel recentModel);

    @Query("DELETE FROM recent_files WHERE path = :path")
    void delete(String path);

    @Query("SELECT * FROM recent_files ORDER BY date DESC")
    List<RecentModel> getAll();
}
