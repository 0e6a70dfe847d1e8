/*
 * Drives HabitSelectActivity, HabitManageActivity and MainActivity under Robolectric against
 * ServerRule's loopback server: picking a preset target, loading category lists per user type,
 * replacing a stored target past the maximum, and building a custom target. In the first test,
 * each next screen is built from the Intent the previous screen started, and the new target
 * returns to the running MainActivity through newIntent. Targets are seeded through DataUtil and
 * habits through the Room dao, which setUp empties because the database outlives each test.
 * RecyclerView rows are reached through row(), which measures and lays out the list first, since a
 * test does not run layout passes.
 */
package com.melsavio.grow;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melsavio.grow.data.AppDB;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.fragment.HabitFragment;
import com.melsavio.grow.util.DataUtil;
import com.melsavio.grow.util.LocalData;
import com.melsavio.grow.util.SPUtils;
import com.melsavio.grow.widget.BottomDialog;
import com.melsavio.grow.widget.CustomHabitAddDialog;
import com.melsavio.grow.widget.GiftDialog;
import com.melsavio.grow.widget.HabitEditDialog;
import com.melsavio.grow.widget.RadioGroupDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import static com.melsavio.grow.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing a preset target, replacing one past the maximum, creating a custom one. */
@RunWith(RobolectricTestRunner.class)
public class TargetCreateJobsTest {

    /**
     * The rule is also used partway through a test: server.stop() takes the server away, and
     * before() brings it back.
     */
    @Rule
    public ServerRule serverRule = new ServerRule();

    @Before
    public void setUp() {
        // AppDB is a static singleton that outlives each test's app: start from an empty table
        AppDB.get().getHabitDao().deleteAll();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
    }

    @Test
    public void choosePresetTargetFromGuideAndDrawerStoresItAndMainShowsIt() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // With no target stored, MainActivity shows the fragment tagged habit_guide.
        View guide = main.get().getSupportFragmentManager().findFragmentByTag("habit_guide").getView();
        guide.findViewById(R.id.habit_guide_for_kid).performClick();
        // The kid guide sets app_user to false, just as the adult guide sets it to true.
        assertFalse(SPUtils.getInstance().getBoolean("app_user", true));
        assertEquals(HabitSelectActivity.class.getName(), nextStarted(main.get()).getComponent().getClassName());
        NavigationView nav = main.get().findViewById(R.id.navigation);
        // The drawer's nav_target item also starts HabitSelectActivity, and its Intent is kept to
        // build that screen.
        nav.getMenu().performIdentifierAction(R.id.nav_target, 0);
        Intent select = nextStarted(main.get());

        // no network shows its layout; refresh once it is back loads the kid categories as tabs
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so that it can be restored after the no-network check.
        NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        HabitSelectActivity sel = Robolectric.buildActivity(HabitSelectActivity.class, select).setup().get();
        assertEquals(View.VISIBLE, sel.findViewById(R.id.layout_no_net).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(net);
        sel.findViewById(R.id.net_refresh).performClick();
        // The kid categories come from the server; tab 0's title is Daily life.
        assertEquals("Daily life", waitForTabs(sel, "TYPE_KID").getAdapter().getPageTitle(0));

        // the drop-down switches to adult (remembered); a failed answer shows the empty layout
        serverRule.server.stop();
        pickUser(sel, R.id.add_habit_self);
        assertTrue(SPUtils.getInstance().getBoolean("app_user", false));
        waitFor(() -> sel.findViewById(R.id.layout_data_empty).getVisibility() == View.VISIBLE);
        assertEquals(getString(R.string.habit_guide_for_adult), ((TextView) sel.findViewById(R.id.add_habit_dropdown)).getText());
        // before() starts a new server on a new free port and sets grow.host again, so the refresh
        // reaches it.
        serverRule.before();
        sel.findViewById(R.id.net_refresh).performClick();
        ViewPager tabs = waitForTabs(sel, "TYPE_SELF");
        assertEquals("Health", tabs.getAdapter().getPageTitle(0));
        // Each tab loads its own list when shown: the second tab has one target, the first tab
        // two.
        tabs.setCurrentItem(1);
        waitFor(() -> grid(sel, 1).getAdapter().getItemCount() == 1);
        tabs.setCurrentItem(0);
        RecyclerView grid = grid(sel, 0);
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        // a page whose view the pager destroys and makes again keeps its targets
        Fragment page = sel.getSupportFragmentManager().findFragmentByTag("TYPE_SELF").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp + ":0");
        // Detaching and then attaching the pager's fragment destroys and rebuilds its view, while
        // the fragment keeps its loaded targets.
        page.getFragmentManager().beginTransaction().detach(page).commitNow();
        page.getFragmentManager().beginTransaction().attach(page).commitNow();
        RecyclerView again = grid(sel, 0);
        assertEquals(2, again.getAdapter().getItemCount());
        // a tap between a data change and the next layout opens nothing
        View first = row(again, 0);
        again.getAdapter().notifyDataSetChanged();
        first.performClick();
        assertNull(nextStarted(sel));
        row(again, 0).performClick();

        // the target's preset habits load from the server; creating it stores target and habits
        HabitManageActivity act = open(nextStarted(sel));
        RecyclerView habits = act.findViewById(R.id.habit_manage_habits);
        // Three preset habits arrive from the server; deleting one leaves two to be stored.
        waitFor(() -> habits.getAdapter().getItemCount() == 3);
        row(habits, 2).findViewById(R.id.delete).performClick();
        act.findViewById(R.id.habit_manage_restart).performClick();
        // The target is stored and MainActivity started after the answers arrive, so the test
        // polls for the started Intent.
        Intent back = waitForStarted(act);
        assertEquals(101, DataUtil.getTargetList().get(0).id);
        waitFor(() -> AppDB.get().getHabitDao().getHabits(101).size() == 2);

        // the add reaches the running MainActivity through onNewIntent (singleTask)
        main.newIntent(back);
        assertEquals("Early riser", shownTarget(main.get()));
        // The newly added target is expected to bring up GiftDialog and to be recorded as the gift
        // target, 101.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof GiftDialog);
        assertEquals(101, LocalData.getGiftTarget());
    }

    @Test
    public void typeSwitchedWhileTheFirstListLoadsShowsEachTypesOwnList() {
        List<Runnable> held = new ArrayList<>();
        // Async tasks are collected in held instead of running, so the first list load is still
        // pending when the type is switched to kid.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        HabitSelectActivity sel = Robolectric.buildActivity(HabitSelectActivity.class).setup().get();
        pickUser(sel, R.id.add_habit_kid);
        // Clearing the override lets later tasks run normally; the held ones are then run on a
        // separate thread.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // the adult list answers first, after the switch to kid
        held.forEach(Executors.newSingleThreadExecutor()::execute);
        assertEquals("Daily life", waitForTabs(sel, "TYPE_KID").getAdapter().getPageTitle(0));
        pickUser(sel, R.id.add_habit_self);
        assertEquals("Health", waitForTabs(sel, "TYPE_SELF").getAdapter().getPageTitle(0));
    }

    @Test
    public void pastTheMaximumCreatingReplacesTheTargetPickedInRadioGroupDialog() {
        // With these two targets stored, creating a third is expected to bring up the maximum
        // dialog.
        store(101, "Early riser", 1011);
        store(201, "Reader", 2011);
        // A per-target value for 101, which replacing that target is expected to reset to 0.
        SPUtils.getInstance().put("surpass_man101", 7);
        // MainActivity is built first so that it can receive the result through newIntent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        HabitManageActivity act = open(preset(102, "Keep fit"));
        RecyclerView habits = act.findViewById(R.id.habit_manage_habits);
        waitFor(() -> habits.getAdapter().getItemCount() == 3);

        // Creating is refused with the maximum-title dialog; the replace button is the way
        // forward.
        act.findViewById(R.id.habit_manage_restart).performClick();
        assertEquals(getString(R.string.habit_manage_add_max_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText());
        ShadowDialog.getLatestDialog().dismiss();
        act.findViewById(R.id.habit_manage_replace).performClick();
        RadioGroup radios = ((RadioGroupDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.radiogroup);
        // The radio rows list the stored targets in order, so Reader is second.
        assertEquals("Reader", ((TextView) radios.getChildAt(1)).getText());
        // Checking a radio button is enough to bring up the BottomDialog confirmation.
        radios.check(0);
        BottomDialog confirm = (BottomDialog) ShadowDialog.getLatestDialog();
        // Lets work posted while the confirmation was shown run before OK is tapped.
        ShadowLooper.idleMainLooper();
        confirm.findViewById(R.id.dialog_ok).performClick();

        main.newIntent(waitForStarted(act));
        List<TargetBean> targets = DataUtil.getTargetList();
        // Target 102 takes the replaced target's place at the head of the list, and 201 keeps its
        // place.
        assertEquals(102, targets.get(0).id);
        assertEquals(201, targets.get(1).id);
        assertEquals(0, SPUtils.getInstance().getInt("surpass_man101", 0));
        // The replaced target's habits are removed, the new target's three are stored, and 201's
        // single habit is kept.
        waitFor(() -> AppDB.get().getHabitDao().getHabits(101).isEmpty()
                && AppDB.get().getHabitDao().getHabits(102).size() == 3);
        assertEquals(1, AppDB.get().getHabitDao().getHabits(201).size());
        assertEquals("Keep fit", shownTarget(main.get()));
    }

    @Test
    public void customTargetTakesSearchedAndOwnHabitsAndIsStoredWithItsOwnId() {
        HabitSelectActivity sel = Robolectric.buildActivity(HabitSelectActivity.class).setup().get();
        // The custom entry starts HabitManageActivity with no preset target.
        sel.findViewById(R.id.add_habit_custom).performClick();
        HabitManageActivity act = open(nextStarted(sel));
        EditText title = act.findViewById(R.id.habit_manage_title);
        ShadowLooper.idleMainLooper();
        title.requestFocus();
        title.setText("Run 早起");
        assertEquals("4/8", ((TextView) act.findViewById(R.id.tv_indicator)).getText().toString());

        // typing searches the server's habits; picking one adds it
        act.findViewById(R.id.add_habit).performClick();
        CustomHabitAddDialog add = (CustomHabitAddDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.editText)).setText("read");
        RecyclerView found = add.findViewById(R.id.habit_list_rv);
        waitFor(() -> found.getAdapter().getItemCount() == 2);
        row(found, 0).performClick();
        // or an own icon and name
        act.findViewById(R.id.add_habit).performClick();
        add = (CustomHabitAddDialog) ShadowDialog.getLatestDialog();
        // Icon row 2 is stored as icon_003, as checked at the end.
        row(add.findViewById(R.id.icon_rv), 2).performClick();
        ((EditText) add.findViewById(R.id.editText)).setText("Stretch legs");
        add.findViewById(R.id.dialog_ok).performClick();

        // the preset one is edited in HabitEditDialog, whose indicator counts its title
        RecyclerView habits = act.findViewById(R.id.habit_manage_habits);
        // One searched habit and one own habit.
        assertEquals(2, habits.getAdapter().getItemCount());
        // Row 1 is the habit found by search, stored with id 2011 as the final checks show.
        row(habits, 1).findViewById(R.id.edit).performClick();
        HabitEditDialog edit = (HabitEditDialog) ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.editText).requestFocus();
        ((EditText) edit.findViewById(R.id.editText)).setText("Read 30 pages daily");
        assertEquals("9/12", ((TextView) edit.findViewById(R.id.tv_indicator)).getText().toString());
        edit.findViewById(R.id.dialog_ok).performClick();

        act.findViewById(R.id.habit_manage_restart).performClick();
        waitForStarted(act);
        // A custom target is stored with a negative id, and so is an own habit.
        TargetBean target = DataUtil.getTargetList().get(0);
        assertEquals("Run 早起", target.title);
        assertTrue(target.id < 0);
        waitFor(() -> AppDB.get().getHabitDao().getHabits(target.id).size() == 2);
        for (HabitRecordBean h : AppDB.get().getHabitDao().getHabits(target.id)) {
            // Each stored habit must be either the searched one, renamed and keeping its http
            // icon, or the own one with its chosen icon.
            assertTrue(h.id == 2011 ? h.title.equals("Read 30 pages daily") && h.icon.contains("http")
                    : h.title.equals("Stretch legs") && h.icon.equals("icon_003") && h.id < 0);
        }
    }

    @Test
    public void editorRefusesAStoredTargetNoHabitLeftAndASixthHabit() {
        // Storing 101 first makes opening that same preset and creating it again refused with
        // has_target_hint.
        store(101, "Early riser", 1011);
        HabitManageActivity act = open(preset(101, "Early riser"));
        RecyclerView habits = act.findViewById(R.id.habit_manage_habits);
        waitFor(() -> habits.getAdapter().getItemCount() == 3);
        act.findViewById(R.id.habit_manage_restart).performClick();
        assertEquals(getString(R.string.has_target_hint), ShadowToast.getTextOfLatestToast());

        act = open(preset(102, "Keep fit"));
        RecyclerView list = act.findViewById(R.id.habit_manage_habits);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // Three presets plus A and B make five; the sixth add is refused with habit_most_add, and
        // its dialog is not left showing.
        addOwnHabit(act, "A");
        addOwnHabit(act, "B");
        act.findViewById(R.id.add_habit).performClick();
        assertEquals(getString(R.string.habit_most_add), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // a removed preset comes back only while fewer than five are kept
        row(list, 4).findViewById(R.id.delete).performClick();
        addOwnHabit(act, "C");
        row(list, 5).findViewById(R.id.delete).performClick();
        // After its delete, row 5's name is disabled, so a deleted row stays in the list.
        assertFalse(row(list, 5).findViewById(R.id.name).isEnabled());
        for (int i = 0; i < 5; i++) {
            row(list, 0).findViewById(R.id.delete).performClick();
        }
        // After the five deletes of row 0, three rows remain, and creating is refused with
        // add_hint.
        assertEquals(3, list.getAdapter().getItemCount());
        act.findViewById(R.id.habit_manage_restart).performClick();
        assertEquals(getString(R.string.add_hint), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper();
        // Only target 101, stored at the start of the test, is counted.
        assertEquals(1, DataUtil.getTargetCount());
    }

    @Test
    public void emptyTitlesAreRefused() {
        // FROM_CUSTOM without a target opens an empty custom editor.
        HabitManageActivity act = open(new Intent(RuntimeEnvironment.getApplication(), HabitManageActivity.class)
                .putExtra(HabitManageActivity.EXTRA_FROM, HabitManageActivity.FROM_CUSTOM));
        act.findViewById(R.id.add_habit).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        // OK with an empty habit name shows habit_custom_title_empty and keeps the dialog open.
        add.findViewById(R.id.dialog_ok).performClick();
        assertEquals(getString(R.string.habit_custom_title_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isShowing());
        add.dismiss();
        addOwnHabit(act, "Walk");
        ((EditText) act.findViewById(R.id.habit_manage_title)).setText("");
        act.findViewById(R.id.habit_manage_restart).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, DataUtil.getTargetCount());
        assertNull(nextStarted(act));
    }

    private static void addOwnHabit(HabitManageActivity act, String name) {
        // The add dialog is expected to be the latest dialog shown once add_habit is tapped.
        act.findViewById(R.id.add_habit).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.editText)).setText(name);
        add.findViewById(R.id.dialog_ok).performClick();
    }

    private static void pickUser(HabitSelectActivity sel, int id) {
        sel.findViewById(R.id.add_habit_dropdown).performClick();
        // The user types are offered in a popup window, so the option is looked up in the latest
        // popup's content view.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    /** A stored target with one habit. */
    private static void store(int id, String title, int habitId) {
        TargetBean t = new TargetBean();
        t.id = id;
        t.title = title;
        // Unlike ServerRule.storedTarget, the start time and the habit's shape come from the app's
        // own DataUtil steps rather than being set by hand.
        DataUtil.resetStartTime(t);
        DataUtil.addTarget(t);
        HabitRecordBean h = new HabitRecordBean();
        h.id = habitId;
        h.title = "h" + habitId;
        DataUtil.reBuildHabit(0, java.util.Collections.singletonList(h), t);
        AppDB.get().getHabitDao().insert(h);
    }

    private static Intent preset(int id, String title) {
        TargetBean t = new TargetBean();
        t.id = id;
        t.title = title;
        // Creating a preset target carries only its id and title; the editor loads the habits from
        // the server, three each for 101 and 102.
        return new Intent(RuntimeEnvironment.getApplication(), HabitManageActivity.class)
                .putExtra(HabitManageActivity.EXTRA_FROM, HabitManageActivity.FROM_CREAT)
                .putExtra(HabitManageActivity.EXTRA_TARGET, t);
    }

    private static HabitManageActivity open(Intent intent) {
        // Asserting the component first makes a wrong started screen fail here, not later on a
        // missing view.
        assertEquals(HabitManageActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(HabitManageActivity.class, intent).setup().get();
    }

    /** The list laid out, and the view of one row. */
    private static View row(RecyclerView rv, int position) {
        // The list is given fixed exact bounds of 1080 by 1920; measure and layout create or
        // rebind the rows so findViewByPosition can return them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.getLayoutManager().findViewByPosition(position);
    }

    /** The target grid of one category tab. */
    private static RecyclerView grid(HabitSelectActivity sel, int page) {
        // Idles first so that pending fragment work and list loads have run before the page's view
        // is looked up.
        ShadowLooper.idleMainLooper();
        return sel.getSupportFragmentManager().findFragmentByTag("TYPE_SELF").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp + ":" + page).getView().findViewById(R.id.habit_pager_list);
    }

    private static String shownTarget(MainActivity main) {
        // The shown target is read from HabitFragment, tagged habit_fragment, rather than from a
        // view.
        return ((HabitFragment) main.getSupportFragmentManager().findFragmentByTag("habit_fragment")).getmTargetBean().title;
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static Intent waitForStarted(Activity a) {
        // A one-slot array lets the lambda keep the Intent that getNextStartedActivity hands out
        // only once.
        Intent[] got = new Intent[1];
        waitFor(() -> (got[0] = nextStarted(a)) != null);
        return got[0];
    }

    private static ViewPager waitForTabs(HabitSelectActivity sel, String tag) {
        // Both the fragment and its view must exist before the view pager can be looked up.
        waitFor(() -> sel.getSupportFragmentManager().findFragmentByTag(tag) != null
                && sel.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return sel.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.vp);
    }
}
