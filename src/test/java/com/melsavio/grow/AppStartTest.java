/*
 * Checks, under Robolectric, that the application object is set up at start, with its channel
 * flags, SDK host and preference store. It also checks that the habit DAO returns only the latest
 * run for each target. The second test inserts four records and reads target 7 back through the
 * first emission of the query, blocking until it arrives.
 */
package com.melsavio.grow;

import com.melsavio.grow.data.AppDB;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.util.ChannelUtil;
import com.melsavio.grow.util.SPUtils;
import com.melsavio.updateconfig.SDKConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsWithItsSdkSetup() {
        assertTrue(App.get() != null);
        // The static accessor and the context accessor must return the same instance.
        assertSame(App.get(), App.getContext());
        assertEquals("grow", ChannelUtil.getChannle());
        assertTrue(ChannelUtil.isShowGift());
        assertFalse(ChannelUtil.isPrivateBate());
        assertTrue(SDKConfig.getsInstance().getHOST().startsWith("http://127.0.0.1"));
        // The value must land in the "spUtils" preferences file opened in private mode (0), which
        // the next line reads directly.
        SPUtils.getInstance().put("k", 3);
        assertEquals(3, App.getContext().getSharedPreferences("spUtils", 0).getInt("k", 0));
    }

    @Test
    public void appDbKeepsOnlyTheLatestRunOldestStartFirst() {
        long day = HabitRecordBean.ONE_DAY;
        // Target 7 gets three records, one ending at day 21 and two ending at day 42 that start at
        // days 5 and 2; target 8 gets one record.
        HabitRecordBean old = record(1, 7, 0, 21 * day);
        HabitRecordBean late = record(2, 7, 5 * day, 42 * day);
        HabitRecordBean early = record(3, 7, 2 * day, 42 * day);
        HabitRecordBean other = record(4, 8, 0, 99 * day);
        AppDB.get().getHabitDao().insert(old, late, early, other);

        List<HabitRecordBean> rows = AppDB.get().getHabitDao().getTargetAllData(7).blockingFirst();
        // Only the two runs with the latest end time come back, ordered by start: early (id 3, day
        // 2) before late (id 2, day 5).
        assertEquals(2, rows.size());
        assertEquals(3, rows.get(0).id);
        assertEquals(2, rows.get(1).id);
        // The records array survives the round trip through the database.
        assertEquals(HabitRecordBean.STATE_RECORDED, rows.get(1).records[4]);
        // A target with no rows still emits, as an empty list.
        assertTrue(AppDB.get().getHabitDao().getTargetAllData(9).blockingFirst().isEmpty());
    }

    private static HabitRecordBean record(int id, int targetId, long start, long end) {
        HabitRecordBean bean = new HabitRecordBean();
        bean.id = id;
        bean.targetId = targetId;
        bean.startTime = start;
        bean.endTime = end;
        // Every day is marked recorded so the array can be checked after it is read back.
        bean.records = new int[HabitRecordBean.TOTAL_DAYS];
        Arrays.fill(bean.records, HabitRecordBean.STATE_RECORDED);
        return bean;
    }
}
