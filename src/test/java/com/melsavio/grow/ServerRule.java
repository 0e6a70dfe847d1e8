package com.melsavio.grow;

import com.melsavio.grow.data.AppDB;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.util.CZSDKConfig;
import com.melsavio.grow.util.DataUtil;
import com.melsavio.server.StandInServer;

import com.squareup.picasso.PicassoProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Runs the stand-in server on a free loopback port and points the app at it. Also creates the
 * manifest's Picasso provider, as Android does at start and Robolectric does not. Also holds the
 * job tests' shared waiting and stored data.
 */
public class ServerRule extends ExternalResource {
    public StandInServer server;

    @Override
    protected void before() throws Exception {
        server = new StandInServer(0, "stubs/com/melsavio/server/data.json");
        server.start();
        System.setProperty("grow.host", "http://127.0.0.1:" + server.getPort());
        CZSDKConfig.initConfig(App.get());
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("grow.host");
    }

    /** Idles the main looper until the condition holds, for up to 10 s (answers come on other threads). */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A target stored as the app stores it, begun daysAgo days before today (0: its first day). */
    public static TargetBean storedTarget(int id, String title, int daysAgo) {
        TargetBean t = new TargetBean();
        t.id = id;
        t.title = title;
        t.startTime = HabitRecordBean.getTodayZeroPointTimestamps() - daysAgo * HabitRecordBean.ONE_DAY;
        t.endTime = t.startTime + HabitRecordBean.TOTAL_DAYS * HabitRecordBean.ONE_DAY;
        DataUtil.addTarget(t);
        return t;
    }

    /** A habit of the target stored in Room; days are its first records. */
    public static HabitRecordBean storedHabit(int id, TargetBean t, String title, int... days) {
        HabitRecordBean h = new HabitRecordBean();
        h.id = id;
        h.targetId = t.id;
        h.title = title;
        h.startTime = t.startTime;
        h.endTime = t.endTime;
        h.records = Arrays.copyOf(days, HabitRecordBean.TOTAL_DAYS);
        AppDB.get().getHabitDao().insert(h);
        return h;
    }

    /** The records in Room of one habit of a target. */
    public static int[] storedRecords(int targetId, int habitId) {
        for (HabitRecordBean h : AppDB.get().getHabitDao().getHabits(targetId)) {
            if (h.id == habitId) {
                return h.records;
            }
        }
        throw new AssertionError("no habit " + habitId);
    }
}
