/*
 * Tests HttpService end to end against an HTTP server that ServerRule runs on 127.0.0.1. It covers
 * habit search, check-ins and the server clock, report percentages, feedback with its reply, and
 * paged records with delete. Other users' data is seeded with raw HttpURLConnection posts, while
 * the app's own calls go through RequestUtil maps and HttpService with a Capture callback.
 * Capture.await runs the Robolectric main looper until a callback fires, so each result is read in
 * order within the test. JUnit makes a fresh test instance, and so a new ServerRule, for each test
 * method.
 */
package com.melsavio.grow.util;

import android.os.Looper;
import android.os.Parcel;

import com.google.gson.reflect.TypeToken;
import com.melsavio.grow.data.bean.CheckResultBean;
import com.melsavio.grow.data.bean.CommonBean;
import com.melsavio.grow.data.bean.CommonResponse;
import com.melsavio.grow.data.bean.FriendCircleBean;
import com.melsavio.grow.data.bean.ReportHttpBean;
import com.melsavio.grow.data.bean.SearchHabitBean;
import com.melsavio.grow.data.bean.TargetNavBean;
import com.melsavio.grow.data.bean.TimeBean;
import com.melsavio.grow.fragment.FeedbackFragment;
import com.melsavio.grow.ServerRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HttpService against the stand-in server on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {

    /**
     * The server port from this rule builds the URLs for the seeding posts and the expected icon
     * prefix.
     */
    @Rule
    public ServerRule serverRule = new ServerRule();

    @Test
    public void searchFindsThePresetHabitsWhoseTitleHasTheKeyword() {
        // The anonymous Capture subclass fixes List<SearchHabitBean> as the type the response is
        // parsed into.
        List<SearchHabitBean> found = run(RequestUtil.searchHabits("read"), new Capture<List<SearchHabitBean>>() {}).value;
        assertEquals(2, found.size());
        for (SearchHabitBean bean : found) {
            // Matching is expected to ignore case, and each icon is expected to be served from
            // this server's /img/ path.
            assertTrue(bean.title.toLowerCase().contains("read"));
            assertTrue(bean.icon.startsWith("http://127.0.0.1:" + serverRule.server.getPort() + "/img/"));
        }
    }

    @Test
    public void checkCountsTheOtherUsersItSurpassesAndAnswersTheServerClock() throws Exception {
        // Two other users on target 101: a with 1, 1 and 1, and b with 5, 5 and 9. User c is on
        // target 102, so it is outside the comparison.
        post("/v1/gtd/check", "{install_id:'a',target_id:101,habit_id:1011,target_check_days:1,habit_check_days:1,habit_times:1}");
        post("/v1/gtd/check", "{install_id:'b',target_id:101,habit_id:1011,target_check_days:5,habit_check_days:5,habit_times:9}");
        post("/v1/gtd/check", "{install_id:'c',target_id:102,habit_id:1021,target_check_days:0,habit_check_days:0,habit_times:0}");

        // Checking with 3, 3 and 6 beats a's 1, 1 and 1 but not b's 5, 5 and 9, so exceed is
        // expected to be 1.
        CheckResultBean result = run(RequestUtil.doCheck(101, 1011, 3, 3, 6), new Capture<CheckResultBean>() {}).value;
        assertEquals(1, result.exceed);
        assertTrue(TimeUtil.isTimeOk(result.timestamp));

        Capture<TimeBean> time = new Capture<TimeBean>() {};
        // GET_TIME goes to startOkHttp as a path. The server's time string, parsed by
        // strToDateLong, must be within 5 seconds of the local clock.
        HttpService.getInstance().startOkHttp(RequestUtil.GET_TIME, time);
        assertTrue(Math.abs(TimeUtil.strToDateLong(time.await().value.time) - System.currentTimeMillis()) < 5000);
        // an error status fails, though its body is JSON
        Capture<TimeBean> missing = new Capture<TimeBean>() {};
        HttpService.getInstance().startOkHttp("/v1/no-such-path", missing);
        // value stays null because only onSuccess sets it.
        assertNull(missing.await().value);
    }

    @Test
    public void reportGivesTheShareOfOtherUsersSurpassedPerFigure() throws Exception {
        // Two others on target 101: a with 10 check days, 2 in a row, 40 times and habit 1011 at 4
        // days; b with 20, 9, 50 and 8.
        post("/v1/gtd/report", "{install_id:'a',target_id:101,check_days:10,continuous_days:2,habit_times:40,habits:[{id:1011,check_days:4}]}");
        post("/v1/gtd/report", "{install_id:'b',target_id:101,check_days:20,continuous_days:9,habit_times:50,habits:[{id:1011,check_days:8}]}");
        JSONArray habits = new JSONArray().put(new JSONObject().put("id", 1011).put("check_days", 9));

        // Asking with 15, 1 and 60, and habit 1011 at 9 days: 15 beats only a (50 percent), 1
        // beats neither (0), and 60 and 9 beat both (100).
        ReportHttpBean report = run(RequestUtil.getReportPecent(101, 15, 1, 60, habits), new Capture<ReportHttpBean>() {}).value;
        assertEquals(50, report.check_percent);
        assertEquals(0, report.continuous_percent);
        assertEquals(100, report.habit_times_percent);
        assertEquals(1, report.habits_beyond.size());
        assertEquals(1011, report.habits_beyond.get(0).id);
        assertEquals(100, report.habits_beyond.get(0).check_percent);
        // the habits also go through a parcel
        Parcel parcel = Parcel.obtain();
        report.writeToParcel(parcel, 0);
        // Rewinding to position 0 lets CREATOR read from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        assertEquals(1011, ReportHttpBean.CREATOR.createFromParcel(parcel).habits_beyond.get(0).id);
    }

    @Test
    public void feedbackIsListedAndItsReplyAnnouncedOnce() throws Exception {
        // The built request map is checked for the contact under "contact" before it is sent.
        assertEquals("me", RequestUtil.feedback("More colours please", "me").get("contact"));
        CommonResponse sent = run(RequestUtil.feedback("More colours please", "me"), new Capture<CommonResponse>() {}).value;
        assertTrue(sent.success);
        // Before any reply exists, the reply request is expected to come back without content.
        assertNull(reply().content);

        // The admin path sets a reply for the id the send returned.
        post("/admin/reply", "{id:" + sent.id + ",reply:'Coming soon'}");
        FeedbackFragment.FeedBackInfo reply = reply();
        assertEquals("More colours please", reply.content);
        assertEquals("Coming soon", reply.reply);
        // Asking again gives no content, so the same reply is announced only once.
        assertNull(reply().content);

        List<FeedbackFragment.FeedBackInfo> list = run(RequestUtil.feedbackList(),
                new Capture<List<FeedbackFragment.FeedBackInfo>>() {}).value;
        assertEquals(1, list.size());
        // The listed feedback carries the reply even after it has been announced.
        assertEquals("Coming soon", list.get(0).reply);
    }

    @Test
    public void recordsArePagedNewestFirstAndADeletedOneFailsWithTheServersCode() {
        // 21 records for target 101, days 1 to 21; only the last carries an image, three bytes
        // long.
        for (int i = 1; i <= 21; i++) {
            run(RequestUtil.addRecord(101, "Early riser", i, "day " + i,
                    i == 21 ? Arrays.asList(new byte[]{1, 2, 3}) : Collections.<byte[]>emptyList()),
                    new Capture<CommonBean>() {});
        }
        List<TargetNavBean> targets = run(RequestUtil.getRecordTargets(), new Capture<List<TargetNavBean>>() {}).value;
        assertEquals(1, targets.size());
        assertEquals("Early riser", targets.get(0).target_title);

        List<FriendCircleBean> page1 = run(RequestUtil.getRecordList(101, 1), new Capture<List<FriendCircleBean>>() {}).value;
        // Pages hold 20, newest first, so page 1 opens with day 21 and page 2 holds the one left.
        assertEquals(20, page1.size());
        FriendCircleBean newest = page1.get(0);
        assertEquals(21, newest.getDay());
        assertEquals(FriendCircleBean.TYPE_FRIEND, newest.getItemType());
        assertEquals(1, run(RequestUtil.getRecordList(101, 2), new Capture<List<FriendCircleBean>>() {}).value.size());

        // The first delete succeeds. Deleting the same id again is expected to reach onFail with
        // the server's code record_not_found.
        assertTrue(run(RequestUtil.delRecortItem(newest.getId()), new Capture<CommonBean>() {}).value.success);
        assertEquals("record_not_found", run(RequestUtil.delRecortItem(newest.getId()), new Capture<CommonBean>() {}).error);
    }

    /**
     * HttpService.request takes an explicit TypeToken type and returns the parsed reply instead of
     * calling back.
     */
    private FeedbackFragment.FeedBackInfo reply() {
        return HttpService.getInstance().request(RequestUtil.feedbackReply(),
                new TypeToken<FeedbackFragment.FeedBackInfo>() {}.getType());
    }

    /**
     * Starts the request and waits in await until a callback has run; the returned Capture holds
     * either value or error.
     */
    private static <T> Capture<T> run(android.util.ArrayMap<String, Object> request, Capture<T> capture) {
        HttpService.getInstance().startRequest(request, capture);
        return capture.await();
    }

    /** Another user, as a plain JSON post. */
    private void post(String path, String json) throws Exception {
        // Bypasses HttpService and posts straight to the server; any status other than 200 fails
        // the test.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + serverRule.server.getPort() + path).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            // Parsing with JSONObject first turns the loose notation the tests use, bare keys and
            // single quotes, into strict JSON text.
            out.write(new JSONObject(json).toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
    }

    /** Subclassed anonymously, so HttpService reads T off the direct superclass. */
    abstract static class Capture<T> extends HttpService.CZCallBack<T> {
        /**
         * Set by the callback methods; done marks that either one has run.
         */
        T value;
        String error;
        boolean done;

        @Override
        public void onSuccess(T t) {
            value = t;
            done = true;
        }

        @Override
        public void onFail(String errorCode) {
            error = errorCode;
            done = true;
        }

        /**
         * Up to 1000 rounds of running the main looper's queued work and sleeping 10 ms, about 10
         * seconds. If no callback has run by then, the test fails.
         */
        Capture<T> await() {
            for (int i = 0; i < 1000 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            assertTrue(done);
            return this;
        }
    }
}
