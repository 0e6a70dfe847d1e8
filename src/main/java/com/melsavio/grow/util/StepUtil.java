package com.melsavio.grow.util;

import android.graphics.Point;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.melsavio.grow.data.AppDB;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.data.bean.TargetStepInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The 21-step staircase (StepGroup): sizes, and each target's step progress, kept per target
 * through SPUtils. A step's progress is -1 for a day not reached yet, else the share of habits
 * checked that day (0..1).
 */
public class StepUtil {
    public static final int itemSize = HabitRecordBean.TOTAL_DAYS;
    private static final String SP_KEY = "step_info";

    /** Size of one step: 14% of the screen width, half as high. */
    public static Point getImage() {
        int w = (int) (UIUtil.width() * 0.14f);
        return new Point(w, w / 2);
    }

    /** Shift from one step to the next, so that the staircase spans 85% of the screen width. */
    public static float getOffsetH() {
        return (UIUtil.width() * 0.85f - getImage().x) / (itemSize - 1);
    }

    public static float getOffsetV() {
        return getOffsetH();
    }

    /**
     * The steps of a target from its start to today: the stored values (as set after a make-up
     * check) and the habits' records in the database, whichever is higher. Never null; its list
     * always holds itemSize values.
     */
    public static TargetStepInfo getStepInfo(TargetBean target) {
        TargetStepInfo info = null;
        String json = SPUtils.getInstance().getString(SP_KEY + target.id);
        if (!TextUtils.isEmpty(json)) {
            info = new Gson().fromJson(json, TargetStepInfo.class);
        }
        // Values stored for an earlier run of the target (before a restart) are dropped.
        if (info == null || info.rewardStartT != target.startTime
                || info.stepProgressData == null || info.stepProgressData.size() != itemSize) {
            info = new TargetStepInfo();
            info.rewardStartT = target.startTime;
            info.stepProgressData = new ArrayList<>();
            for (int i = 0; i < itemSize; i++) {
                info.stepProgressData.add(-1f);
            }
        }
        List<HabitRecordBean> habits = AppDB.get().getHabitDao().getHabits(target.id);
        int todayIndex = HabitRecordBean.getTodayIndex(target.startTime);
        for (int i = 0; i < itemSize; i++) {
            float value = -1f;
            if (i <= todayIndex) {
                value = Math.max(info.stepProgressData.get(i), getStepProgress(i, habits));
            }
            info.stepProgressData.set(i, value);
        }
        return info;
    }

    public static void saveStepInfo(int targetId, TargetStepInfo info) {
        SPUtils.getInstance().put(SP_KEY + targetId, new Gson().toJson(info));
    }

    /** Share of the habits checked on day dayIndex; 0 without habits. */
    public static float getStepProgress(int dayIndex, List<HabitRecordBean> habits) {
        if (habits == null || habits.isEmpty()) {
            return 0;
        }
        int checked = 0;
        for (HabitRecordBean bean : habits) {
            if (bean.records != null && bean.records[dayIndex] == HabitRecordBean.STATE_RECORDED) {
                checked++;
            }
        }
        return checked / (float) habits.size();
    }
}
