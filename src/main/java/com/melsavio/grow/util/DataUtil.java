package com.melsavio.grow.util;

import android.text.TextUtils;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melsavio.grow.R;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The user's targets, kept as one JSON list through SPUtils (as GiftUtil keeps the gifts), and the
 * helpers around a target and its habits.
 */
public class DataUtil {
    public static final int MAX_TARGET = 2;
    public static final int MAX_SUPPLEMENT_NUM = 2;
    private static final String SP_KEY_TARGETS = "target_list";
    private static int currentTargetId = 0;

    /** The stored targets in their order; empty, never null, when there are none. */
    public static List<TargetBean> getTargetList() {
        String s = SPUtils.getInstance().getString(SP_KEY_TARGETS);
        if (TextUtils.isEmpty(s)) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(s, new TypeToken<List<TargetBean>>() {
        }.getType());
    }

    private static void saveTargetList(List<TargetBean> list) {
        if (list.isEmpty()) {
            SPUtils.getInstance().remove(SP_KEY_TARGETS);
        } else {
            SPUtils.getInstance().put(SP_KEY_TARGETS, new Gson().toJson(list));
        }
    }

    public static int getTargetCount() {
        return getTargetList().size();
    }

    /** The target with this id, or null. */
    public static TargetBean getTarget(int targetId) {
        for (TargetBean bean : getTargetList()) {
            if (bean.id == targetId) {
                return bean;
            }
        }
        return null;
    }

    public static void setCurrentTargetId(int targetId) {
        currentTargetId = targetId;
    }

    /** The target shown now; else the first one; null when there is none. */
    public static TargetBean getCurrentTarget() {
        List<TargetBean> list = getTargetList();
        for (TargetBean bean : list) {
            if (bean.id == currentTargetId) {
                return bean;
            }
        }
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Stores a target: one with a stored id takes that one's place; a new one is added only while
     * fewer than MAX_TARGET are stored.
     */
    public static void addTarget(TargetBean target) {
        List<TargetBean> list = getTargetList();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == target.id) {
                list.set(i, target);
                saveTargetList(list);
                return;
            }
        }
        if (list.size() < MAX_TARGET) {
            list.add(target);
            saveTargetList(list);
        }
    }

    /** Puts newTarget in the place of the target oldTargetId. */
    public static void replaceTarget(TargetBean newTarget, int oldTargetId) {
        List<TargetBean> list = getTargetList();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == oldTargetId) {
                list.set(i, newTarget);
                saveTargetList(list);
                return;
            }
        }
    }

    public static void removeTarget(int targetId) {
        List<TargetBean> list = getTargetList();
        Iterator<TargetBean> iterator = list.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().id == targetId) {
                iterator.remove();
            }
        }
        saveTargetList(list);
    }

    /**
     * The single target of version 1.0.1 ("targetInfo"), or null when none is stored.
     */
    public static TargetBean getOldTarget() {
        String s = SPUtils.getInstance().getString("targetInfo");
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        return new Gson().fromJson(s, TargetBean.class);
    }

    /**
     * Starts the target's 21 days today; a stored target is saved with its new times.
     */
    public static void resetStartTime(TargetBean target) {
        target.startTime = HabitRecordBean.getTodayZeroPointTimestamps();
        target.endTime = target.startTime + HabitRecordBean.TOTAL_DAYS * HabitRecordBean.ONE_DAY;
        updateTarget(target);
    }

    private static void updateTarget(TargetBean target) {
        if (getTarget(target.id) != null) {
            addTarget(target);
        }
    }

    /** Gives each habit to the target and fresh records from its start, dayIndex marked missed. */
    public static void reBuildHabit(int dayIndex, List<HabitRecordBean> habits, TargetBean target) {
        for (HabitRecordBean habit : habits) {
            habit.targetId = target.id;
            new HabitRecordBean.Builder(target.startTime).buildPre(dayIndex, habit);
        }
    }

    /** The 21 days have passed. */
    public static boolean isSuper21Day(long startTime) {
        return System.currentTimeMillis() >= startTime + HabitRecordBean.TOTAL_DAYS * HabitRecordBean.ONE_DAY;
    }

    /**
     * Today lies outside the target's 21 days (they have passed, or the clock is before the
     * start): its checks can no longer change.
     */
    public static boolean isFreeze(long startTime) {
        return System.currentTimeMillis() < startTime || isSuper21Day(startTime);
    }

    /** Whether the automatic update check is due: once a day. */
    public static boolean isNeedUpdate() {
        String today = CubeUtil.getYearMonthDay();
        if (today.equals(SPUtils.getInstance().getString("update_check_day"))) {
            return false;
        }
        SPUtils.getInstance().put("update_check_day", today);
        return true;
    }

    public static boolean isReminderExist(int targetId) {
        TargetBean target = getTarget(targetId);
        return CalendarUtil.isReminderExist(target == null ? null : target.title, targetId);
    }

    /** Adds the target's calendar reminder (calendar access granted) and stores the switch. */
    public static void enableReminder(int targetId) {
        TargetBean target = getTarget(targetId);
        if (target == null) {
            return;
        }
        if (!CalendarUtil.isReminderExist(target.title, targetId)) {
            CalendarUtil.addReminder(target.title, targetId, target.startTime);
        }
        target.reminder = 1;
        addTarget(target);
    }

    /** Deletes the target's calendar reminder, also of a target no longer stored. */
    public static void disableReminder(int targetId) {
        TargetBean target = getTarget(targetId);
        CalendarUtil.deleteReminder(target == null ? null : target.title, targetId);
        if (target != null) {
            target.reminder = 0;
            addTarget(target);
        }
    }

    public static int getMipId(String name) {
        return Utils.getApp().getResources().getIdentifier(name, "mipmap", Utils.getApp().getPackageName());
    }

    /**
     * A web icon is fetched with Picasso; any other is a mipmap by name; none is icon_001.
     */
    public static void loadImg(String icon, ImageView iv) {
        if (TextUtils.isEmpty(icon)) {
            iv.setImageResource(R.mipmap.icon_001);
        } else if (icon.contains("http")) {
            Picasso.get().load(icon).placeholder(R.mipmap.icon_001).into(iv);
        } else {
            iv.setImageResource(getMipId(icon));
        }
    }

    /** Length where an ASCII character counts 1 and any other 2. */
    public static int stringLegth(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            n += s.charAt(i) < 128 ? 1 : 2;
        }
        return n;
    }

    /**
     * Number of leading characters whose stringLegth stays within max: the index to cut at. The
     * whole length when nothing goes past max.
     */
    public static int stringMaxIndex(String s, int max) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            n += s.charAt(i) < 128 ? 1 : 2;
            if (n > max) {
                return i;
            }
        }
        return s.length();
    }
}
