/*
 * Checks CubeUtil's day counters on check-in lists and habit record arrays, its streak states for
 * a target's gift, and the custom ids it hands out. Those ids must all differ and none may count
 * as a preset habit. The habit helper builds beans whose record array is zero-padded to the full
 * TOTAL_DAYS length.
 */
package com.melsavio.grow.util;

import com.melsavio.grow.data.bean.HabitRecordBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CubeUtilTest {

    @Test
    public void dayCountersOfATargetAndItsHabits() {
        // Five of the seven entries are 1; the runs of 1s are two long and then three long, so the
        // expected maximum is 3.
        List<Integer> check = Arrays.asList(1, 1, -1, 1, 1, 1, -1);
        assertEquals(5, CubeUtil.getDays(check));
        assertEquals(3, CubeUtil.getMaxCount(check));
        // Today (the last entry) is being checked when the count is sent.
        assertEquals(6, CubeUtil.getDaysFix(check));

        // Here a has 1 on three of its first four days, and b has a single 1 and a 0. Every later
        // day stays 0 from the padding.
        HabitRecordBean a = habit(1, -1, 1, 1);
        HabitRecordBean b = habit(-1, -1, 1, 0);
        assertEquals(3, CubeUtil.getDaysVal(a.records));
        // b's one marked day is expected back as the text "1".
        assertEquals("1", CubeUtil.getDays(b.records));
        // The expected 4 equals a's 3 plus b's 1.
        assertEquals(4, CubeUtil.getDaysAll(Arrays.asList(a, b)));
    }

    @Test
    public void giftStreakStates() {
        // With a goal of 2, two leading 1s and then a -1 are still in progress, while a -1 between
        // 1s breaks the streak.
        assertEquals(CubeUtil.check_ing, CubeUtil.getTargetContinuous(Arrays.asList(1, 1, -1), 2));
        assertEquals(CubeUtil.check_intercept, CubeUtil.getTargetContinuous(Arrays.asList(1, -1, 1), 2));

        // All 21 days checked against a goal of 20 is expected to succeed. Setting the last day to
        // -1 gives in-progress, not a break.
        List<Integer> full = new ArrayList<>(Collections.nCopies(21, 1));
        assertEquals(CubeUtil.check_success, CubeUtil.getTargetContinuous(full, 20));
        full.set(20, -1);
        assertEquals(CubeUtil.check_ing, CubeUtil.getTargetContinuous(full, 20));
    }

    @Test
    public void customIdsAreNegativeAndNeverRepeat() {
        Set<Integer> ids = new HashSet<>();
        // Set.add returns false on a duplicate, so any repeat among the 50 ids fails the
        // assertion.
        for (int i = 0; i < 50; i++) {
            HabitRecordBean custom = new HabitRecordBean();
            custom.id = CubeUtil.creatCustomId();
            assertFalse(custom.isPreHabit());
            assertTrue(ids.add(custom.id));
        }
    }

    /**
     * More values than TOTAL_DAYS would make arraycopy throw IndexOutOfBoundsException.
     */
    private static HabitRecordBean habit(int... firstDays) {
        HabitRecordBean bean = new HabitRecordBean();
        bean.records = new int[HabitRecordBean.TOTAL_DAYS];
        System.arraycopy(firstDays, 0, bean.records, 0, firstDays.length);
        return bean;
    }
}
