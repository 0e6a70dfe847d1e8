/*
 * Tests habit management, target deletion and the 21-day report under Robolectric, with the server
 * from ServerRule and the shared AppDB emptied before each test. Tests seed a target with
 * storedTarget and habits with habit, which turns a string of '1' and '-' into daily records. They
 * then open MainActivity, HabitManageActivity or ReportActivity, drive them by clicks and confirm
 * BottomDialog questions with confirm. Results are checked on screen, in the habit table, in
 * SharedPreferences, on the server through HttpService and in FakeCalendar. Started intents are
 * caught with waitForStarted and handed back to MainActivity with newIntent, so each step acts,
 * waits for the intent, then delivers it.
 */
package com.melsavio.grow;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melsavio.grow.data.AppDB;
import com.melsavio.grow.data.HabitDao;
import com.melsavio.grow.data.bean.CreatTargetBean;
import com.melsavio.grow.data.bean.GiftBean;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.fragment.HabitFragment;
import com.melsavio.grow.util.DataUtil;
import com.melsavio.grow.util.HttpService;
import com.melsavio.grow.util.LocalData;
import com.melsavio.grow.util.RequestUtil;
import com.melsavio.grow.util.SPUtils;
import com.melsavio.grow.widget.BottomDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static com.melsavio.grow.ServerRule.storedTarget;
import static com.melsavio.grow.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManageReportJobsTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    /**
     * Taken once per test instance from the AppDB singleton; every test shares the same database.
     */
    private final HabitDao dao = AppDB.get().getHabitDao();

    /** AppDB is a static singleton, so rows of an earlier test would still be there. */
    @Before
    public void emptyDatabase() {
        dao.deleteAll();
    }

    @Test
    public void manageEditsAddsDeletesHabitsSwitchesReminderAndRestarts() {
        // Registered under the calendar authority, so the app's calendar inserts and deletes land
        // in FakeCalendar's tables, where events() can read them.
        FakeCalendar calendar = Robolectric.setupContentProvider(FakeCalendar.class, CalendarContract.AUTHORITY);
        TargetBean t = storedTarget(101, "Early riser", 3);
        // Positive ids make these presets, which habit gives a null icon. Their records begin
        // "1-1-", "111-" and "-11-".
        dao.insertList(Arrays.asList(habit(1011, "Get up at 7", t, "1-1-"), habit(1012, "Drink water", t, "111-"),
                habit(1013, "Sleep before 11", t, "-11-")));
        // also after a rotation
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().recreate();
        shadowOf(main.get()).clickMenuItem(R.id.habit_manage);
        Intent manage = shadowOf(main.get()).getNextStartedActivity();
        // The manage screen must be told it was opened from the manager.
        assertEquals(HabitManageActivity.FROM_MANAGER, manage.getStringExtra(HabitManageActivity.EXTRA_FROM));
        HabitManageActivity act = Robolectric.buildActivity(HabitManageActivity.class, manage).setup().get();
        RecyclerView rv = act.findViewById(R.id.habit_manage_habits);
        // Habits load asynchronously; three rows means all of target 101's habits arrived.
        waitFor(() -> rv.getAdapter().getItemCount() == 3);

        // a preset's title in HabitEditDialog
        row(rv, 0).findViewById(R.id.edit).performClick();
        // The edit button opens HabitEditDialog; the new title must reach both the row and the
        // stored habit 1011.
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editText)).setText("Get up at 6");
        edit.findViewById(R.id.dialog_ok).performClick();
        waitFor(() -> "Get up at 6".equals(text(row(rv, 0).findViewById(R.id.name))));
        assertEquals("Get up at 6", habitOf(1011).title);

        // a custom habit with an icon, then another icon for it
        act.findViewById(R.id.add_habit).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.editText)).setText("Yoga");
        // Icon position 4 is expected to store "icon_005", and position 7 later "icon_008", one
        // above the position.
        row(add.findViewById(R.id.icon_rv), 4).performClick();
        add.findViewById(R.id.dialog_ok).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 4);
        assertEquals("Yoga", text(row(rv, 3).findViewById(R.id.name)));
        // The new custom habit is the fourth stored habit of target 101; its id is read back from
        // the database, not chosen by the test.
        HabitRecordBean yoga = dao.getHabits(101).get(3);
        assertEquals("icon_005", yoga.icon);
        row(rv, 3).findViewById(R.id.edit).performClick();
        Dialog editIcon = ShadowDialog.getLatestDialog();
        row(editIcon.findViewById(R.id.icon_rv), 7).performClick();
        editIcon.findViewById(R.id.dialog_ok).performClick();
        waitFor(() -> "icon_008".equals(habitOf(yoga.id).icon));

        // delete one, confirmed in BottomDialog
        row(rv, 1).findViewById(R.id.delete).performClick();
        // Row 1 is "Drink water", id 1012; it must leave both the database and the list.
        confirm(R.string.habit_manage_del_qa);
        waitFor(() -> habitOf(1012) == null && rv.getAdapter().getItemCount() == 3);
        // the sheet can show a picture in place of its text
        Dialog picture = BottomDialog.creat(act).setImg(R.drawable.supplement);
        // With a picture set, the sheet's text view is GONE.
        assertEquals(View.GONE, picture.findViewById(R.id.dialog_content).getVisibility());

        // the reminder switch asks for calendar access, then adds and removes the calendar event
        Switch sw = act.findViewById(R.id.habit_manage_switch);
        // The first click asks for permissions, including WRITE_CALENDAR. {0, 0} are two
        // PERMISSION_GRANTED results, one per requested permission.
        sw.performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(act).getLastRequestedPermission();
        assertTrue(Arrays.asList(ask.requestedPermissions).contains(Manifest.permission.WRITE_CALENDAR));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ask.requestedPermissions);
        act.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{0, 0});
        ShadowLooper.idleMainLooper();
        // One event is expected: the target title, then its mark grow_target_101 as the
        // description, and the target's reminder flag set to 1.
        assertEquals("Early riser grow_target_101", calendar.events());
        assertEquals(1, DataUtil.getTarget(101).reminder);
        // With access still granted, switching off removes the event directly and resets the flag
        // to 0.
        sw.performClick();
        assertEquals("", calendar.events());
        assertEquals(0, DataUtil.getTarget(101).reminder);
        // on again; then, on a new screen while calendar access is gone, off and granted: it stays off
        sw.performClick();
        // Access is taken away before the second screen is built, and the same manage intent is
        // reused.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ask.requestedPermissions);
        HabitManageActivity act2 = Robolectric.buildActivity(HabitManageActivity.class, manage).setup().get();
        Switch sw2 = act2.findViewById(R.id.habit_manage_switch);
        // The switch is restored as on from the stored reminder flag.
        waitFor(sw2::isChecked);
        sw2.performClick();
        ShadowActivity.PermissionsRequest again = shadowOf(act2).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(again.requestedPermissions);
        act2.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, new int[]{0, 0});
        ShadowLooper.idleMainLooper();
        // Turning off on the new screen asks for access again; once granted, the switch stays off
        // and no event is left behind.
        assertFalse(sw2.isChecked());
        assertEquals("", calendar.events());

        // restart: once the server confirms, the records start again from today
        act.findViewById(R.id.habit_manage_restart).performClick();
        confirm(R.string.habit_manage_restart_qa);
        // Restart is expected to send MainActivity an INTENT_TYPE_ADD intent and move the start
        // time to today's midnight.
        Intent back = waitForStarted(act, MainActivity.class);
        assertEquals(MainActivity.INTENT_TYPE_ADD, back.getStringExtra(MainActivity.EXTRA_INTENT_TYPE));
        assertEquals(HabitRecordBean.getTodayZeroPointTimestamps(), DataUtil.getTarget(101).startTime);
        // Habit 1011 began "1-1-", so records[1] changing from -1 to 0 marks the reset. Every
        // habit then reads -1 followed by zeros.
        waitFor(() -> dao.getHabits(101).get(0).records[1] == 0);
        for (HabitRecordBean h : dao.getHabits(101)) {
            assertEquals("[-1, 0, 0, 0]", Arrays.toString(Arrays.copyOf(h.records, 4)));
        }
        main.newIntent(back);
        // Delivering the intent to the rotated MainActivity must show the first-day text.
        waitFor(() -> string(R.string.record_first_day).equals(text(main.get().findViewById(R.id.tv_fordays))));
    }

    @Test
    public void deleteLeavesNothingOfTheTargetBehindAndAFrozenTargetHidesRestartSwitchAndAdd() {
        // Target 101 is the frozen one, so its manage screen hides restart and the reminder switch
        // (GONE) and the add button (INVISIBLE). Target 102 is the one to survive.
        TargetBean frozen = storedTarget(101, "Early riser", 23);
        TargetBean other = storedTarget(102, "Keep fit", 5);
        dao.insertList(Arrays.asList(habit(1011, "Get up at 7", frozen, "111"), habit(1012, "Drink water", frozen, "1-1"),
                habit(1021, "Run 3 km", other, "11")));
        // Per-target preferences are keyed "surpass_man" plus the target id.
        SPUtils.getInstance().put("surpass_man101", 4);
        SPUtils.getInstance().put("surpass_man102", 2);
        LocalData.saveGiftInfo(101, new Gson().fromJson("{id:1,img_url:'gift.png',h5_id:'1'}", GiftBean.class));
        // Registers this install on both targets, so the server counts one user on each.
        HttpService.getInstance().request(RequestUtil.creatTarget(0, 101), CreatTargetBean.class);
        HttpService.getInstance().request(RequestUtil.creatTarget(0, 102), CreatTargetBean.class);
        assertEquals(1, usersOn(101));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.habit_manage);
        // The manage screen opens on MainActivity's current target, target 101 here.
        HabitManageActivity act = Robolectric.buildActivity(HabitManageActivity.class,
                waitForStarted(main.get(), HabitManageActivity.class)).setup().get();
        assertEquals(View.GONE, act.findViewById(R.id.habit_manage_restart).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.habit_manage_switch).getVisibility());
        assertEquals(View.INVISIBLE, act.findViewById(R.id.add_habit).getVisibility());

        act.findViewById(R.id.habit_manage_delete).performClick();
        confirm(R.string.habit_manage_delete_target_qa);
        Intent back = waitForStarted(act, MainActivity.class);
        assertEquals(MainActivity.INTENT_TYPE_DELETE, back.getStringExtra(MainActivity.EXTRA_INTENT_TYPE));
        // Both clean-ups are asynchronous: the habit rows in any run, and the server's user count.
        waitFor(() -> rows(101) == 0 && usersOn(101) == 0);
        assertEquals(null, DataUtil.getTarget(101));
        assertFalse(prefs().contains("surpass_man101"));
        // The gift saved for 101 leaves none of its keys.
        assertFalse(prefs().contains("key_gift_target") || prefs().contains("key_gift_img"));
        // the other target keeps what is its own
        assertEquals(1, DataUtil.getTargetCount());
        assertEquals(1, rows(102));
        assertTrue(prefs().contains("surpass_man102"));
        assertEquals(1, usersOn(102));
        main.newIntent(back);
        // After the delete intent, the habit page moves to the remaining target, 102.
        assertEquals(102, ((HabitFragment) main.get().getSupportFragmentManager().findFragmentByTag("habit_fragment"))
                .getmTargetBean().id);
    }

    @Test
    public void afterTheLastTargetIsDeletedManageOpensNothing() {
        TargetBean t = storedTarget(101, "Early riser", 3);
        dao.insert(habit(1011, "Get up at 7", t, "11"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.habit_manage);
        HabitManageActivity act = Robolectric.buildActivity(HabitManageActivity.class,
                waitForStarted(main.get(), HabitManageActivity.class)).setup().get();
        act.findViewById(R.id.habit_manage_delete).performClick();
        confirm(R.string.habit_manage_delete_target_qa);
        main.newIntent(waitForStarted(act, MainActivity.class));
        shadowOf(main.get()).clickMenuItem(R.id.habit_manage);
        // With no target left, the manage menu item starts no activity.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void reportShowsAfter21DaysWithServerPercentsAndRestartsFromTheStub() throws Exception {
        // two other users on the target, one behind and one ahead on every figure
        for (String other : new String[]{"'a',check_days:5,continuous_days:2,habit_times:9,habits:[{id:1011,check_days:3}]",
                "'b',check_days:21,continuous_days:21,habit_times:42,habits:[{id:1011,check_days:21}]"}) {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + serverRule.server.getPort()
                    + "/v1/gtd/report").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(("{target_id:101,install_id:" + other + "}").getBytes(StandardCharsets.UTF_8));
            assertEquals(200, c.getResponseCode());
        }
        TargetBean t = storedTarget(101, "Early riser", 25);
        // Yoga, id -7, is custom and checked on day 0. Get up at 7 has 19 checks with a longest
        // run of 14. Drink water is checked on day 6 only.
        dao.insertList(Arrays.asList(habit(-7, "Yoga", t, "1--------------------"),
                habit(1011, "Get up at 7", t, "11-111-11111111111111"), habit(1012, "Drink water", t, "------1")));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // past its 21 days the page shows the stub instead of the soup, and opens the report once
        Intent report = waitForStarted(main.get(), ReportActivity.class);
        HabitFragment page = (HabitFragment) main.get().getSupportFragmentManager().findFragmentByTag("habit_fragment");
        View stub = page.getView().findViewById(R.id.report);
        assertTrue(stub.isShown());
        assertEquals(View.GONE, page.mTVSoup.getVisibility());
        stub.performClick();
        // The stub opens the same report component again.
        assertEquals(report.getComponent(), shadowOf(main.get()).getNextStartedActivity().getComponent());

        ReportActivity rep = Robolectric.buildActivity(ReportActivity.class, report).setup().get();
        RecyclerView rv = rep.findViewById(R.id.report_rv);
        // Server percents arrive after the local figures, so the wait is on info3.
        waitFor(() -> text(row(rv, 1).findViewById(R.id.tv_info3)).length() > 0);
        // The cards count 20 days with any check (days 0, 1 and 3 to 20), a run of 18 (days 3 to
        // 20) and 21 checks (1 + 19 + 1).
        assertEquals(string(R.string.report_card_days, 20), text(rep.findViewById(R.id.tv_card_day)));
        assertEquals(string(R.string.report_card_continue_days, 18), text(rep.findViewById(R.id.tv_card_continue_day)));
        assertEquals(string(R.string.report_card_habits, 21), text(rep.findViewById(R.id.tv_card_habits)));
        for (int id : new int[]{R.id.tv_card_day_p, R.id.tv_card_continue_day_p, R.id.tv_card_habits_p}) {
            assertEquals(string(R.string.record_surpass_pecent, 50), text(rep.findViewById(id)));
        }
        View getUp = row(rv, 1);
        assertEquals("Get up at 7", text(getUp.findViewById(R.id.tv_title)));
        assertEquals(string(R.string.report_info1, 19), text(getUp.findViewById(R.id.tv_info1)));
        assertEquals(string(R.string.report_info2, 14), text(getUp.findViewById(R.id.tv_info2)));
        assertEquals(string(R.string.report_info3, 50), text(getUp.findViewById(R.id.tv_info3)));
        assertEquals(string(R.string.report_evaluation3), text(getUp.findViewById(R.id.tv_total)));
        // a custom habit gets no server percent
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.tv_info3).getVisibility());

        // Restart on the stub asks in BottomDialog; the server's answer starts the 21 days again
        page.getView().findViewById(R.id.restart).performClick();
        confirm(R.string.habit_manage_restart_qa);
        Intent back = waitForStarted(main.get(), MainActivity.class);
        // The server's answer hides the stub and moves the start to today's midnight.
        assertFalse(stub.isShown());
        assertEquals(HabitRecordBean.getTodayZeroPointTimestamps(), DataUtil.getTarget(101).startTime);
        main.newIntent(back);
        // Habit 1011 is get(1), after Yoga; its records[1] changes from 1 to 0 on reset.
        waitFor(() -> dao.getHabits(101).get(1).records[1] == 0);
        assertEquals(View.VISIBLE, page.mTVSoup.getVisibility());
        assertEquals("[-1, 0, 0, 0]", Arrays.toString(Arrays.copyOf(habitOf(1011).records, 4)));
    }

    @Test
    public void reportStubAlsoShowsOnceThe21stDayIsFullyChecked() {
        // The 21st day, index 20, is checked on both habits, which is enough for the stub to show.
        TargetBean t = storedTarget(101, "Early riser", 20);
        dao.insertList(Arrays.asList(habit(1011, "Get up at 7", t, "111111111111111111111"),
                habit(1012, "Drink water", t, "1-------------------1")));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitForStarted(main.get(), ReportActivity.class);
        assertTrue(main.get().findViewById(R.id.report).isShown());
    }

    @Test
    public void reportCountsEachHabitAndRatesItInBands() {
        TargetBean t = storedTarget(102, "Keep fit", 22);
        // Run of '1's per habit; checksRun holds the expected check count and longest run, for
        // example "111111-1" gives 7 and 6.
        String[] days = {"111111111111111111111", "11111111111111111", "1111111111111111-1",
                "111111111111-1", "111111111111", "111111-1", "111111"};
        int[][] checksRun = {{21, 21}, {17, 17}, {17, 16}, {13, 12}, {12, 12}, {7, 6}, {6, 6}};
        // h1 and h2 both have 17 checks but different runs and different bands, so the band does
        // not follow the count alone.
        int[] band = {R.string.report_evaluation1, R.string.report_evaluation2, R.string.report_evaluation3,
                R.string.report_evaluation3, R.string.report_evaluation4, R.string.report_evaluation4,
                R.string.report_evaluation5};
        for (int i = 0; i < days.length; i++) {
            // Negative ids make all seven habits custom, so no server percent is involved.
            dao.insert(habit(-10 - i, "h" + i, t, days[i]));
        }
        ReportActivity rep = Robolectric.buildActivity(ReportActivity.class,
                new Intent().putExtra(ReportActivity.TARGET_INFO, t)).setup().get();
        RecyclerView rv = rep.findViewById(R.id.report_rv);
        waitFor(() -> rv.getAdapter().getItemCount() == days.length);
        for (int i = 0; i < days.length; i++) {
            View r = row(rv, i);
            // Rows may come in any order, so the title "h<i>" is parsed to pick the expected
            // figures.
            int h = Integer.parseInt(text(r.findViewById(R.id.tv_title)).substring(1));
            assertEquals(string(R.string.report_info1, checksRun[h][0]), text(r.findViewById(R.id.tv_info1)));
            assertEquals(string(R.string.report_info2, checksRun[h][1]), text(r.findViewById(R.id.tv_info2)));
            assertEquals("h" + h, string(band[h]), text(r.findViewById(R.id.tv_total)));
        }
        // The card total is the sum of all checks: 21 + 17 + 17 + 13 + 12 + 7 + 6 = 93.
        assertEquals(string(R.string.report_card_habits, 93), text(rep.findViewById(R.id.tv_card_habits)));
    }

    // ---- data and helpers ----

    /** A habit of the target; days gives its first records, '1' checked, '-' missed. */
    private static HabitRecordBean habit(int id, String title, TargetBean t, String days) {
        HabitRecordBean h = new HabitRecordBean();
        h.id = id;
        h.title = title;
        // Positive ids stand for presets with no icon of their own; any other id gets "icon_003"
        // like a custom habit.
        h.icon = id > 0 ? null : "icon_003";
        h.targetId = t.id;
        h.startTime = t.startTime;
        h.endTime = t.endTime;
        // Days beyond the string stay 0, and any character other than '1' or '-' also gives 0.
        h.records = new int[HabitRecordBean.TOTAL_DAYS];
        for (int i = 0; i < days.length(); i++) {
            h.records[i] = days.charAt(i) == '1' ? 1 : days.charAt(i) == '-' ? -1 : 0;
        }
        return h;
    }

    private HabitRecordBean habitOf(int id) {
        // Looks only in target 101 and returns null once the habit is gone.
        for (HabitRecordBean h : dao.getHabits(101)) {
            if (h.id == id) {
                return h;
            }
        }
        return null;
    }

    /** Rows of the target in the database, of any run. */
    private static int rows(int targetId) {
        // A raw query, so rows of every run of the target count, not only those HabitDao returns.
        try (Cursor c = AppDB.get().query("SELECT id FROM habit WHERE targetId = ?", new Object[]{targetId})) {
            return c.getCount();
        }
    }

    /** Users the server counts on the target. */
    private static int usersOn(int targetId) {
        // check_num of the server's splash answer for the target.
        return HttpService.getInstance().<SplashBean>request(RequestUtil.getSplash(targetId), SplashBean.class).check_num;
    }

    /** Checks the question BottomDialog asks and confirms it. */
    private static void confirm(int question) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The question is checked before confirming, so the assertion fails when a different sheet
        // is on top.
        assertEquals(string(question), text(d.findViewById(R.id.dialog_title)));
        d.findViewById(R.id.dialog_ok).performClick();
    }

    private static View row(RecyclerView rv, int i) {
        // An explicit 1080x10000 layout lays out every row. getChildAt(i) then matches adapter
        // position i as long as all rows fit and nothing has scrolled.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 10000);
        return rv.getChildAt(i);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("spUtils", 0);
    }

    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The next started intent for the class, skipping others (permission requests). */
    private static Intent waitForStarted(Activity a, Class<?> cls) {
        Intent[] got = new Intent[1];
        // Drains started intents until one targets cls, skipping others such as those with no
        // component. The one-slot array lets the lambda hand the match out.
        waitFor(() -> (got[0] = shadowOf(a).getNextStartedActivity()) != null && got[0].getComponent() != null
                && got[0].getComponent().getClassName().equals(cls.getName()));
        return got[0];
    }

    /** The system calendar, its tables in an in-memory database. */
    public static class FakeCalendar extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) opens an in-memory database that lives as long as the
         * provider.
         */
        SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // Untyped columns named as in CalendarContract, so any values the app inserts are
            // stored as given.
            db.execSQL("CREATE TABLE calendars(_id INTEGER PRIMARY KEY, name, account_name, account_type,"
                    + " calendar_displayName, ownerAccount, visible, sync_events, calendar_color,"
                    + " calendar_access_level, calendar_timezone)");
            db.execSQL("CREATE TABLE events(_id INTEGER PRIMARY KEY, calendar_id, title, description, dtstart,"
                    + " duration, rrule, eventTimezone, hasAlarm, deleted DEFAULT 0)");
            db.execSQL("CREATE TABLE reminders(_id INTEGER PRIMARY KEY, event_id, minutes, method)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // The first path segment names the table; an events Uri reads the events table.
            return db.query(uri.getPathSegments().get(0), columns, where, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the Uri with the new row id appended.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return db.delete(uri.getPathSegments().get(0), where, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            // Updates change nothing and report 0 rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /** Titles of the events, with their target marks. */
        String events() {
            StringBuilder sb = new StringBuilder();
            // Each event becomes its title and description separated by a space, with nothing
            // between events, so "" means no events are left.
            try (Cursor c = db.rawQuery("SELECT title, description FROM events WHERE deleted = 0", null)) {
                while (c.moveToNext()) {
                    sb.append(c.getString(0)).append(' ').append(c.getString(1));
                }
            }
            return sb.toString();
        }
    }
}
