/*
 * Room entity for the habit table tracking a 21-day window, with one records slot per day holding
 * 0, 1 or -1. Builder makes a new bean or fills an existing one with today's midnight as
 * startTime, an endTime 21 days on, and a fresh array with the current day marked -1. The punch
 * methods read and write the slot picked by the static getTodayIndex, so records must be filled
 * first.
 */
package com.melsavio.grow.data.bean;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.arch.persistence.room.TypeConverters;

import com.melsavio.grow.data.RecordConverter;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;

@Entity(tableName = HabitRecordBean.TABLE)
public class HabitRecordBean implements Serializable {
    public static final String TABLE = "habit";
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";

    public static final String SP_KEY_HABIT_BASE_TIME = "habit_base_time";
    public static final String SP_KEY_HABIT_CHECK_TIME = "habit_check_time";
    public static final int STATE_DEFAULT = 0;
    public static final int STATE_RECORDED = 1;
    public static final int STATE_NOT_RECORDED = -1;
    /**
     * 86,400,000 ms; multiplied by TOTAL_DAYS as long it gives the 1,814,400,000 ms window.
     */
    public static final long ONE_DAY = 24 * 60 * 60 * 1000;
    public static final int TOTAL_DAYS = 21;

    public String describe;
    public String title;
    public String icon;
    public int targetId;
    public long startTime;
    public long endTime;
    @PrimaryKey
    public int id;
    public int period = 0;

    @TypeConverters(RecordConverter.class)
    public int[] records;

    public HabitRecordBean() {
    }

    @Ignore
    private HabitRecordBean(long startTime, long endTime, String title, String icon, int[] records) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.title = title;
        this.icon = icon;
        this.records = records;
    }

    /**
     * True once id is positive; beans from Builder.create keep id 0.
     */
    public boolean isPreHabit(){
        return id > 0;
    }

    /**
     * Whole days since baseTime, clamped to 0..20, or 0 when baseTime is 0; e.g. 3.5 days ago
     * gives 3 and 30 days ago gives 20.
     */
    public static int getTodayIndex(long baseTime) {
        if (baseTime == 0) return 0;
        int n = (int) ((System.currentTimeMillis() - baseTime) / ONE_DAY);
        return Math.min(TOTAL_DAYS - 1, Math.max(0, n));
    }

    public long getRealStartTime() {
        return endTime - ONE_DAY * TOTAL_DAYS;
    }

    /**
     * Counts days from endTime minus 21 days to today's midnight without clamping; an endTime at
     * or before today's midnight gives 21 or more.
     */
    public int getTodayIndex() {
        return (int) ((getTimesMorning() - getRealStartTime()) / ONE_DAY);
    }

    public static long getTodayZeroPointTimestamps() {
        return getTimesMorning();
    }

    /**
     * Zeroes hour, minute, second and millisecond of the current default-zone Calendar.
     */
    public static long getTimesMorning() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * True only when the clamped slot holds 1; records must be long enough for that index.
     */
    public boolean isTodayPunched(long startTime) {
        int todayIndex = getTodayIndex(startTime);
        return todayIndex  != -1 && records[todayIndex] == STATE_RECORDED;
    }

    /**
     * E.g. startTime 2.5 days ago with recorded false sets records[2] to -1.
     */
    public void setTodayPunchState(boolean recorded, long startTime) {
        int todayIndex = getTodayIndex(startTime);
        if (todayIndex != -1) {
            records[todayIndex] = recorded ? STATE_RECORDED : STATE_NOT_RECORDED;
        }
    }

    @Override
    public String toString() {
        return "HabitRecordBean{" +
                "id=" + id +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", name='" + title + '\'' +
                ", icon='" + icon + '\'' +
                ", records=" + Arrays.toString(records) +
                '}';
    }

    public static class Builder {
        private long startT;
        private long endT;
        private String name;
        private String icon;
        private int[] records;

        /**
         * startT is always today's midnight. A nonzero targetStartTime sets endT to it plus 21 days;
         * zero sets it to startT plus 21 days.
         */
        public Builder(long targetStartTime) {
            startT = getTodayZeroPointTimestamps();
            if (targetStartTime != 0) {
                endT = targetStartTime + ONE_DAY * TOTAL_DAYS;
            } else endT = startT + ONE_DAY * TOTAL_DAYS;
            records = new int[TOTAL_DAYS];
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setIcon(String icon) {
            this.icon = icon;
            return this;
        }

        /**
         * Rejects nowDay outside 0..20 and leaves other slots 0; the bean shares the builder's
         * array, so reusing the builder changes earlier beans' records.
         */
        public HabitRecordBean create(int nowDay) throws IllegalArgumentException {
            if (nowDay < 0 || nowDay >= TOTAL_DAYS) {
                throw new IllegalArgumentException("Create habit failed because of offsetDays out of arrays");
            }
            records[nowDay] = STATE_NOT_RECORDED;
            return new HabitRecordBean(startT, endT, name, icon, records);
        }

        /**
         * Same check and marking as create, but fills an existing bean's startTime, endTime and
         * records, leaving its title, icon and id as they were.
         */
        public void buildPre(int nowDay, HabitRecordBean habitRecordBean) {
            if (nowDay < 0 || nowDay >= TOTAL_DAYS) {
                throw new IllegalArgumentException("Create habit failed because of offsetDays out of arrays");
            }
            records[nowDay] = STATE_NOT_RECORDED;
            habitRecordBean.startTime = startT;
            habitRecordBean.endTime = endT;
            habitRecordBean.records = records;
        }
    }
}
