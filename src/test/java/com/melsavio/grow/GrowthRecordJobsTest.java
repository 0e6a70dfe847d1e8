/*
 * Drives the growth-record screens under Robolectric against the server held by ServerRule. Each
 * test seeds records over HTTP with post, opens FriendCircleActivity, RecordActivity or
 * GrowthRecordFragment, and reads the pager, its current page's RecyclerView and the dialogs back
 * to check them. Data is reached two ways, through the screens and directly through HttpService
 * with post and list, so what the UI shows can be compared with what the server holds.
 * Asynchronous work is awaited with waitFor, which polls a condition while running the main
 * looper. The row and text helpers scroll a position into view and idle the looper before reading
 * its view holder.
 */
package com.melsavio.grow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.github.ielse.imagewatcher.ImageWatcher;
import com.google.gson.reflect.TypeToken;
import com.melsavio.grow.data.bean.FriendCircleBean;
import com.melsavio.grow.fragment.FriendTabFragment;
import com.melsavio.grow.fragment.GrowthRecordFragment;
import com.melsavio.grow.util.HttpService;
import com.melsavio.grow.util.RequestUtil;
import com.melsavio.grow.util.UIUtil;
import com.melsavio.grow.widget.ClipPagerTitleView;
import com.melsavio.grow.widget.NineGridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okio.Okio;

import static com.melsavio.grow.ServerRule.storedTarget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GrowthRecordJobsTest {
    /**
     * post, list and picture in every test talk to this rule's server, so it must be up before
     * each test body runs.
     */
    @Rule
    public ServerRule serverRule = new ServerRule();

    /** Job 1: tabs per target, opening on the given one; expand, picture viewer, delete. */
    @Test
    public void circleShowsRecordsOfTheGivenTarget() throws Exception {
        // Target 5 gets two records: a six-line one with a picture on day 1 and a short one on day
        // 2. Target 6 gets one record, so the pager needs two tabs.
        post(5, "Run", 1, "one\ntwo\nthree\nfour\nfive\nsix", picture());
        post(5, "Run", 2, "short", null);
        post(6, "Read", 1, "read", null);
        // start is called on a plain host so the intent it builds, with its target extra, can be
        // taken from the shadow and replayed into a real FriendCircleActivity.
        Activity host = Robolectric.setupActivity(Activity.class);
        FriendCircleActivity.start(host, 5);
        FriendCircleActivity a = Robolectric.buildActivity(FriendCircleActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ViewPager vp = a.findViewById(R.id.vp);
        // Pages load asynchronously; two rows on the current page shows the pager opened on target
        // 5 rather than target 6, which has one row.
        waitFor(() -> vp.getAdapter() != null && rows(vp) == 2);
        assertEquals(2, titles(a.findViewById(R.id.magic_indicator)));
        assertEquals("Growth records", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Run", vp.getAdapter().getPageTitle(vp.getCurrentItem()));
        RecyclerView rv = page(vp).findViewById(R.id.rv);
        // Newer records come first, so "short", posted on day 2, is row 0 and the long day-1
        // record is row 1.
        assertEquals("short", text(rv, 0, R.id.tv_content));

        View longRow = row(rv, 1);
        TextView content = longRow.findViewById(R.id.tv_content);
        TextView state = longRow.findViewById(R.id.tv_state);
        // Only the long text gets the fold toggle, and it starts folded to UIUtil.MAX_LINE lines.
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(UIUtil.MAX_LINE, content.getMaxLines());
        state.performClick();
        // Expanding lifts the limit to Integer.MAX_VALUE and relabels the toggle with txt_fold.
        assertEquals(Integer.MAX_VALUE, content.getMaxLines());
        assertEquals(a.getString(R.string.txt_fold), state.getText().toString());
        // bound again, as after scrolling away and back, it stays expanded
        rv.getAdapter().notifyItemChanged(1);
        // A holder rebound for position 1 must reproduce the expanded state, which rules out
        // keeping that state only on the old views.
        View rebound = row(rv, 1);
        assertEquals(Integer.MAX_VALUE, ((TextView) rebound.findViewById(R.id.tv_content)).getMaxLines());
        assertEquals(a.getString(R.string.txt_fold), ((TextView) rebound.findViewById(R.id.tv_state)).getText().toString());
        // A second click on the original toggle folds the text back to MAX_LINE.
        state.performClick();
        assertEquals(UIUtil.MAX_LINE, content.getMaxLines());
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.tv_state).getVisibility());

        NineGridView grid = longRow.findViewById(R.id.iv_grid);
        // Tapping the first grid picture opens the viewer as a dialog; the first child of its
        // content view is the pager of ImageWatcher pages.
        grid.getChildAt(0).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        ViewGroup pager = (ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        // The single page exists before its picture has loaded, so the wait also requires a
        // drawable.
        waitFor(() -> pager.getChildCount() == 1 && ((ImageWatcher) pager.getChildAt(0)).getDrawable() != null);
        assertTrue(((ImageWatcher) pager.getChildAt(0)).getDrawable() != null);
        pager.getChildAt(0).performClick();
        assertTrue(!viewer.isShowing());

        // Row 0 is "short"; tv_right is the confirming button of the dialog the delete button
        // opens.
        row(rv, 0).findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
        // The deletion goes to the server first, so the list shrinks asynchronously. The server's
        // own page 1 for target 5 must also hold one record.
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("one\ntwo\nthree\nfour\nfive\nsix", text(rv, 0, R.id.tv_content));
        assertEquals(1, list(5, 1).size());
    }

    /** Job 2: empty view, then a record written in RecordActivity shows back on the circle. */
    @Test
    public void postedRecordShowsOnTheCircle() throws Exception {
        // Target 9 has no records, so the circle shows its empty view. The record posted later is
        // expected as day 3 at 140 and 143.
        storedTarget(9, "Swim", 2);
        // Built with no target extra; the Swim tab is still expected at 137, from the stored
        // target.
        FriendCircleActivity a = Robolectric.buildActivity(FriendCircleActivity.class).setup().get();
        waitFor(() -> a.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());

        a.findViewById(R.id.tv_record).performClick();
        // The intent is kept so the result can be delivered back to the circle at 133.
        ShadowActivity.IntentForResult toRecord = shadowOf(a).getNextStartedActivityForResult();
        RecordActivity r = Robolectric.buildActivity(RecordActivity.class, toRecord.intent).setup().get();
        ((EditText) r.findViewById(R.id.et_record)).setText("first lap");
        // Adding a picture starts a picker for result; its reply is simulated with a file Uri on a
        // PNG fetched from the server.
        r.findViewById(R.id.tv_add_picture).performClick();
        File pic = new File(r.getCacheDir(), "pic.png");
        Files.write(pic.toPath(), picture());
        shadowOf(r).receiveResult(shadowOf(r).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(pic)));
        NineGridView picked = r.findViewById(R.id.iv_grid);
        // The picked picture loads asynchronously and shows as one grid child before publishing.
        waitFor(() -> picked.getChildCount() == 1);
        r.findViewById(R.id.tv_publish).performClick();
        // Publishing finishes RecordActivity with RESULT_OK once the server has answered.
        waitFor(r::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());

        // The RESULT_OK delivered here is expected to make the circle reload, hide the empty view
        // and show the new record.
        shadowOf(a).receiveResult(toRecord.intent, Activity.RESULT_OK, null);
        ViewPager vp = a.findViewById(R.id.vp);
        waitFor(() -> vp.getAdapter() != null && rows(vp) == 1);
        assertEquals(View.GONE, a.findViewById(R.id.empty).getVisibility());
        assertEquals("Swim", vp.getAdapter().getPageTitle(0));
        RecyclerView rv = page(vp).findViewById(R.id.rv);
        assertEquals("first lap", text(rv, 0, R.id.tv_content));
        assertEquals(a.getString(R.string.record_index, 3), text(rv, 0, R.id.tv_time_index));
        assertEquals(1, ((NineGridView) row(rv, 0).findViewById(R.id.iv_grid)).getChildCount());
        FriendCircleBean stored = list(9, 1).get(0);
        assertEquals(3, stored.getDay());
        assertEquals(1, stored.getImageUrls().size());
    }

    /** Job 3: GrowthRecordFragment takes its tabs from the server's record targets. */
    @Test
    public void growthRecordFragmentHostsTheRecordPages() {
        // With no target given, the first tab is expected to be target 6, "Read", here as in the
        // paging test.
        post(5, "Run", 1, "ran", null);
        post(6, "Read", 1, "read", null);
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, GrowthRecordFragment.newInstance()).commitNow();
        ViewPager vp = host.findViewById(R.id.vp);
        waitFor(() -> vp.getAdapter().getCount() == 2 && rows(vp) == 1);
        assertEquals(2, titles(host.findViewById(R.id.magic_indicator)));
        assertEquals("Read", vp.getAdapter().getPageTitle(0));
        assertEquals("read", text(vp.findViewById(R.id.rv), 0, R.id.tv_content));
    }

    /** A full page of 20 leaves load-more on and the next is asked for on scroll; a short page ends. */
    @Test
    public void pagingAsksForMoreUntilAShortPage() {
        // Twenty-five records on target 5 are more than one page of 20.
        for (int i = 0; i < 25; i++) {
            post(5, "Run", 1, "r" + i, null);
        }
        post(6, "Read", 1, "only", null);
        FriendCircleActivity a = Robolectric.buildActivity(FriendCircleActivity.class).setup().get();
        ViewPager vp = a.findViewById(R.id.vp);
        waitFor(() -> vp.getAdapter() != null && rows(vp) == 1);
        // The item count equals the row count, so a first page shorter than 20 gets no footer.
        assertEquals(1, page(vp).<RecyclerView>findViewById(R.id.rv).getAdapter().getItemCount());

        vp.setCurrentItem(1);
        // Page 1 of target 5 is full at 20 rows, so 177 counts 21 items, the extra one being the
        // load-more footer.
        waitFor(() -> rows(vp) == 20);
        RecyclerView rv = page(vp).findViewById(R.id.rv);
        assertEquals(21, rv.getAdapter().getItemCount());
        // Scrolling to the footer at position 20 asks for page 2, which holds the remaining 5
        // records, for 25 rows in all.
        rv.scrollToPosition(20);
        waitFor(() -> rows(vp) == 25);
        // Newest first, so the first record posted, "r0", is last at position 24.
        assertEquals("r0", text(rv, 24, R.id.tv_content));
        // Page 2 holds only 5 records, so the footer at position 25 turns to "No more". The id -1
        // reads the footer view itself as the TextView.
        waitFor(() -> "No more".equals(text(rv, 25, -1)));
        assertEquals("No more", text(rv, 25, -1));
        assertEquals(26, rv.getAdapter().getItemCount());
    }

    /** The day and date show on the first record of each day only. */
    @Test
    public void dayHeaderOnFirstRecordOfEachDay() {
        // Day 1 gets "a"; day 2 gets "b" and "c", giving rows in the order day 2, day 2, day 1.
        post(5, "Run", 1, "a", null);
        post(5, "Run", 2, "b", null);
        post(5, "Run", 2, "c", null);
        FriendCircleActivity a = Robolectric.buildActivity(FriendCircleActivity.class).setup().get();
        ViewPager vp = a.findViewById(R.id.vp);
        waitFor(() -> vp.getAdapter() != null && rows(vp) == 3);
        RecyclerView rv = page(vp).findViewById(R.id.rv);
        // Row 0 opens day 2 and shows its header. Row 1 is the same day and hides both header
        // views as INVISIBLE rather than GONE, while row 2 opens day 1 and shows them again.
        assertEquals(a.getString(R.string.record_index, 2), text(rv, 0, R.id.tv_time_index));
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.tv_time_date).getVisibility());
        assertEquals(View.INVISIBLE, row(rv, 1).findViewById(R.id.tv_time_index).getVisibility());
        assertEquals(View.INVISIBLE, row(rv, 1).findViewById(R.id.tv_time_date).getVisibility());
        assertEquals(a.getString(R.string.record_index, 1), text(rv, 2, R.id.tv_time_index));
        assertEquals(View.VISIBLE, row(rv, 2).findViewById(R.id.tv_time_date).getVisibility());
    }

    private static byte[] picture() throws Exception {
        // Reads the PNG bytes served at /img/pic.png on the host named by the grow.host system
        // property.
        return Okio.buffer(Okio.source(new URL(System.getProperty("grow.host") + "/img/pic.png").openStream()))
                .readByteArray();
    }

    private static void post(int target, String title, int day, String text, byte[] image) {
        // A null image becomes an empty list, so addRecord always gets a list of zero or one
        // picture.
        List<byte[]> images = image == null ? Collections.emptyList() : Collections.singletonList(image);
        // A null response from the server fails the test at the point of seeding.
        assertTrue(HttpService.getInstance().request(RequestUtil.addRecord(target, title, day, text, images),
                FriendCircleBean.class) != null);
    }

    private static List<FriendCircleBean> list(int target, int page) {
        // The anonymous TypeToken subclass keeps the generic List<FriendCircleBean> type for Gson.
        return HttpService.getInstance().request(RequestUtil.getRecordList(target, page),
                new TypeToken<List<FriendCircleBean>>() {}.getType());
    }

    /** The current page of the circle's pager. */
    private static View page(ViewPager vp) {
        // Reaches the fragment at the current position through instantiateItem; its view is null
        // until the fragment is created, a case rows handles.
        return ((Fragment) vp.getAdapter().instantiateItem(vp, vp.getCurrentItem())).getView();
    }

    /** Records (not the load-more footer) on the current page. */
    private static int rows(ViewPager vp) {
        View page = page(vp);
        RecyclerView rv = page == null ? null : page.findViewById(R.id.rv);
        // Returns -1 while the page or its list is not built yet, so waits keep polling. It counts
        // adapter data, so the footer is excluded.
        return rv == null ? -1 : ((FriendTabFragment.QuickAdapter) rv.getAdapter()).getData().size();
    }

    private static View row(RecyclerView rv, int pos) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the row is scrolled into view and the looper idled first.
        rv.scrollToPosition(pos);
        ShadowLooper.idleMainLooper();
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(RecyclerView rv, int pos, int id) {
        View v = row(rv, pos);
        // An id of -1 reads the row view itself; the load-more footer is a bare TextView.
        return ((TextView) (id == -1 ? v : v.findViewById(id))).getText().toString();
    }

    private static int titles(View v) {
        // Each tab title is one ClipPagerTitleView, so the recursive count gives the number of
        // tabs.
        if (v instanceof ClipPagerTitleView) {
            return 1;
        }
        int n = 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            n += titles(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }

    private static void waitFor(BooleanSupplier done) {
        // Up to 60 rounds, each advancing the main looper by 50 ms and sleeping 50 ms of real time
        // so network threads can answer, about 3 s in all. A timeout does not fail here; the
        // assertion that follows does.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs anything the last background callback posted after the condition turned true.
        ShadowLooper.idleMainLooper();
    }
}
