/*
 * Drives the habit detail page, the habit table, the step staircase, the third-party login dialog
 * and the feature bubble under Robolectric, against a local server that ServerRule starts. Habits
 * are stored and read back through ServerRule's storedHabit and storedRecords helpers. Before each
 * test the habit table is emptied, and a bare host Activity and a target whose fourth day (index
 * 3) is today are built. Background work is awaited with waitFor, which keeps draining the main
 * looper until a condition holds or time runs out.
 */
package com.melsavio.grow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melsavio.grow.data.AppDB;
import com.melsavio.grow.data.bean.HabitDetailBean;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.data.bean.TargetStepInfo;
import com.melsavio.grow.util.CubeUtil;
import com.melsavio.grow.util.SPUtils;
import com.melsavio.grow.view.RecordView;
import com.melsavio.grow.view.StepGroup;
import com.melsavio.grow.widget.FeatureRecordDialog;
import com.melsavio.grow.widget.LoginThirdDlg;
import com.melsavio.grow.widget.StepSupplementDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import static com.melsavio.grow.ServerRule.storedHabit;
import static com.melsavio.grow.ServerRule.storedRecords;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Habit detail, table, staircase, third-party login and the feature bubble. */
@RunWith(RobolectricTestRunner.class)
public class DetailTableStepJobsTest {
    /**
     * Runs the local server around each test; the detail URL check shows the app's host pointing
     * at it.
     */
    @Rule
    public ServerRule serverRule = new ServerRule();

    private Activity host;
    private TargetBean target;

    @Before
    public void setUp() {
        // Leftover habit rows from other tests would add columns and change the step data.
        AppDB.get().getHabitDao().deleteAll();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // the target is on its 4th day (index 3)
        target = new TargetBean();
        target.id = 7;
        target.title = "Early riser";
        // Starting three days before today's midnight makes today index 3; the end is TOTAL_DAYS
        // days after the start.
        target.startTime = HabitRecordBean.getTodayZeroPointTimestamps() - 3 * HabitRecordBean.ONE_DAY;
        target.endTime = target.startTime + HabitRecordBean.TOTAL_DAYS * HabitRecordBean.ONE_DAY;
    }

    @Test
    public void habitDetailShowsPageAndChecksThroughServer() throws Exception {
        HabitRecordBean h = storedHabit(1011, target, "Get up at 7", 1, -1, 1, -1);
        // start only records an Intent on the host; the activity is then built from that Intent.
        HabitDetailActivity.start(host, target, new HabitDetailBean("", h.id), h, 3, 2);
        HabitDetailActivity a = Robolectric.buildActivity(HabitDetailActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals("Get up at 7", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        // The page URL is built from the server's port and the habit id.
        String url = shadowOf((WebView) a.findViewById(R.id.main_web)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:" + serverRule.server.getPort() + "/gtd/habit/1011", url);
        // Fetching the page shows the server serves this habit; the \A delimiter reads the whole
        // stream as one token.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Get up at 7"));
        }
        TextView check = a.findViewById(R.id.check);
        assertEquals(a.getString(R.string.check_tv), check.getText().toString());
        assertFalse(check.isActivated());

        // Checking goes through the server; once it answers, day 3 becomes 1 and days 0 to 2 keep
        // their stored 1, -1, 1.
        check.performClick();
        waitFor(() -> storedRecords(7, 1011)[3] == 1, 5000);
        assertArrayEquals(new int[]{1, -1, 1, 1}, Arrays.copyOf(storedRecords(7, 1011), 4));
        assertEquals(a.getString(R.string.table_hint3), check.getText().toString());
        assertTrue(check.isActivated());

        // un-checking is local: it works with the server gone
        serverRule.server.stop();
        // With the server stopped, un-checking must still set day 3 back to -1 without any toast.
        check.performClick();
        waitFor(() -> storedRecords(7, 1011)[3] == -1, 3000);
        assertEquals(-1, storedRecords(7, 1011)[3]);
        assertEquals(a.getString(R.string.check_tv), check.getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
        // a check the server does not answer is not stored
        check.performClick();
        // The unanswered check ends in the network-failure toast and leaves day 3 at -1 and the
        // button inactive.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals(a.getString(R.string.toast_net_fial), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, storedRecords(7, 1011)[3]);
        assertFalse(check.isActivated());
    }

    @Test
    public void tableShowsAColumnPerHabitWithTodayMarked() {
        // Two habits with different day patterns give two columns.
        storedHabit(71, target, "Run", 1, -1, 1, -1);
        storedHabit(72, target, "Read", 1, 1, -1, 1);
        TableActivity.openTableActivity(host, target);
        // as after the process was killed: the target comes back from the Intent
        TableActivity.mTargetBean = null;
        TableActivity a = Robolectric.buildActivity(TableActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        RecyclerView rv = a.findViewById(R.id.habit_rv);
        // The list fills asynchronously, so the test waits for both columns.
        waitFor(() -> rv.getChildCount() == 2, 3000);
        assertEquals(2, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        assertEquals("Early riser", ((TextView) a.findViewById(R.id.tv_target)).getText().toString());
        RecordView record = null;
        for (int i = 0; i < 2; i++) {
            View col = rv.getChildAt(i);
            record = col.findViewById(R.id.record);
            // Each column's RecordView must hold the stored record, and the column's name label
            // must match its title.
            HabitRecordBean shown = record.getHabitRecordBean();
            assertEquals(shown.title, ((TextView) col.findViewById(R.id.tv_name)).getText().toString());
            assertArrayEquals(storedRecords(7, shown.id), shown.records);
        }
        // the days after today (4 to 21) are drawn as outlines
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888));
        record.draw(canvas);
        // ShadowLegacyCanvas keeps each drawn rect with its paint, so counting stroked paints
        // counts the days drawn as outlines.
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        int outlines = 0;
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
            outlines += drawn.getDrawnRect(i).paint.getStyle() == Paint.Style.STROKE ? 1 : 0;
        }
        // TOTAL_DAYS minus the four days up to and including today.
        assertEquals(HabitRecordBean.TOTAL_DAYS - 4, outlines);
        // a column with no record yet draws its outlines only
        new RecordView(a, null).draw(canvas);
        // the legend: three swatches
        for (int id : new int[]{R.id.tv1, R.id.tv2, R.id.tv3}) {
            Drawable swatch = ((TextView) a.findViewById(id)).getCompoundDrawables()[0];
            assertEquals(200, swatch.getIntrinsicWidth());
        }
        // the "today" marker sits at the top of today's row, left of the records
        TextView today = a.findViewById(R.id.tv_today);
        // Rows stack up from the bottom of the RecordView, so index 3's row top is four row
        // heights above its bottom.
        int rowTop = record.getHeight() - record.getItemH() * 4;
        // The marker's top sits half the CubeUtil offset above that row top, measured from the
        // list's top.
        assertEquals(rowTop - CubeUtil.getOffset() / 2, today.getTop() - rv.getTop());
        int[] loc = new int[2];
        rv.getChildAt(0).findViewById(R.id.record).getLocationInWindow(loc);
        // The marker's right edge meets the first record view's left edge in window coordinates.
        assertEquals(loc[0], today.getRight());
    }

    @Test
    public void stepGroupMakesUpAMissedStep() {
        storedHabit(71, target, "Run", 1, -1, 1, -1);
        storedHabit(72, target, "Read", 1, 1, -1, 1);
        StepGroup steps = new StepGroup(host);
        host.setContentView(steps);
        // With a condition that is always false, waitFor just drains the looper for the given
        // time.
        waitFor(() -> false, 200);
        RecyclerView rv = steps.findViewById(R.id.rv);
        // a placeholder step, before the target is set, opens nothing
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        // A step clicked before updateStepUI opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        steps.updateStepUI(target);
        waitFor(() -> false, 200);
        // One step for each day.
        assertEquals(HabitRecordBean.TOTAL_DAYS, rv.getAdapter().getItemCount());
        // Position 1 shows the unchecked image and position 4, still to come, shows the empty one.
        assertEquals(R.drawable.step_uncheck, stepImage(rv, 1));
        assertEquals(R.drawable.step_null, stepImage(rv, 4));
        assertEquals(host.getString(R.string.step_hoid0n, "4", "0"),
                ((TextView) steps.findViewById(R.id.tv_holdOn)).getText().toString());
        // a full step (0), today (3) and a day to come (4) cannot be made up
        for (int i : new int[]{0, 3, 4}) {
            rv.findViewHolderForAdapterPosition(i).itemView.performClick();
            assertNull(ShadowDialog.getLatestDialog());
        }
        // At position 1, Run has -1 and Read has 1, so the make-up dialog lists Run alone.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        StepSupplementDialog dlg = (StepSupplementDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> ((RecyclerView) dlg.findViewById(R.id.habit_list_rv)).getChildCount() == 1, 3000);
        // The title begins with step_supplement_title formatted with "2" for position 1.
        assertTrue(((TextView) dlg.findViewById(R.id.title)).getText().toString()
                .startsWith(host.getString(R.string.step_supplement_title, "2")));
        // The check indicator stays visible while the dialog is open and is gone after it is
        // dismissed.
        assertEquals(View.VISIBLE, steps.findViewById(R.id.iv_check_indicator).getVisibility());
        View item = ((RecyclerView) dlg.findViewById(R.id.habit_list_rv)).getChildAt(0);
        assertEquals("Run", ((TextView) item.findViewById(R.id.tv_name)).getText().toString());
        // Tapping the icon stores Run's day 1 as 1 and shows its check mark.
        item.findViewById(R.id.icon).performClick();
        waitFor(() -> storedRecords(7, 71)[1] == 1, 3000);
        assertEquals(1, storedRecords(7, 71)[1]);
        assertEquals(View.VISIBLE, item.findViewById(R.id.icon_check).getVisibility());
        // Progress is cached as JSON under "step_info" plus the target id. After the make-up, days
        // 0 and 1 are full (1), days 2 and 3 are half (one habit of two), and day 4 is -1.
        TargetStepInfo info = new Gson().fromJson(SPUtils.getInstance().getString("step_info7"), TargetStepInfo.class);
        assertEquals(Arrays.asList(1f, 1f, .5f, .5f, -1f), info.stepProgressData.subList(0, 5));
        dlg.dismiss();
        // A zero wait still drains the looper once, which lets the dismiss handling run.
        waitFor(() -> false, 0);
        assertEquals(View.GONE, steps.findViewById(R.id.iv_check_indicator).getVisibility());
    }

    @Test
    public void thirdPartyLoginGrantsNoAccountAndClosesOnClose() {
        LoginThirdDlg dlg = LoginThirdDlg.creat(host);
        dlg.show();
        // Each third-party button shows the app_not_found toast and leaves the dialog open.
        for (int id : new int[]{R.id.tv_qq, R.id.tv_wx}) {
            ShadowToast.reset();
            dlg.findViewById(id).performClick();
            assertEquals(host.getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast());
            assertTrue(dlg.isShowing());
        }
        // Back does not close the dialog and nothing is saved as third-party info; only iv_close
        // closes it.
        dlg.onBackPressed();
        assertTrue(dlg.isShowing());
        assertEquals("", SPUtils.getInstance().getString("third_party_info"));
        dlg.findViewById(R.id.iv_close).performClick();
        assertFalse(dlg.isShowing());
    }

    @Test
    public void featureBubbleShowsBesideTheViewAndReportsOk() {
        FrameLayout root = new FrameLayout(host);
        TextView anchor = new TextView(host);
        anchor.setText("record");
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(120, 60);
        lp.leftMargin = 100;
        // high enough that the bubble below it needs no clamping to the screen (Robolectric
        // gives a window placed at y the height y + its own)
        lp.topMargin = 60;
        root.addView(anchor, lp);
        host.setContentView(root);
        waitFor(() -> false, 100);
        FeatureRecordDialog dlg = new FeatureRecordDialog(host);
        // A one-element array lets the lambda hold on to the reported button text.
        String[] reported = {null};
        dlg.setClickListener(btn -> reported[0] = btn);
        // The bubble is placed relative to this anchor when it is shown.
        dlg.setClickedView(anchor);
        dlg.show();
        waitFor(() -> false, 200);
        assertSame(dlg, ShadowDialog.getLatestDialog());
        TextView title = dlg.findViewById(R.id.dialog_title);
        assertEquals(host.getString(R.string.growth_record), title.getText().toString());
        WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        // The window is as wide as the title, its top sits at the anchor's bottom, and it is
        // centred on the anchor: half of the anchor's 120 width is 60, so x is the anchor's x + 60
        // minus half the window width.
        assertEquals(title.getWidth(), params.width);
        assertEquals(loc[1] + anchor.getHeight(), params.y);
        assertEquals(loc[0] + 60 - params.width / 2, params.x);
        TextView ok = dlg.findViewById(R.id.dialog_ok);
        ok.performClick();
        assertEquals(host.getString(R.string.supplement_feature_btn), reported[0]);
    }

    private static int stepImage(RecyclerView rv, int pos) {
        // Reads the resource id that the step image's drawable was created from.
        ImageView step = rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.iv);
        return shadowOf(step.getDrawable()).getCreatedFromResId();
    }

    static void waitFor(BooleanSupplier cond, long ms) {
        // Polls every 20 ms, idling the main looper on each round, and returns on timeout without
        // failing, so callers make their own assertions afterwards.
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final idle runs anything the last round posted, even when the condition held at once.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
