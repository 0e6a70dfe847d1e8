/*
 * Main screen: it hosts the habit fragment, the navigation drawer and toolbar menu, and a
 * background image, and on start and resume it runs several background checks. The first creation
 * shows the splash and attaches HabitFragment; later calls find that fragment again by its tag.
 * Other screens call recreate, and onNewIntent then reloads the fragment's target and may look up
 * a gift. onResume asks the server for the time before marking missed habit days, while a delayed
 * runnable fetches splash data at most once per month-day. Pending delayed work is cleared in
 * onDestroy.
 */
package com.melsavio.grow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.grow.base.BaseActivity;
import com.melsavio.grow.data.AppDB;
import com.melsavio.grow.data.bean.GiftBean;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.data.bean.TimeBean;
import com.melsavio.grow.fragment.FeedbackFragment;
import com.melsavio.grow.fragment.HabitFragment;
import com.melsavio.grow.fragment.HabitGuideFragment;
import com.melsavio.grow.util.ChannelUtil;
import com.melsavio.grow.util.CubeUtil;
import com.melsavio.grow.util.DataUtil;
import com.melsavio.grow.util.HttpService;
import com.melsavio.grow.util.ImageUtils;
import com.melsavio.grow.util.LocalData;
import com.melsavio.grow.util.PkgUtil;
import com.melsavio.grow.util.RequestUtil;
import com.melsavio.grow.util.RxUtil;
import com.melsavio.grow.util.SPUtils;
import com.melsavio.grow.util.ShareUtil;
import com.melsavio.grow.util.TimeUtil;
import com.melsavio.grow.util.stat.Stat;
import com.melsavio.grow.util.stat.StatisticalUtil;
import com.melsavio.grow.view.SplashView;
import com.melsavio.grow.widget.FeedbackDialog;
import com.melsavio.grow.widget.GiftDialog;
import com.melsavio.statisticsconfig.StatisticsManager;
import com.google.gson.reflect.TypeToken;
import com.rxjava.rxlife.RxLife;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity {
    /**
     * Values of EXTRA_INTENT_TYPE that onNewIntent acts on; any other non-empty value only
     * triggers updateSplash.
     */
    public static final String INTENT_TYPE_ADD = "intent_type_add";
    public static final String INTENT_TYPE_DELETE = "intent_type_delete";
    public static String EXTRA_NEW_TARGET = "extra_new_target";
    public static String EXTRA_INTENT_TYPE = "extra_intent_type";

    private ViewGroup mContainer;
    private ImageView mMainBg;
    private TextView mTime;
    /**
     * Holds the fragment that the options menu and onNewIntent call into; it is restored by tag
     * after recreation, not rebuilt.
     */
    private HabitFragment mFragment;
    /**
     * Created lazily by showGuide and reused, so repeated calls never add a second guide.
     */
    private HabitGuideFragment mHabitGuideFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContainer = findViewById(R.id.root_container);
        mMainBg = findViewById(R.id.main_bg);

        // Runs only on a fresh start. After a configuration change the fragment manager restores
        // "habit_fragment" itself, so replacing again would add a second copy, and the splash
        // would show again; the restored fragment is found by its tag.
        if (savedInstanceState == null) {
            SplashView.showSplashView(this, 2, R.drawable.splash, null);
            if (mFragment == null) {
                mFragment = HabitFragment.newInstance();
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, mFragment, "habit_fragment")
                    .commitAllowingStateLoss();

            // Runs only on a fresh start, so a rotation does not repeat it.
            PkgUtil.dataUpdate();
        } else {
            mFragment = (HabitFragment) getSupportFragmentManager().findFragmentByTag("habit_fragment");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);// 找到Toolbar并将其作为ActionBar
        NavigationView navigationView = findViewById(R.id.navigation);
        DrawerLayout drawer = findViewById(R.id.drawer);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        //设置导航图标要在setSupportActionBar方法之后
        toolbar.setNavigationOnClickListener(v -> drawer.openDrawer(GravityCompat.START));
        mTime = findViewById(R.id.tv_time);
        // Every branch closes the drawer and returns false, so the tapped item is not left shown
        // as checked.
        navigationView.setNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.nav_target:
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, HabitSelectActivity.class);
                    intent.putExtra(HabitSelectActivity.KEY_TYPE, HabitSelectActivity.TYPE_SELF);
                    startActivity(intent);
                    break;

                case R.id.nav_update:
                    PkgUtil.checkUpdate(this, false);
                    break;

                case R.id.nav_share:
                    ShareUtil.share(this, getString(R.string.share_content));
                    break;
                case R.id.nav_feedback:
                    ManagerInfoActivity.startManagerInfo(this, R.string.menu_feedback);
                    break;
                case R.id.nav_market:
                    PkgUtil.goAppShop(this);
                    break;
                case R.id.navi_license:
                    ManagerInfoActivity.startManagerInfo(this, R.string.menu_license);
                    break;
                case R.id.nav_terms_conditions:
                    ManagerInfoActivity.startManagerInfo(this, R.string.menu_terms_conditions);
                    break;
                default:
                    break;
            }
            // Handled apart from the switch because this item is matched by its title text, and
            // only when the channel shows gifts.
            if (ChannelUtil.isShowGift()) {
                if (item.getTitle().equals(getString(R.string.gift_my))) {
                    ManagerInfoActivity.startManagerInfo(this, R.string.gift_my);
                }
            }
            drawer.closeDrawers();
            return false;
        });
        updateVersionName(navigationView);
        updateSplash();
        checkAppUpdate();
        // Two seconds after creation the statistics upload is forced; RxLife ties the timer to
        // this activity so it does not fire after destruction.
        Observable.timer(2, TimeUnit.SECONDS)
                .as(RxLife.as(this))
                .subscribe(time -> {
                    //强制上传数据
                    StatisticsManager.getInstance(this).forceUpload();
                });
    }

    /**
     * Writes the version name into the first drawer header; if the header or its text view is
     * missing, nothing happens.
     */
    private void updateVersionName(NavigationView view) {
        View headLayout = view.getHeaderView(0);
        if (headLayout != null) {
            TextView text = headLayout.findViewById(R.id.app_version);
            if (text != null) {
                text.setText(ChannelUtil.getVersionName());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar, menu);//设置右上角的填充菜单
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Adds the guide over the whole root container rather than the fragment container; the isAdded
     * check keeps repeated calls from stacking copies.
     */
    public void showGuide() {
        if (mHabitGuideFragment == null) {
            mHabitGuideFragment = HabitGuideFragment.newInstance();
        }
        if (!mHabitGuideFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.root_container,
                    mHabitGuideFragment, "habit_guide")
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Does nothing if the guide was never created or is already gone.
     */
    public void removeGuide() {
        if (mHabitGuideFragment != null && mHabitGuideFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction()
                    .remove(mHabitGuideFragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // With no current target the break keeps result true, so the tap is consumed and
            // nothing opens; otherwise it opens the manager and still passes the item to super.
            case R.id.habit_manage:
                StatisticalUtil.onAction(Stat.MANAGER_TARGET);

                TargetBean tmp = mFragment.getmTargetBean();
                if (tmp == null) {
                    break;
                }
                HabitManageActivity.start(this, HabitManageActivity.FROM_MANAGER, null);
                // fall through to the default handling
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * 只要是从添加习惯或者从删除习惯就重新刷新MainActivity
     */
    public static void recreate(Context context, String type, TargetBean target) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_NEW_TARGET, target);
        intent.putExtra(EXTRA_INTENT_TYPE, type);
        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            String intentType = intent.getStringExtra(EXTRA_INTENT_TYPE);
            if (!TextUtils.isEmpty(intentType)) {
                switch (intentType) {
                    case INTENT_TYPE_ADD:
                        // For an add, the report is hidden before the fragment reloads its target,
                        // and then a gift is looked up for the new target's id.
                        TargetBean target = intent.getParcelableExtra(EXTRA_NEW_TARGET);
                        if (mFragment != null) {
                            mFragment.hideReport();
                        }
                        if (mFragment != null) {
                            mFragment.initTarget();
                        }
                        queryGift(target.id);
                        break;
                    case INTENT_TYPE_DELETE:
                        if (mFragment != null) {
                            mFragment.initTarget();
                        }
                        break;
                    default:
                        break;
                }
                // Runs for any non-empty type, so a changed target can lead to a fresh splash
                // request the same day only if none has succeeded yet.
                updateSplash();
            }
        }
    }

    /**
     * An empty or null URL falls back to the local blurred splash image; otherwise Picasso shows
     * the placeholder shape until the download finishes.
     */
    public void setMainBg(String iconUrl) {
        if (!TextUtils.isEmpty(iconUrl)) {
            Picasso.get()
                    .load(iconUrl)
                    .placeholder(R.drawable.shape_main_bg)
                    .into(mMainBg);
        } else {
            setCustomBg();
        }
    }

    /**
     * Asks for a gift only when the channel shows gifts and no gift target is stored yet; on
     * success the gift is saved against this target and the dialog opens, while a failure is
     * silently dropped.
     */
    private void queryGift(final int targetId) {
        if (ChannelUtil.isShowGift()) {
            if (!LocalData.haveGiftTarget()) { //已保存礼包时不需要查询
                HttpService.getInstance().startRequest(
                        RequestUtil.queryGift(),
                        new HttpService.CZCallBack<GiftBean>() {
                            @Override
                            public void onSuccess(GiftBean ret) {
                                LocalData.saveGiftInfo(targetId, ret);
                                GiftDialog.showIng(MainActivity.this);
                            }

                            @Override
                            public void onFail(String msg) {

                            }
                        });
            }
        }
    }

    private void setCustomBg() {
        // Uses the splash image stored in the app's files directory; if it is absent, the plain
        // background shape is used instead.
        Observable.just(getFilesDir().getAbsolutePath() + "/splash.jpg")
                .map(local -> {
                    Drawable drawable;
                    if (SplashView.isFileExist(local)) {
                        Bitmap bitmap = BitmapFactory.decodeFile(local);
                        // The decoded bitmap is blurred, then wrapped and tinted with a
                        // translucent black laid over it through SRC_OVER, so the background is
                        // darker behind the content.
                        Bitmap blurBt = ImageUtils.fastBlur(bitmap, 0.3f, 12.0f);
                        drawable = ImageUtils.bitmap2Drawable(blurBt);
                        drawable = DrawableCompat.wrap(drawable);
                        drawable.setTintMode(PorterDuff.Mode.SRC_OVER);
                        drawable.setTint(Color.parseColor("#40000000"));
                    } else {
                        drawable = getResources().getDrawable(R.drawable.shape_main_bg);
                    }
                    return drawable;
                })
                .compose(RxUtil.schedule())
                .subscribe(drawable -> {
                    mMainBg.setImageDrawable(drawable);
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The date label is refreshed on every resume, so returning the next day shows the new
        // date.
        setTime();
        HttpService.getInstance().startOkHttp(RequestUtil.GET_TIME,
                new HttpService.CZCallBack<TimeBean>() {
                    @Override
                    public void onSuccess(TimeBean ret) {
                        // Missed days are marked only when the server time passes TimeUtil's
                        // check; a failed request skips the refresh until the next resume.
                        boolean timeOk = TimeUtil.isTimeOk(TimeUtil.strToDateLong(ret.time));
                        if (timeOk) {
                            refreshHabitRecord();
                        }
                    }

                    @Override
                    public void onFail(String msg) {

                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The splash runnable is posted with a delay on mContainer, so it must be removed here or
        // it could run after the activity is gone.
        mContainer.removeCallbacks(splashRunable);
        super.onDestroy();
    }

    /**
     * The startup update check passes true, whereas the drawer item passes false.
     */
    private void checkAppUpdate() {
        if (DataUtil.isNeedUpdate()) {
            PkgUtil.checkUpdate(this, true);
        }
        // Two seconds after start, the feedback reply is fetched; an empty reply content is
        // replaced by null before it is emitted.
        Observable.timer(2, TimeUnit.SECONDS)
                .flatMap(l -> {
                    FeedbackFragment.FeedBackInfo ret = HttpService.getInstance().request(RequestUtil.feedbackReply(), new TypeToken<FeedbackFragment.FeedBackInfo>() {
                    }.getType());
                    if (TextUtils.isEmpty(ret.content)) {
                        ret = null;
                    }
                    return Observable.just(ret);
                })
                .compose(RxUtil.schedule())
                .as(RxLife.as(this))
                .subscribe(info -> FeedbackDialog.creat(this)
                                .setTitle(info.content)
                                .setContent(info.reply)
                                .setCallable(() -> ManagerInfoActivity.startManagerInfo(MainActivity.this,
                                        R.string.menu_feedback))
                                .show(),
                        throwable -> {
                        });

    }

    private void setTime() {
        // Formats the current time as date plus weekday in the device locale.
        mTime.setText(DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));
    }

    /**
     * 将所有目标，在今天未完成的记录标志位为未完成
     * 将时间往前倒，前面的所有状态为0的都标志位未完成
     */
    private void refreshHabitRecord() {
        // The stored value is the midnight timestamp of the last day that was checked, so this
        // work runs at most once per calendar day.
        long checkTime = SPUtils.getInstance().getLong(HabitRecordBean.SP_KEY_HABIT_CHECK_TIME, 0);
        long today = HabitRecordBean.getTodayZeroPointTimestamps();
        boolean isNeedCheck = checkTime != today;
        Observable.just(isNeedCheck)
                .filter(aBoolean -> {
                    // Uses the value captured above; when the day was already checked, nothing is
                    // emitted and no targets are loaded.
                    return isNeedCheck;
                })
                .flatMap(aBoolean -> {
                    // The check time is saved before any record is written, so the day counts as
                    // checked even if the later database work fails.
                    SPUtils.getInstance().put(HabitRecordBean.SP_KEY_HABIT_CHECK_TIME, today);
                    return Observable.fromIterable(DataUtil.getTargetList());
                })
                .doOnNext(targetBean -> {
                    List<HabitRecordBean> habits = AppDB.get().getHabitDao().getHabits(targetBean.id);
                    if (habits == null || habits.size() == 0) {
                        return;
                    }
                    // records is indexed by days since the target's startTime, with index
                    // todayIndex as today.
                    int todayIndex = HabitRecordBean.getTodayIndex(targetBean.startTime);
                    // For each record, today's default slot becomes not recorded, and then the
                    // walk goes back day by day while slots are still default. For example, with
                    // todayIndex 3 and slots [set, default, default, default], slots 3, 2 and 1
                    // become not recorded and the walk stops at slot 0.
                    for (HabitRecordBean bean : habits) {
                        if (bean.records[todayIndex] == HabitRecordBean.STATE_DEFAULT) {
                            bean.records[todayIndex] = HabitRecordBean.STATE_NOT_RECORDED;
                        }
                        if (todayIndex != 0) {
                            for (int i = todayIndex - 1; i >= 0; i--) {
                                if (bean.records[i] == HabitRecordBean.STATE_DEFAULT) {
                                    bean.records[i] = HabitRecordBean.STATE_NOT_RECORDED;
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                    // The whole list is written back, including records where nothing changed.
                    AppDB.get().getHabitDao().insertList(habits);
                })
                .compose(RxUtil.schedule())
                .as(RxLife.as(this))
                .subscribe(targetBean -> {
                }, throwable -> {
                });
    }

    /**
     * The month-day of the last successful splash request is stored under "splash_request"; a
     * differing date schedules a request 2000 ms later.
     */
    private void updateSplash() {
        String date = CubeUtil.getMonthDay();
        if (!date.equals(SPUtils.getInstance().getString("splash_request", ""))) {
            mContainer.postDelayed(splashRunable, 2000);
        }
    }

    /**
     * Uses the first target in the list for the splash request; with no targets it does nothing.
     */
    private Runnable splashRunable = new Runnable() {
        @Override
        public void run() {
            List<TargetBean> list = DataUtil.getTargetList();
            if (!list.isEmpty()) {
                HttpService.getInstance().startRequest(
                        RequestUtil.getSplash(list.get(0).id),
                        new HttpService.CZCallBack<SplashBean>() {
                            @Override
                            public void onSuccess(SplashBean ret) {
                                // Both values are stored only on success, so after a failed
                                // request the next updateSplash call tries again.
                                SPUtils.getInstance().put("splash_target_people_num", ret.check_num);
                                SPUtils.getInstance().put("splash_request", CubeUtil.getMonthDay());
                                SplashView.updateSplashData(MainActivity.this, ret.img_url, null);
                            }

                            @Override
                            public void onFail(String msg) {

                            }
                        });
            }
        }
    };
}
