package com.melsavio.grow.util;

import android.graphics.Point;

import com.melsavio.grow.data.bean.HabitRecordBean;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Sizes of the 21-day record grid, the day counters of a target and its habits, and date keys.
 * A check list holds one entry per day from the start to today: 1 when any habit was checked
 * that day, -1 when none was.
 */
public class CubeUtil {
    public static final int itemSize = HabitRecordBean.TOTAL_DAYS;

    /** States of the gift run of a target (getTargetContinuous). */
    public static final int check_ing = 0;
    public static final int check_intercept = 1;
    public static final int check_success = 2;

    /**
     * Width and height of one day cell: ten cells across 85% of the screen, three times as wide as
     * high.
     */
    public static Point getItem() {
        int w = (int) (UIUtil.width() * 0.85f / 10);
        return new Point(w, w / 3);
    }

    /** Gap between two cells. */
    public static int getOffset() {
        return UIUtil.dp2px(2);
    }

    /** Height of a whole record column: itemSize rows and one more for the day text. */
    public static int getTotalHeight() {
        return (getItem().y + getOffset()) * (itemSize + 1);
    }

    /** Height of the rows from the first day up to today. */
    public static int getRecordHeight(long startTime) {
        return (getItem().y + getOffset()) * (HabitRecordBean.getTodayIndex(startTime) + 1);
    }

    /** Days one habit was checked, as the text drawn above its column. */
    public static String getDays(int[] records) {
        return String.valueOf(getDaysVal(records));
    }

    /** Days one habit was checked. */
    public static int getDaysVal(int[] records) {
        int n = 0;
        if (records != null) {
            for (int r : records) {
                if (r == HabitRecordBean.STATE_RECORDED) n++;
            }
        }
        return n;
    }

    /** Days the target was checked. */
    public static int getDays(List<Integer> checkList) {
        int n = 0;
        for (Integer i : checkList) {
            if (i == 1) n++;
        }
        return n;
    }

    /**
     * Days the target was checked, counting today as checked: it is sent while today's check is
     * being made.
     */
    public static int getDaysFix(List<Integer> checkList) {
        if (checkList.isEmpty()) {
            return 1;
        }
        return getDays(checkList.subList(0, checkList.size() - 1)) + 1;
    }

    /** Longest run of checked days. */
    public static int getMaxCount(List<Integer> checkList) {
        int max = 0;
        int run = 0;
        for (Integer i : checkList) {
            run = i == 1 ? run + 1 : 0;
            max = Math.max(max, run);
        }
        return max;
    }

    /** Checks over all habits of a target. */
    public static int getDaysAll(List<HabitRecordBean> habits) {
        int n = 0;
        for (HabitRecordBean bean : habits) {
            n += getDaysVal(bean.records);
        }
        return n;
    }

    /** Steps of the staircase with any progress. */
    public static int getDaysStep(List<Float> progress) {
        int n = 0;
        for (Float p : progress) {
            if (p != null && p > 0) n++;
        }
        return n;
    }

    /**
     * State of the gift run: check_intercept when a day before today was missed, check_success
     * when all 21 days are checked, check_ing otherwise (today may still be open).
     */
    public static int getTargetContinuous(List<Integer> checkList, int todayIndex) {
        for (int i = 0; i < checkList.size() && i < todayIndex; i++) {
            if (checkList.get(i) == -1) {
                return check_intercept;
            }
        }
        if (checkList.size() == itemSize && !checkList.contains(-1)) {
            return check_success;
        }
        return check_ing;
    }

    /** Index of today in the target's 21 days. */
    public static int getOffsetDay(long startTime) {
        return HabitRecordBean.getTodayIndex(startTime);
    }

    /**
     * A new id for a custom target or habit: negative (preset ids are positive) and below every id
     * given before, also across restarts.
     */
    public static synchronized int creatCustomId() {
        int lastCustomId = SPUtils.getInstance().getInt("custom_id", 0);
        int id = -(int) (System.currentTimeMillis() / 1000);
        if (id >= lastCustomId && lastCustomId != 0) {
            id = lastCustomId - 1;
        }
        SPUtils.getInstance().put("custom_id", id);
        return id;
    }

    /** Today as "MM-dd", a once-a-day key. */
    public static String getMonthDay() {
        return new SimpleDateFormat("MM-dd", Locale.US).format(new Date());
    }

    /** Today as "yyyy-MM-dd". */
    public static String getYearMonthDay() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Whole days from one "yyyy-MM-dd" day to another; a day that does not parse counts as 1970-01-01.
     */
    public static int getBetweenDays(String from, String to) {
        return (int) Math.round((parseDay(to) - parseDay(from)) / (double) HabitRecordBean.ONE_DAY);
    }

    private static long parseDay(String day) {
        Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day == null ? "" : day, new ParsePosition(0));
        return date == null ? 0 : date.getTime();
    }
}
