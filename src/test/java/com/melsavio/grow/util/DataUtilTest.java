/*
 * Exercises DataUtil's stored target list and its current target, the PkgUtil step from 1.01 to
 * 1.02, and the width-aware string helpers. The PkgUtil step moves one old saved target and its
 * settings into that list, and the string helpers are also checked through EditTextIndicator.
 * Before each test, every listed target and the old "targetInfo" entry are removed, so no test
 * sees targets saved by another. The habit table is emptied only inside the migration test.
 */
package com.melsavio.grow.util;

import android.widget.EditText;

import com.google.gson.Gson;
import com.melsavio.grow.App;
import com.melsavio.grow.data.AppDB;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.widget.EditTextIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataUtilTest {
    /**
     * The day length that HabitRecordBean defines, so the times built here match the ones it
     * compares against.
     */
    private static final long DAY = HabitRecordBean.ONE_DAY;

    @Before
    public void clearTargets() {
        for (TargetBean t : DataUtil.getTargetList()) {
            DataUtil.removeTarget(t.id);
        }
        // Also cleared because the migration test writes this key.
        SPUtils.getInstance().remove("targetInfo");
    }

    @Test
    public void targetStoreKeepsAtMostTheMaximumAndReplacesInPlace() {
        // After the third add, the count is expected to equal MAX_TARGET and id 3 is not stored.
        // The later removal of ids 3 and 2 empties the list, so that maximum is two.
        DataUtil.addTarget(target(1, "Run", 0));
        DataUtil.addTarget(target(2, "Read", 0));
        DataUtil.addTarget(target(3, "Swim", 0));
        assertEquals(DataUtil.MAX_TARGET, DataUtil.getTargetCount());
        assertNull(DataUtil.getTarget(3));

        // Putting id 3 in place of id 1 keeps the slot: id 3 is expected first, where 1 was, and
        // id 1 is gone.
        DataUtil.replaceTarget(target(3, "Swim", 0), 1);
        List<TargetBean> list = DataUtil.getTargetList();
        assertEquals(3, list.get(0).id);
        assertEquals(2, list.get(1).id);
        assertNull(DataUtil.getTarget(1));

        DataUtil.setCurrentTargetId(2);
        assertEquals("Read", DataUtil.getCurrentTarget().title);
        // An id that matches no target is expected to fall back to the first in the list, id 3.
        DataUtil.setCurrentTargetId(99);
        assertEquals(3, DataUtil.getCurrentTarget().id);

        // A restart of a stored target is kept without another save.
        TargetBean read = DataUtil.getTarget(2);
        // A start of day 5 makes the reset visible. It is expected to move the start to today's
        // midnight and the end to 21 days later, as a fresh getTarget shows.
        read.startTime = 5 * DAY;
        DataUtil.resetStartTime(read);
        TargetBean stored = DataUtil.getTarget(2);
        assertEquals(HabitRecordBean.getTodayZeroPointTimestamps(), stored.startTime);
        assertEquals(stored.startTime + 21 * DAY, stored.endTime);

        DataUtil.removeTarget(3);
        DataUtil.removeTarget(2);
        assertTrue(DataUtil.getTargetList().isEmpty());
        // With both targets removed, no current target is left, and null is expected rather than a
        // default.
        assertNull(DataUtil.getCurrentTarget());
    }

    @Test
    public void migrationFrom101MovesTheOldTargetIntoTheList() {
        // An empty JSON object as the old target is expected to be dropped rather than moved,
        // while habit_base_time is still cleared to 0.
        SPUtils.getInstance().put("targetInfo", "{}");
        SPUtils.getInstance().put("habit_base_time", 3 * DAY);
        PkgUtil.ver101to102();
        assertTrue(DataUtil.getTargetList().isEmpty());
        assertEquals(0, SPUtils.getInstance().getLong("habit_base_time", 0));

        // A real old target with id 5, a base time of 3 days and a surpass count of 7 under the
        // old key.
        SPUtils.getInstance().put("targetInfo", new Gson().toJson(target(5, "Read", 0)));
        SPUtils.getInstance().put("habit_base_time", 3 * DAY);
        SPUtils.getInstance().put("surpass_man", 7);
        // The habit table is emptied first, so the later lookup under target 5 can only find habit
        // 11.
        AppDB.get().getHabitDao().deleteAll();
        HabitRecordBean habit = new HabitRecordBean();
        habit.id = 11;
        habit.records = new int[HabitRecordBean.TOTAL_DAYS];
        AppDB.get().getHabitDao().insert(habit);

        PkgUtil.ver101to102();

        List<TargetBean> list = DataUtil.getTargetList();
        assertEquals(1, list.size());
        // The base time becomes the start and the start plus 21 days the end: 3 + 21 = 24 days.
        assertEquals(3 * DAY, list.get(0).startTime);
        assertEquals(24 * DAY, list.get(0).endTime);
        // No calendar event carries the title here.
        assertEquals(0, list.get(0).reminder);
        assertNull(DataUtil.getOldTarget());
        // The count is expected under the old key with the target id appended, "surpass_man" + 5.
        assertEquals(7, SPUtils.getInstance().getInt("surpass_man5", 0));
        // Existing habits are expected to be attached to the moved target, id 5.
        assertEquals(11, AppDB.get().getHabitDao().getHabits(5).get(0).id);
    }

    @Test
    public void lengthCountsWideCharactersTwiceAndTheIndicatorCutsThere() {
        // a and b count 1 each, and 中 and 文 count 2 each: 1 + 1 + 2 + 2 = 6.
        assertEquals(6, DataUtil.stringLegth("ab中文"));
        // stringMaxIndex gives how many characters fit in a width. For width 5, "ab中" takes 4 and
        // adding 文 would make 6, so 3 fit. For "ab中" in width 3 only 2 fit, and a lone 中 does not
        // fit in 1.
        assertEquals(3, DataUtil.stringMaxIndex("ab中文", 5));
        assertEquals(2, DataUtil.stringMaxIndex("ab中", 3));
        assertEquals(4, DataUtil.stringMaxIndex("ab中文", 6));
        assertEquals(0, DataUtil.stringMaxIndex("中", 1));

        EditText edit = new EditText(App.get());
        new EditTextIndicator(App.get()).setEditText(edit, 24);
        // The ten letters take 10 of the 24, leaving 14, which is seven wide characters. So the
        // eighth, 八, is expected to be cut off.
        edit.setText("abcdefghij一二三四五六七八");
        assertEquals("abcdefghij一二三四五六七", edit.getText().toString());
    }

    private static TargetBean target(int id, String title, long start) {
        TargetBean bean = new TargetBean();
        bean.id = id;
        bean.title = title;
        bean.startTime = start;
        return bean;
    }
}
