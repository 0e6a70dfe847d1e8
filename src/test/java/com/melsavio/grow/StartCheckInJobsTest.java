/*
 * Drives MainActivity under Robolectric against the server that ServerRule starts on a loopback
 * port: the first start, the daily work on resume, the sweep of past days, checking in,
 * unchecking, and making up a missed day. Each test seeds Room and SPUtils, mostly through
 * ServerRule's storedTarget and storedHabit, and starts screens through start() so that close()
 * can take them down afterwards. It then polls with the local waitFor, which advances the main
 * looper's clock while other threads answer. A habit's records are indexed from its target's start
 * day, so for a target begun three days ago, index 3 is today.
 */
package com.melsavio.grow;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.grow.data.AppDB;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.util.ChannelUtil;
import com.melsavio.grow.util.CubeUtil;
import com.melsavio.grow.util.DataUtil;
import com.melsavio.grow.util.HttpService;
import com.melsavio.grow.util.RequestUtil;
import com.melsavio.grow.util.SPUtils;
import com.melsavio.grow.util.stat.StatisticalUtil;
import com.melsavio.grow.view.RecordView;
import com.melsavio.grow.view.SplashView;
import com.melsavio.grow.widget.FeedbackDialog;
import com.melsavio.grow.widget.NewFeatureDlg;
import com.melsavio.grow.widget.NormalDialog;
import com.melsavio.grow.widget.SoupDialog;
import com.melsavio.grow.widget.SupplementBubbleDialog;
import com.melsavio.statisticsconfig.StatisticsManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static com.melsavio.grow.ServerRule.storedHabit;
import static com.melsavio.grow.ServerRule.storedRecords;
import static com.melsavio.grow.ServerRule.storedTarget;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, checking in, making up a missed day; all from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartCheckInJobsTest {
    /**
     * Before each test, the rule starts the server and sets grow.host, so every request the app
     * makes here reaches that loopback port.
     */
    @Rule
    public ServerRule serverRule = new ServerRule();

    /** Started screens, closed after each test: AppDB outlives the test and would still feed them. */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @After
    public void close() {
        // Shown dialogs are dismissed first, then each started screen is walked down through
        // pause, stop and destroy, the order the controller expects.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
        for (ActivityController<MainActivity> c : started) {
            c.pause().stop().destroy();
        }
    }

    /** The start: no target stored, then one stored target and its habits. */
    @Test
    public void startShowsTheGuideWithoutTargetAndTheStoredTargetsPage() {
        // start() keeps the controller in started, so close() destroys this screen too.
        MainActivity main = start();
        // The splash is looked for among the decor view's own children; with no target stored, the
        // first start is expected to show it.
        View splash = splash(main);
        assertNotNull(splash);
        assertEquals(ChannelUtil.getVersionName(), text(main, R.id.app_version));
        assertEquals(DateUtils.formatDateTime(main, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY), text(main, R.id.tv_time));
        // Tapping the adult guide is expected to start HabitSelectActivity and to set app_user to
        // true.
        main.findViewById(R.id.habit_guide_for_adult).performClick();
        assertEquals(HabitSelectActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SPUtils.getInstance().getBoolean("app_user", false));
        // The splash leaves its parent later on, so the looper keeps idling until it is detached.
        waitFor(() -> splash.getParent() == null);

        // storedTarget does not set cover_big, so addTarget is called a second time once the cover
        // URL is set.
        TargetBean t = storedTarget(11, "T11", 0);
        // The cover URL points at the same loopback server as the data, on its /img path.
        t.cover_big = "http://127.0.0.1:" + serverRule.server.getPort() + "/img/cover_101.png";
        DataUtil.addTarget(t);
        storedHabit(111, t, "Get up at 7", 0);
        storedHabit(112, t, "Drink water", 0);
        // A second MainActivity is started; the first stays in started, and both are closed after
        // the test.
        MainActivity page = start();
        RecyclerView habits = page.findViewById(R.id.habit_rv);
        // Habits load off the main thread; two rows are expected, for habits 111 and 112.
        waitFor(() -> habits.getChildCount() == 2);
        assertNull(page.findViewById(R.id.habit_guide_for_adult));
        assertEquals("Drink water", text(habits.getChildAt(1).findViewById(R.id.tv_name)));
        // With daysAgo 0, today is the target's first day, shown as Day 1.
        assertEquals("T11 Day 1", text(page, R.id.tv_the_day));
        ImageView bg = page.findViewById(R.id.main_bg);
        // main_bg turns into a BitmapDrawable only once the cover image has arrived from the
        // server.
        waitFor(() -> bg.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void resumeRunsTheDailyWork() {
        // The installed versionCode is set to 101; with it, the test expects the update dialog
        // titled New version 1.0.2.
        shadowOf(App.get().getPackageManager()).getInternalMutablePackageInfo(App.get().getPackageName()).versionCode = 101;
        // A feedback question is posted before the screen starts, and the id in the server's
        // answer is read back for the reply.
        Map<?, ?> sent = HttpService.getInstance().request(RequestUtil.feedback("Where is my record?", ""), Map.class);
        // /admin/reply answers the question with that id, so the start should find an answered
        // question and show it in FeedbackDialog.
        ArrayMap<String, Object> reply = RequestUtil.getUrl("/admin/reply");
        reply.put("id", ((Number) sent.get("id")).intValue());
        reply.put("reply", "Under the drawer.");
        HttpService.getInstance().request(reply, Map.class);
        // A statistics action is recorded before the start; afterwards, forceUpload is expected to
        // return 0.
        StatisticalUtil.onAction("before_start");
        // A stored target makes the habits page appear instead of the guide.
        storedHabit(211, storedTarget(21, "T21", 0), "Read", 0);

        MainActivity main = start();
        File saved = new File(main.getFilesDir(), "splash.jpg");
        // The two dialogs and the saved splash can arrive in any order, so one wait covers all
        // three.
        waitFor(() -> shown(FeedbackDialog.class) != null && shown(NormalDialog.class) != null && saved.isFile());
        Dialog feedback = shown(FeedbackDialog.class);
        assertEquals("Where is my record?", text(feedback.findViewById(R.id.tv_question)));
        assertEquals("Under the drawer.", text(feedback.findViewById(R.id.tv_answer)));
        assertEquals("New version 1.0.2", text(shown(NormalDialog.class).findViewById(R.id.tv_title)));
        // splash_request is expected to hold today's month and day after the start.
        assertEquals(CubeUtil.getMonthDay(), SPUtils.getInstance().getString("splash_request"));
        assertEquals(0, StatisticsManager.getInstance(main).forceUpload());

        // The saved splash, blurred, is the background of a target without a cover.
        ImageView bg = start().findViewById(R.id.main_bg);
        // Once the background no longer comes from the shape_main_bg resource, it must have been
        // built from the saved splash.
        waitFor(() -> bg.getDrawable() != null && resId(bg.getDrawable()) != R.drawable.shape_main_bg);
    }

    @Test
    public void sweepMarksUncheckedPastDaysOnceADay() {
        // Tests that set supplement_feature do not wait for a NewFeatureDlg, while
        // tappingAMissedDay, which leaves it unset, does.
        SPUtils.getInstance().put("supplement_feature", true);
        // Begun four days ago, so records 0 to 4 span the start day to today; this is why the
        // checks copy five entries.
        TargetBean a = storedTarget(31, "T31", 4);
        storedHabit(311, a, "A", 0, 1, 0, 0, 0);
        storedHabit(312, a, "B", 1, 1, 1, 1, 1);
        storedHabit(313, a, "D", 0, 0, 0, 0, 0);
        // c is kept so that its records, with index 0 (today for T32) still at 0, can be written
        // back later.
        HabitRecordBean c = storedHabit(321, storedTarget(32, "T32", 0), "C", 0);
        // Built here rather than through start() so that the controller itself is at hand for
        // pause and resume; it is added to started so that close() still ends it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(main);
        // Habit 321's entry turning -1 is taken as the sign that the sweep has run, before T31's
        // habits are checked.
        waitFor(() -> storedRecords(32, 321)[0] == -1);
        assertArrayEquals(new int[]{0, 1, -1, -1, -1}, Arrays.copyOf(storedRecords(31, 311), 5));
        // A habit checked on every day stays exactly as stored.
        assertArrayEquals(new int[]{1, 1, 1, 1, 1}, Arrays.copyOf(storedRecords(31, 312), 5));
        assertArrayEquals(new int[]{-1, -1, -1, -1, -1}, Arrays.copyOf(storedRecords(31, 313), 5));

        // Writes c's original records back, so index 0 is 0 again.
        AppDB.get().getHabitDao().insert(c);
        main.pause().resume();
        // The sweep runs once a day: a resume on the same day must leave the entry at 0 for the
        // full 1.5 s, so the timed waitFor has to return false.
        assertFalse(waitFor(() -> storedRecords(32, 321)[0] != 0, 1500));
        // Moving habit_check_time back one day makes the last sweep look like yesterday's, so the
        // next resume sweeps again.
        SPUtils.getInstance().put("habit_check_time", HabitRecordBean.getTodayZeroPointTimestamps() - HabitRecordBean.ONE_DAY);
        main.pause().resume();
        waitFor(() -> storedRecords(32, 321)[0] == -1);
    }

    @Test
    public void checkInMarksTodayCountsAndOpensTheSoup() {
        // Another install checks in first, giving the ranking one other person; this is the source
        // of "You are ahead of 1 people".
        ArrayMap<String, Object> other = RequestUtil.doCheck(41, 411, 1, 1, 1);
        other.put("install_id", "another-user");
        HttpService.getInstance().request(other, Map.class);
        SPUtils.getInstance().put("supplement_feature", true);
        // Begun three days ago, so index 3 is today. The records 1, -1, 1, 0 give two checked days
        // and longest runs of 1; checking index 3 makes three days and a run of 2 (indexes 2 and
        // 3).
        TargetBean t = storedTarget(41, "T41", 3);
        storedHabit(411, t, "Run", 1, -1, 1, 0);
        storedHabit(412, t, "Stretch", 1, -1, 1, 0);
        MainActivity main = start();
        RecyclerView habits = main.findViewById(R.id.habit_rv);
        waitFor(() -> habits.getChildCount() == 2 && "Kept on 2 days".equals(text(main, R.id.tv_fordays)));
        TextView soup = main.findViewById(R.id.tv_soup);
        // With neither habit checked today, the soup icon is chicken_soup.
        assertEquals(R.drawable.chicken_soup, resId(soup.getCompoundDrawables()[1]));

        // Checks in today for the first habit, Run.
        habits.getChildAt(0).findViewById(R.id.icon).performClick();
        waitFor(() -> "Kept on 3 days".equals(text(main, R.id.tv_fordays)));
        assertEquals(1, storedRecords(41, 411)[3]);
        assertEquals("Best run: 2 days", text(main, R.id.tv_fordays_max));
        assertEquals("You are ahead of 1 people", text(main, R.id.tv_surpass));
        assertEquals(View.VISIBLE, habits.getChildAt(0).findViewById(R.id.icon_check).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lv).getVisibility());
        RecyclerView column = main.findViewById(R.id.check_rv);
        // Position 3 of the check column is today's cell, which now shows habit_check.
        assertEquals(R.drawable.habit_check, resId(((ImageView) column.findViewHolderForAdapterPosition(3)
                .itemView.findViewById(R.id.iv)).getDrawable()));
        // With only one of the two habits checked, the soup icon is unchanged; it changes, and
        // SoupDialog opens, once the second habit is checked.
        assertEquals(R.drawable.chicken_soup, resId(soup.getCompoundDrawables()[1]));

        habits.getChildAt(1).findViewById(R.id.icon).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SoupDialog);
        ImageView img = ShadowDialog.getLatestDialog().findViewById(R.id.soup_img);
        // The soup image counts as loaded once it is a bitmap not made from the soup placeholder
        // resource.
        waitFor(() -> img.getDrawable() instanceof BitmapDrawable && resId(img.getDrawable()) != R.drawable.soup);
        assertTrue(SPUtils.getInstance().getString("soup_url").contains("/img/soup_"));
        // The second check is stored at index 3 as well.
        assertEquals(1, storedRecords(41, 412)[3]);
        assertEquals(R.drawable.chicken_soup_click, resId(soup.getCompoundDrawables()[1]));
    }

    @Test
    public void tappingACheckedHabitUnchecksItLocallyAndTheEmptySoupShakes() {
        // Begun yesterday with both days checked, so the soup starts as chicken_soup_click, and
        // the start alone opens no dialog.
        storedHabit(511, storedTarget(51, "T51", 1), "Walk", 1, 1);
        MainActivity main = start();
        RecyclerView habits = main.findViewById(R.id.habit_rv);
        TextView soup = main.findViewById(R.id.tv_soup);
        waitFor(() -> resId(soup.getCompoundDrawables()[1]) == R.drawable.chicken_soup_click);
        assertNull(ShadowDialog.getLatestDialog());

        // Tapping a habit checked today unchecks it: index 1 becomes -1, and kept days fall from 2
        // to 1.
        habits.getChildAt(0).findViewById(R.id.icon).performClick();
        waitFor(() -> storedRecords(51, 511)[1] == -1 && "Kept on 1 days".equals(text(main, R.id.tv_fordays)));
        assertEquals(View.GONE, main.findViewById(R.id.lv).getVisibility());
        assertEquals(View.GONE, habits.getChildAt(0).findViewById(R.id.icon_check).getVisibility());
        assertEquals(R.drawable.chicken_soup, resId(soup.getCompoundDrawables()[1]));

        soup.performClick();
        // With today unchecked, the soup shows chicken_soup_hint as its text and opens no dialog.
        waitFor(() -> main.getString(R.string.chicken_soup_hint).equals(text(soup)));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tappingAMissedDayMakesItUpAndSpendsOneOfTheQuota() {
        // Begun three days ago, so index 3 is today.
        TargetBean t = storedTarget(61, "T61", 3);
        storedHabit(611, t, "Swim", 1, -1, 1, -1);
        // added on day 2, so its column starts one row up
        storedHabit(612, t, "Yoga", 0, -1, -1, -1);
        MainActivity main = start();
        // supplement_feature is left unset here, so NewFeatureDlg appears first and tv_right
        // closes it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewFeatureDlg);
        Dialog feature = ShadowDialog.getLatestDialog();
        feature.findViewById(R.id.tv_right).performClick();
        assertFalse(feature.isShowing());

        RecyclerView habits = main.findViewById(R.id.habit_rv);
        // Day 2 is index 2, which the bubble calls day 3 because it counts days from 1.
        tapDay(habits.getChildAt(1).findViewById(R.id.record), 2);
        SupplementBubbleDialog bubble = (SupplementBubbleDialog) ShadowDialog.getLatestDialog();
        // one tap, one bubble
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof SupplementBubbleDialog).count());
        assertEquals("Make up Yoga on day 3?", text(bubble.findViewById(R.id.dialog_content)));
        // supplement_use_num holds the make-ups left: it is 2 here and 1 after this make-up.
        assertEquals("2 make-ups left", text(bubble.findViewById(R.id.dialog_content2)));
        bubble.findViewById(R.id.dialog_ok).performClick();
        waitFor(() -> storedRecords(61, 612)[2] == 1);
        // Only index 2 changes; Yoga's other entries stay as stored.
        assertArrayEquals(new int[]{0, -1, 1, -1}, Arrays.copyOf(storedRecords(61, 612), 4));
        assertEquals(1, SPUtils.getInstance().getInt("supplement_use_num", -1));
        assertFalse(bubble.isShowing());
        assertFalse(feature.isShowing());
    }

    @Test
    public void atZeroQuotaOkIsOffUntilTheTwoDaysBeforeTodayAreChecked() {
        // No make-ups left; T71 began five days ago, so index 5 is today, and indexes 3 and 4 are
        // the two days before it.
        SPUtils.getInstance().put("supplement_feature", true);
        SPUtils.getInstance().put("supplement_use_num", 0);
        HabitRecordBean h = storedHabit(711, storedTarget(71, "T71", 5), "Draw", 1, -1, -1, 1, -1, -1);
        MainActivity main = start();
        RecyclerView habits = main.findViewById(R.id.habit_rv);
        waitFor(() -> habits.getChildCount() == 1);
        // Index 1 is a missed day, at -1.
        tapDay(habits.getChildAt(0).findViewById(R.id.record), 1);
        SupplementBubbleDialog bubble = (SupplementBubbleDialog) ShadowDialog.getLatestDialog();
        assertEquals("0 make-ups left", text(bubble.findViewById(R.id.dialog_content2)));
        // At zero quota, OK is disabled, and cancel leaves both the record and the quota
        // untouched.
        assertFalse(bubble.findViewById(R.id.dialog_ok).isEnabled());
        bubble.findViewById(R.id.dialog_cancel).performClick();
        assertEquals(-1, storedRecords(71, 711)[1]);
        assertEquals(0, SPUtils.getInstance().getInt("supplement_use_num", -1));

        // Index 3 is already 1, so setting index 4 checks both days before today; the running
        // screen is expected to notice this Room write without a restart.
        h.records[4] = 1;
        AppDB.get().getHabitDao().insert(h);
        // supplement_num_day_check is expected to take today's date, and the quota is expected to
        // refill to MAX_SUPPLEMENT_NUM.
        waitFor(() -> CubeUtil.getYearMonthDay().equals(SPUtils.getInstance().getString("supplement_num_day_check")));
        assertEquals(DataUtil.MAX_SUPPLEMENT_NUM, SPUtils.getInstance().getInt("supplement_use_num", 0));
    }

    private MainActivity start() {
        // setup() runs create through resume, and the controller is kept for close().
        started.add(Robolectric.buildActivity(MainActivity.class).setup());
        return started.get(started.size() - 1).get();
    }

    /** A tap (down, move, up) on the middle of the day's cell of a habit's column. */
    private static void tapDay(RecordView record, int day) {
        // Day 0 is the bottom row, so day d spans from height - itemH*(d+1) to height - itemH*d,
        // and its middle is itemH/2 above the lower edge; for example, height 500, itemH 50, d 2
        // gives 500 - 100 - 25 = 375.
        int y = record.getHeight() - record.getItemH() * day - record.getItemH() / 2;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // All three events share one timestamp and x = 1, so the view sees one short tap.
            record.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, y, 0));
        }
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SupplementBubbleDialog);
    }

    private static View splash(MainActivity main) {
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            // The splash view is attached straight to the decor view, not inside the content view.
            if (decor.getChildAt(i) instanceof SplashView) {
                return decor.getChildAt(i);
            }
        }
        return null;
    }

    private static Dialog shown(Class<? extends Dialog> type) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // A dialog listed by getShownDialogs may have been dismissed since, so isShowing is
            // also required.
            if (type.isInstance(d) && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    private static int resId(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    private static String text(MainActivity main, int id) {
        return text(main.findViewById(id));
    }

    private static String text(View view) {
        return String.valueOf(((TextView) view).getText());
    }

    /**
     * Waits up to 8 s and fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier done) {
        assertTrue("timed out", waitFor(done, 8000));
    }

    /** Idles the main looper, its clock moving with real time, until done or the time is up. */
    private static boolean waitFor(BooleanSupplier done, long ms) {
        // Returns false on timeout instead of failing, so a caller can assert that something did
        // not happen within a given time.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Moves the main looper's clock 20 ms and runs what falls due; the real sleep lets
            // other threads deliver their answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }
}
