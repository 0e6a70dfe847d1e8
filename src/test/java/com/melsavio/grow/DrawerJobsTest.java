/*
 * Drives MainActivity's navigation drawer under Robolectric and checks what each item does. The
 * items covered are feedback sent to and answered by a local server, the update check against
 * version data, the share chooser and its result broadcast, the market link, and the licence and
 * terms pages. Each test builds a main screen, taps a menu item through tap, and inspects the
 * started intent, the latest toast or the dialog shown. ServerRule supplies the default server,
 * and serverWithVersion starts extra servers with altered data and repoints the app at them. The
 * @After method resets Rx hooks, tears down every main screen from startMain and stops the extra
 * servers.
 */
package com.melsavio.grow;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melsavio.grow.data.ShareReceiver;
import com.melsavio.grow.fragment.FeedbackFragment;
import com.melsavio.grow.fragment.LicenseTermsFragment;
import com.melsavio.grow.util.CZSDKConfig;
import com.melsavio.grow.util.PkgUtil;
import com.melsavio.grow.util.SPUtils;
import com.melsavio.grow.widget.FeedbackDialog;
import com.melsavio.grow.widget.NormalDialog;
import com.melsavio.server.StandInServer;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.melsavio.grow.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's feedback, update check, share, market, licence and terms. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {
    /**
     * Default server for each test; the feedback test stops its server field and restarts it with
     * before(), and post() sends to its port.
     */
    @Rule
    public ServerRule serverRule = new ServerRule();
    /**
     * Holds the data files serverWithVersion writes; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Servers started by serverWithVersion, each stopped in stopOwnServers so none keeps serving
     * after its test.
     */
    private final List<StandInServer> ownServers = new ArrayList<>();
    /** Main screens of startMain, closed after each test: their reply checks would reach the next test's server. */
    private static final List<ActivityController<MainActivity>> mains = new ArrayList<>();

    /**
     * Undoes per-test global state in three steps. RxJavaPlugins.reset drops any scheduler
     * handlers a test installed, so later tests get real schedulers again. Each tracked main
     * screen is driven through pause, stop and destroy before the static list is cleared;
     * otherwise the list would keep growing across tests. Finally each extra server is stopped.
     */
    @After
    public void stopOwnServers() {
        RxJavaPlugins.reset();
        for (ActivityController<MainActivity> c : mains) {
            c.pause().stop().destroy();
        }
        mains.clear();
        for (StandInServer s : ownServers) {
            s.stop();
        }
    }

    /**
     * Walks feedback end to end. Short text is refused with a toast, and a send while the server
     * is stopped reports a network failure. A working send lists the item with no reply. After the
     * server records a reply, a new MainActivity start shows it once in a FeedbackDialog.
     */
    @Test
    public void feedbackIsListedSentAndItsReplyShownOnceAtNextStart() throws Exception {
        // MainActivity's reply check waits 2 s on the computation scheduler: the test's clock.
        TestScheduler clock = new TestScheduler();
        // With a TestScheduler as the computation scheduler, delayed work runs only when the test
        // advances clock, so the wait is instant and deterministic.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        // Trampoline runs io work on the calling thread instead of a background pool.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        ManagerInfoActivity info = open(tap(first.get(), R.id.nav_feedback));
        assertTrue(info.getSupportFragmentManager().findFragmentById(R.id.manager_container) instanceof FeedbackFragment);
        EditText text = info.findViewById(R.id.et_feedback);
        text.setText("abcd");
        // The toolbar's right button sends; this text is refused with the feekback_need toast
        // before anything is sent.
        info.getToolbarRight().performClick();
        assertEquals(App.get().getString(R.string.feekback_need), ShadowToast.getTextOfLatestToast());
        // with the server down, sending says it failed
        serverRule.server.stop();
        text.setText("Please add a dark theme");
        info.getToolbarRight().performClick();
        waitFor(() -> App.get().getString(R.string.toast_net_fial).equals(ShadowToast.getTextOfLatestToast()));
        // Brings ServerRule's server back, so the next send reaches it.
        serverRule.before();

        text.setText("Please add a dark theme");
        ((EditText) info.findViewById(R.id.et_contact)).setText("me@mail.example");
        info.getToolbarRight().performClick();
        RecyclerView list = info.findViewById(R.id.rv);
        // Waits for the list to hold the one sent item; a successful send also clears the input
        // field.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("", text.getText().toString());
        // row joins title and content with "|": the title carries the text and contact on two
        // lines, and the content shows that there is no reply yet.
        assertEquals("Please add a dark theme\nme@mail.example|No reply yet", row(list));

        // The user leaves; the operator answers feedback 1 (the server's first) on its admin path.
        first.pause().stop().destroy();
        // post fails the test unless the server answers 200.
        post("/admin/reply", "{\"id\":1,\"reply\":\"Coming soon\"}");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The new main screen schedules the reply check; advancing the test clock by 2 seconds
        // fires it, and idling the main looper lets its result show the dialog.
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FeedbackDialog);
        assertEquals("Please add a dark theme\nme@mail.example", ((TextView) dialog.findViewById(R.id.tv_question)).getText().toString());
        assertEquals("Coming soon", ((TextView) dialog.findViewById(R.id.tv_answer)).getText().toString());
        // The dialog's OK starts ManagerInfoActivity, which lists the same feedback again, now
        // with its reply.
        dialog.findViewById(R.id.tv_ok).performClick();
        ManagerInfoActivity again = open(shadowOf(App.get()).getNextStartedActivity());
        RecyclerView replies = again.findViewById(R.id.rv);
        waitFor(() -> replies.getAdapter().getItemCount() == 1);
        assertEquals("Please add a dark theme\nme@mail.example|Reply: Coming soon", row(replies));

        // Shown once: the next start has nothing to announce.
        Robolectric.buildActivity(MainActivity.class).setup();
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        // No newer dialog was shown, so the latest is still the one from the second start.
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
    }

    /**
     * Covers three server states. The default answers that no update exists. A 1.0.3 entry offers
     * a changelog dialog that can be dismissed. A 1.0.4 entry with force_update "1" hides the
     * dismiss button and keeps the dialog open while sending the user to the market.
     */
    @Test
    public void updateCheckShowsChangelogOrNotFound() throws Exception {
        MainActivity main = startMain();
        tap(main, R.id.nav_update);
        waitFor(() -> App.get().getString(R.string.about_update_not_found).equals(ShadowToast.getTextOfLatestToast()));

        // Repoints the app at a new server whose data carries this version object.
        serverWithVersion("{\"version_code\":103,\"version\":\"1.0.3\",\"changelogs\":\"Dark theme\",\"force_update\":\"0\"}");
        tap(main, R.id.nav_update);
        Dialog dialog = awaitDialog(0);
        assertTrue(dialog instanceof NormalDialog);
        assertEquals("New version 1.0.3", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Dark theme", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        // The left button dismisses the dialog and stores the offered version under
        // key_new_version.
        dialog.findViewById(R.id.tv_left).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("1.0.3", SPUtils.getInstance().getString("key_new_version"));
        // The automatic check skips the dismissed version, a manual one still offers it (the
        // requests are answered in order).
        PkgUtil.checkUpdate(main, true);
        tap(main, R.id.nav_update);
        // Waits for a second shown dialog; the size check of 2 then confirms that the automatic
        // call added none before the manual one.
        awaitDialog(1);
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        serverWithVersion("{\"version_code\":104,\"version\":\"1.0.4\",\"changelogs\":\"Fixes\",\"force_update\":\"1\"}");
        tap(main, R.id.nav_update);
        Dialog forced = awaitDialog(2);
        // The forced dialog hides the dismiss button as INVISIBLE, so its space stays in the
        // layout.
        assertEquals(View.INVISIBLE, forced.findViewById(R.id.tv_left).getVisibility());
        // The right button starts the market page, yet the forced dialog stays showing.
        forced.findViewById(R.id.tv_right).performClick();
        assertTrue(forced.isShowing());
        assertEquals(Uri.parse("market://details?id=com.melsavio.grow"), shadowOf(main).getNextStartedActivity().getData());
    }

    /**
     * On the default locale the chooser wraps a send intent aimed at the one registered app,
     * carrying the share_content text. The user's choice comes back as a broadcast to
     * ShareReceiver.
     */
    @Test
    public void shareOpensTheChooserAndTellsShareReceiverTheChoice() throws Exception {
        MainActivity main = startMain();
        // Registers a fake activity that accepts text/plain ACTION_SEND, so the app finds a share
        // target.
        ComponentName mail = shareApp(main, "org.example.mail", "org.example.mail.Compose");
        Intent chooser = tap(main, R.id.nav_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mail, target.getComponent());
        assertEquals(App.get().getString(R.string.share_content), target.getStringExtra(Intent.EXTRA_TEXT));

        // The chooser tells the choice through ShareUtil's pending broadcast (the recorded
        // chooser intent loses its sender when Robolectric parcels it).
        PendingIntent result = PendingIntent.getBroadcast(main, 10, new Intent(main, ShareReceiver.class),
                PendingIntent.FLAG_NO_CREATE);
        // FLAG_NO_CREATE returns the PendingIntent only if the app already created one with
        // request code 10 for ShareReceiver. send then fills in the chosen component as the
        // chooser would.
        result.send(main, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, mail));
        ShadowLooper.idleMainLooper();
        // The broadcast just sent is the first one the application recorded.
        Intent told = shadowOf(App.get()).getBroadcastIntents().get(0);
        assertEquals(mail, told.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT));
        // Robolectric delivers it to the manifest's receiver of the class the intent names.
        assertEquals(ShareReceiver.class.getName(), told.getComponent().getClassName());
        // Besides the manifest delivery, a ShareReceiver instance must also be registered with the
        // application.
        boolean registered = false;
        for (ShadowApplication.Wrapper w : shadowOf(App.get()).getRegisteredReceivers()) {
            registered |= w.getBroadcastReceiver() instanceof ShareReceiver;
        }
        assertTrue(registered);
    }

    /**
     * The zh-rCN qualifier runs the app in a Chinese locale, where sharing is limited to certain
     * packages. With only an unlisted app installed, nothing starts and share_app_empty is
     * toasted. With an accepted package installed, the chooser targets it.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void shareInChinaOffersOnlyWeChatAndQqElseToasts() throws Exception {
        MainActivity main = startMain();
        shareApp(main, "org.example.mail", "org.example.mail.Compose");
        // tap returns null because no activity was started.
        assertNull(tap(main, R.id.nav_share));
        assertEquals(App.get().getString(R.string.share_app_empty), ShadowToast.getTextOfLatestToast());

        ComponentName weChat = shareApp(main, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        Intent chooser = tap(main, R.id.nav_share);
        assertEquals(weChat, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getComponent());
        // The empty EXTRA_INITIAL_INTENTS array means the one accepted app is the chooser's only
        // choice.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    /**
     * The market item starts a VIEW intent for the app's own market page.
     */
    @Test
    public void marketLinkIsStarted() throws Exception {
        Intent market = tap(startMain(), R.id.nav_market);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.melsavio.grow"), market.getData());
    }

    /**
     * Licence and terms are both shown by LicenseTermsFragment inside ManagerInfoActivity. They
     * are reached from two drawer items and from two clickable spans in the main screen's
     * habit_license text.
     */
    @Test
    public void licenceAndTermsOpenFromTheDrawerAndTheGuideLinks() throws Exception {
        MainActivity main = startMain();
        assertEquals(App.get().getString(R.string.license_text), infoText(tap(main, R.id.navi_license)));
        assertEquals(App.get().getString(R.string.terms_text), infoText(tap(main, R.id.nav_terms_conditions)));

        TextView links = main.findViewById(R.id.habit_license);
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        // spans[0] opens the licence and spans[1] the terms; each click starts an activity read
        // back with getNextStartedActivity.
        spans[0].onClick(links);
        assertEquals(App.get().getString(R.string.license_text), infoText(shadowOf(main).getNextStartedActivity()));
        spans[1].onClick(links);
        assertEquals(App.get().getString(R.string.terms_text), infoText(shadowOf(main).getNextStartedActivity()));
    }

    /**
     * Builds and fully sets up a MainActivity, recording its controller in mains so stopOwnServers
     * tears it down after the test.
     */
    private static MainActivity startMain() {
        mains.add(Robolectric.buildActivity(MainActivity.class).setup());
        return mains.get(mains.size() - 1).get();
    }

    /** Taps a drawer item and returns the activity it started, if any. */
    private static Intent tap(MainActivity main, int item) {
        // performIdentifierAction runs the item's selection handler as a real tap would; idling
        // the main looper then runs any posted work before the started activity is read.
        NavigationView nav = main.findViewById(R.id.navigation);
        nav.getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Checks that the intent targets ManagerInfoActivity, then builds and sets up that activity
     * with it so its fragment is in place.
     */
    private static ManagerInfoActivity open(Intent intent) {
        assertEquals(ManagerInfoActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ManagerInfoActivity.class, intent).setup().get();
    }

    /**
     * Opens the info page, checks that it hosts LicenseTermsFragment, and returns the text it
     * displays.
     */
    private static String infoText(Intent intent) {
        ManagerInfoActivity info = open(intent);
        assertTrue(info.getSupportFragmentManager().findFragmentById(R.id.manager_container) instanceof LicenseTermsFragment);
        return ((TextView) info.findViewById(R.id.tv_license_terms)).getText().toString();
    }

    /** The first row of a list as "title|content". */
    private static String row(RecyclerView list) {
        // The RecyclerView creates no child rows until it is measured and laid out; a 1080x1920
        // exact size gives the first row room to be built.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        return ((TextView) row.findViewById(R.id.title)).getText() + "|" + ((TextView) row.findViewById(R.id.content)).getText();
    }

    /**
     * Registers an activity with a DEFAULT-category ACTION_SEND filter for text/plain in
     * Robolectric's package manager, so share queries resolve to it. Returns its component for
     * comparisons.
     */
    private static ComponentName shareApp(MainActivity main, String pkg, String cls) {
        ComponentName app = new ComponentName(pkg, cls);
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        pm.addIntentFilterForActivity(app, filter);
        return app;
    }

    /** Points the app at a server of its own whose data file knows this version. */
    private void serverWithVersion(String version) throws Exception {
        // Reads the base data file, swaps its version entry for the given JSON, and writes the
        // result to a temporary file. That file is served from port 0, and getPort reads back the
        // port actually used. The grow.host property then names that server, and
        // CZSDKConfig.initConfig runs again after the change.
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(
                Paths.get("stubs/com/melsavio/server/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        data.add("version", new JsonParser().parse(version));
        File file = tmp.newFile();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        StandInServer server = new StandInServer(0, file.getPath());
        server.start();
        ownServers.add(server);
        System.setProperty("grow.host", "http://127.0.0.1:" + server.getPort());
        CZSDKConfig.initConfig(App.get());
    }

    private void post(String path, String body) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST. getResponseCode waits for the reply,
        // which must be 200.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + serverRule.server.getPort() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /**
     * Waits until more than shownBefore dialogs have been shown in the test, then returns the
     * newest. Callers pass the count seen so far, for example 1 after the first update dialog.
     */
    private static Dialog awaitDialog(int shownBefore) throws InterruptedException {
        waitFor(() -> ShadowDialog.getShownDialogs().size() > shownBefore);
        return ShadowDialog.getLatestDialog();
    }

}
