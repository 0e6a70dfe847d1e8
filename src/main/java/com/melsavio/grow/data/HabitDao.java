/*
 * Room data-access interface for the habit table: replace-on-conflict inserts, deletes, and reads
 * of a target's latest period.
 */
package com.melsavio.grow.data;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.melsavio.grow.data.bean.HabitRecordBean;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

@Dao
public interface HabitDao {

    /**
     * Returns the number of rows removed.
     */
    @Query("delete  from habit")
    int deleteAll();

    /**
     * REPLACE overwrites any existing row that has the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(HabitRecordBean... bean);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertList(List<HabitRecordBean> bean);

    /**
     * Rows are matched by primary key id; the return value counts the rows removed.
     */
    @Delete
    int delete(HabitRecordBean... bean);

    @Delete
    int deleteList(List<HabitRecordBean> data);

    /**
     * Keeps only rows whose endTime equals the target's latest endTime; with endTimes 10, 20 and
     * 20, the two rows at 20 come back, sorted by startTime.
     */
    @Query("SELECT * FROM habit where targetId=:targetId AND endTime = (SELECT max(endTime) FROM habit where targetId=:targetId) order by startTime asc")
    Single<List<HabitRecordBean>> getTargetAllDataSingle(int targetId);

    /**
     * Emits again whenever the habit table changes.
     */
    @Query("SELECT * FROM habit where targetId=:targetId AND endTime = (SELECT max(endTime) FROM habit where targetId=:targetId) order by startTime asc")
    Flowable<List<HabitRecordBean>> getTargetAllData(int targetId);

    /**
     * Blocking call; runs on the calling thread.
     */
    @Query("SELECT * FROM habit where targetId=:targetId AND endTime = (SELECT max(endTime) FROM habit where targetId=:targetId) order by startTime asc")
    List<HabitRecordBean> getHabits(int targetId);

    /**
     * Has no WHERE clause, so every row in habit gets this targetId.
     */
    @Query("update habit set targetId =:targetId ")
    void updateTargetId(int targetId);
}
