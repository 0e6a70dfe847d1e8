/*
 * Shows one habit's detail page by loading a web page keyed by the habit id into a WebView, with a
 * toolbar button that marks the habit done for today. Callers open it through start, which packs
 * the target, detail, habit record and two day counts into the intent. onCreate unpacks them, so
 * mHabit and mTarget must be present before initWeb and setTitle read them. Checking in asks the
 * server first and, on a reply whose timestamp TimeUtil accepts, saves today's punch to AppDB;
 * unchecking stays local. A one-stream SoundPool and a LikeView animation give feedback, and
 * onDestroy reports how long the page stayed open.
 */
package com.melsavio.grow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsavio.grow.base.BaseActivity;
import com.melsavio.grow.data.AppDB;
import com.melsavio.grow.data.bean.CheckResultBean;
import com.melsavio.grow.data.bean.HabitDetailBean;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.util.CubeUtil;
import com.melsavio.grow.util.DataUtil;
import com.melsavio.grow.util.HttpService;
import com.melsavio.grow.util.ImageUtils;
import com.melsavio.grow.util.RequestUtil;
import com.melsavio.grow.util.RxUtil;
import com.melsavio.grow.util.SPUtils;
import com.melsavio.grow.util.TimeUtil;
import com.melsavio.grow.util.stat.Stat;
import com.melsavio.grow.util.stat.StatisticalUtil;
import com.melsavio.utils.device.DeviceInfoUtils;
import com.melsavio.utils.ui.ToastUtils;
import com.githang.statusbar.StatusBarCompat;
import com.jaren.lib.view.LikeView;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public class HabitDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Public and not final, so it can be reassigned at runtime; initWeb appends the habit id with
     * no separator, so the base needs its trailing slash.
     */
    public static  String URL_HABIT = "http://www.habits.example/gtd/habit/";
    /**
     * These keys are shared by start and onCreate, so renaming one on either side makes its extra
     * read back as null or 0.
     */
    private static final String EXTRA_INFO = "info";
    private static final String EXTRA_HABIT = "habit";
    private static final String EXTRA_TARGET = "target";
    private static final String EXTRA_TARGET_DAY = "target_day";
    private static final String EXTRA_HIBIT_DAY = "hibit_day";

    HabitDetailBean mDetail;
    HabitRecordBean mHabit;
    TargetBean mTarget;
    /**
     * Both day counts default to 0 when the extra is missing and are passed to the check request
     * unchanged.
     */
    int targetDays = 0;
    int habitDays = 0;
    Toolbar toolbar;
    private TextView tvCheck;
    private LinearLayout mError;
    private WebView mWeb;
    /**
     * Creation time in milliseconds; onDestroy turns the time since then into seconds on the page.
     */
    private long mCreatTime;
    private TextView tv_release;
    private ProgressBar mPb;
    private LikeView mLv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.activity_habit_detail);
        toolbar = findViewById(R.id.toolbar);
        mCreatTime = System.currentTimeMillis();
        mWeb = findViewById(R.id.main_web);
        mPb = findViewById(R.id.main_pb);
        tvCheck = findViewById(R.id.check);
        mLv = findViewById(R.id.lv);
        tvCheck.setOnClickListener(this);
        // The target is read as a Parcelable and the other two beans as Serializable, matching the
        // putExtra overloads that start picks for each type.
        mTarget = getIntent().getParcelableExtra(EXTRA_TARGET);
        mDetail = (HabitDetailBean) getIntent().getSerializableExtra(EXTRA_INFO);
        mHabit = (HabitRecordBean) getIntent().getSerializableExtra(EXTRA_HABIT);
        targetDays = getIntent().getIntExtra(EXTRA_TARGET_DAY, 0);
        habitDays = getIntent().getIntExtra(EXTRA_HIBIT_DAY, 0);
        // initWeb needs mHabit, and setTitle needs both mHabit and mTarget, so they must not be
        // null by this point.
        initWeb();
        setTitle(mHabit.title);
        StatusBarCompat.setStatusBarColor(this, Color.parseColor("#313131"));
        // SoundPool.load is asynchronous, so loading at creation gives the clip time to be ready
        // before the first tap on the check button.
        initSoundPool();
    }

    private void initWeb() {

        webViewSet(mWeb);
        mWeb.setWebChromeClient(chromeClient);
        mWeb.setWebViewClient(client);
        DeviceInfoUtils.getCurLanguage();
        mWeb.loadUrl(URL_HABIT + mHabit.id);

    }

    /**
     * Overloads Activity.setTitle with a String. It also installs the toolbar as the action bar,
     * makes its navigation icon act as back, and syncs the check button's activated flag and label
     * with today's punch state.
     */
    public void setTitle(String title) {

        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        // Today's punch is looked up relative to the target's start time, the same reference
        // doCheck uses, so both agree on which day is today.
        boolean todayPunched = mHabit.isTodayPunched(mTarget.startTime);
        tvCheck.setActivated(todayPunched);
        tvCheck.setText(todayPunched ? R.string.table_hint3 : R.string.check_tv);
    }

    /**
     * Launches this screen from any activity; every argument travels as an intent extra under the
     * keys above.
     */
    public static void start(Activity activity, TargetBean target, HabitDetailBean info, HabitRecordBean habit, int targetDays, int habitDays) {

        Intent intent = new Intent(activity, HabitDetailActivity.class);
        intent.putExtra(EXTRA_TARGET, target);
        intent.putExtra(EXTRA_INFO, info);
        intent.putExtra(EXTRA_HABIT, habit);
        intent.putExtra(EXTRA_TARGET_DAY, targetDays);
        intent.putExtra(EXTRA_HIBIT_DAY, habitDays);
        activity.startActivity(intent);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.check:
                doCheck();
                break;
        }
    }

    private void loadData() {

    }

    /**
     * Toggles today's check. Undoing it only rewrites the local record. Checking in waits for the
     * server before the stored state or the button changes.
     */
    private void doCheck() {

        if (mHabit.isTodayPunched(mTarget.startTime)) {
            mHabit.setTodayPunchState(false, mTarget.startTime);
            AppDB.get().insert(mHabit);
            tvCheck.setActivated(false);
            tvCheck.setText(R.string.check_tv);
        } else {
            // The request carries the target and habit ids, both day counts and a value CubeUtil
            // derives from the habit's records.
            HttpService.getInstance().startRequest(RequestUtil.doCheck(mTarget.id, mHabit.id, targetDays, CubeUtil.getDaysVal(mHabit.records), habitDays), new HttpService.CZCallBack<CheckResultBean>() {
                @Override
                public void onSuccess(CheckResultBean checkResult) {

                    // If the timestamp is rejected, nothing is saved and the button stays
                    // unchecked, with no message to the user.
                    if (TimeUtil.isTimeOk(checkResult.timestamp)) {
                        int count = checkResult.exceed;
                        // The surpass count is stored only for a target with a positive id, a
                        // today index above zero and a positive count; for example, target 7 with
                        // exceed 12 stores 12 under "surpass_man7".
                        if (mTarget.id > 0 && HabitRecordBean.getTodayIndex(mTarget.startTime) > 0) {
                            if (count > 0) {
                                SPUtils.getInstance().put("surpass_man" + mTarget.id, count);
                            }
                        }
                        mHabit.setTodayPunchState(true, mTarget.startTime);
                        StatisticalUtil.onAction(Stat.CHECK_HABIT);
                        AppDB.get().insert(mHabit);
                        tvCheck.setActivated(true);
                        tvCheck.setText(R.string.table_hint3);
                    }
                }

                @Override
                public void onFail(String msg) {
                    // On failure only a toast appears; the habit record and button are left as
                    // they were.
                    ToastUtils.showToast(App.get(), R.string.toast_net_fial);
                }
            });
            // The animation and sound start as soon as the request is sent, before any reply, so
            // they also play when the check later fails.
            showCheckAnim(mHabit.icon);
            play();
        }
    }


    /**
     * An empty url falls back to a named mipmap. Strings containing "http" are fetched through
     * Picasso's blocking get(), and other names are turned into a mipmap resource id by DataUtil.
     * The load runs inside the stream rather than directly in the click.
     */
    public void showCheckAnim(String url) {

        Observable.just(TextUtils.isEmpty(url) ? "icon_001" : url)
                .map(new Function<String, Drawable>() {
                    @Override
                    public Drawable apply(String url) throws Exception {
                        // Any exception here, such as a failed download or an unknown resource
                        // name, is replaced downstream by the default_habit drawable.
                        return url.contains("http") ? ImageUtils.bitmap2Drawable(Picasso.get().load(url).get()) : getResources().getDrawable(DataUtil.getMipId(url));
                    }
                })
                .onErrorReturnItem(getResources().getDrawable(R.drawable.default_habit))
                .compose(RxUtil.schedule())
                .subscribe(new Consumer<Drawable>() {
                               @Override
                               public void accept(Drawable drawable) throws Exception {
                                   mLv.setVisibility(View.VISIBLE);
                                   mLv.setCheckedIcon(drawable);
                                   mLv.setDefaultIcon(drawable);
                                   mLv.setChecked(true);
                                   // The like view is shown only briefly and hidden again after
                                   // 1300 ms.
                                   mLv.postDelayed(new Runnable() {
                                       @Override
                                       public void run() {
                                           mLv.setVisibility(View.GONE);
                                       }
                                   }, 1300);
                               }
                           }
                        , new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                            }
                        });
    }

    WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onReceivedTitle(WebView view, String title) {

            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            super.onProgressChanged(view, newProgress);
            // The progress bar follows WebView loading from 0 to 100.
            mPb.setProgress(newProgress);
        }
    };

    WebViewClient client = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
            // The bar is hidden once the page finishes or fails and nothing makes it visible
            // again, so a reload shows no progress.
            mPb.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            super.onReceivedError(view, request, error);
            mPb.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // Any certificate error cancels the load instead of proceeding.
            handler.cancel();
        }
    };


    private SoundPool soundPool;
    private int voiceId;

    void initSoundPool() {

        SoundPool.Builder builder = new SoundPool.Builder();
        // With only one stream, starting a new play while the clip is still sounding can take over
        // the running stream.
        builder.setMaxStreams(1);
        AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
        // The legacy music stream type makes the clip follow the media volume.
        attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        builder.setAudioAttributes(attrBuilder.build());
        soundPool = builder.build();
        voiceId = soundPool.load(this, R.raw.card_key, 1);
    }

    void play() {
        // Full volume on both channels, priority 1, loop 0 for a single play, and rate 1.0 for
        // normal speed.
        soundPool.play(voiceId, 1, 1, 1, 0, 1f);
    }

    SoundPool.OnLoadCompleteListener loadCompleteListener = new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

            if (status == 0) {
                soundPool.play(voiceId, 1, 1, 1, 0, 1f);
            }
        }
    };

    @Override
    protected void onDestroy() {

        super.onDestroy();
        soundPool.release();
        // Seconds on the page are rounded down to a multiple of 5, so 23 s is reported as 20 and 4
        // s as 0, giving coarse buckets per habit event.
        int times = (int) ((System.currentTimeMillis() - mCreatTime) / 1000);
        times = (times / 5) * 5;
        StatisticalUtil.onEvent("Habit-" + mHabit.id, "" + times);
    }

    /**
     * Returns early without configuring anything when the WebView gives no settings object.
     */
    private void webViewSet(WebView mWeb) {

        WebSettings webSettings = mWeb.getSettings();
        if (null == webSettings) {
            return;
        }
        //是否允许执行JavaScript
        webSettings.setJavaScriptEnabled(true);
        //存储方式
        webSettings.setDomStorageEnabled(true);
        //开启database storage
        webSettings.setDatabaseEnabled(true);
        //是否加载图片
        webSettings.setLoadsImagesAutomatically(true);
        // 设置缓存
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 开启Application Cache存储机制
        webSettings.setAppCacheEnabled(true);
        // The application cache is capped at 8 MiB (8 * 1024 * 1024 bytes) in the app's cache
        // directory.
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        // 设置缓存路径
        webSettings.setAppCachePath(this.getCacheDir().getAbsolutePath());
        //设置安全模式
        webSettings.setSavePassword(false);
        //设置是否支持缩放
        webSettings.setSupportZoom(true);
        // 设置ua标识
        webSettings.setUserAgentString("");
        // 是否想在WebView中访问文件
        webSettings.setAllowFileAccess(true);
        // File URLs may not read other files or reach other origins, though plain file access
        // stays on.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 关闭对恶意网址的检测。
            webSettings.setSafeBrowsingEnabled(false);
        }

        //添加滚动条
        mWeb.setScrollbarFadingEnabled(true);
        mWeb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);//滚动条在 WebView 控件的外面，并且会有覆盖效果
        //设置缩放按钮
        webSettings.setBuiltInZoomControls(true);
        //隐藏缩放控件
        webSettings.setDisplayZoomControls(false);
        webSettings.setNeedInitialFocus(false);
        webSettings.setEnableSmoothTransition(true);

        webSettings.setAllowContentAccess(false);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The third-party cookie switch exists only from Lollipop on and applies to this
            // WebView alone.
            cookieManager.setAcceptThirdPartyCookies(mWeb, true);
        }
    }

}
