/*
 * Shows one habit target as a grid of habit records, a column of per-day check states, and the
 * gift and report UI around them. initViews reads the target and builds both lists; on first
 * visibility updateUI loads the target's habits from AppDB into mData, and updateCheckList folds
 * them off the main thread into mDataCheck, one entry per day. Its result then drives the texts,
 * the gift icon, the report and the soup state in the parent HabitFragment, reached through a
 * Handler. Tapping a habit icon punches or unpunches today, and touching an earlier day offers a
 * supplement that spends a count kept in SPUtils. The flags clickFinish21, checkSoupFromClick and
 * isSupplementing carry state between a tap and the next rebuild.
 */
package com.melsavio.grow.fragment;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsavio.grow.App;
import com.melsavio.grow.MainActivity;
import com.melsavio.grow.R;
import com.melsavio.grow.ReportActivity;
import com.melsavio.grow.base.BaseFragment;
import com.melsavio.grow.base.CommonAdapterRV;
import com.melsavio.grow.base.ViewHolderRV;
import com.melsavio.grow.data.AppDB;
import com.melsavio.grow.data.bean.CheckResultBean;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.util.ChannelUtil;
import com.melsavio.grow.util.CubeUtil;
import com.melsavio.grow.util.DataUtil;
import com.melsavio.grow.util.HttpService;
import com.melsavio.grow.util.LocalData;
import com.melsavio.grow.util.NetUtil;
import com.melsavio.grow.util.PkgUtil;
import com.melsavio.grow.util.RequestUtil;
import com.melsavio.grow.util.RxUtil;
import com.melsavio.grow.util.SPUtils;
import com.melsavio.grow.util.TimeUtil;
import com.melsavio.grow.util.stat.Stat;
import com.melsavio.grow.util.stat.StatisticalUtil;
import com.melsavio.grow.view.CubeLayoutManager;
import com.melsavio.grow.view.RecordView;
import com.melsavio.grow.widget.BottomDialog;
import com.melsavio.grow.widget.DashView;
import com.melsavio.grow.widget.GiftDialog;
import com.melsavio.grow.widget.NewFeatureDlg;
import com.melsavio.grow.widget.SupplementBubbleDialog;
import com.melsavio.utils.ui.ToastUtils;
import com.orhanobut.logger.Logger;
import com.rxjava.rxlife.RxLife;
import com.xujiaji.happybubble.BubbleDialog;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Casts getParentFragment() to HabitFragment in several places, so it must be hosted inside a
 * HabitFragment.
 */
public class TargetPageFragment extends BaseFragment implements View.OnClickListener {
    private RecyclerView mRv;
    private GridLayoutManager mManager;
    private CommonAdapterRV mAdapterHabit;
    private CommonAdapterRV mAdapterCheck;
    private RecyclerView mRvCheck;
    /**
     * The target's habit records. It is cleared and refilled in place, never reassigned, because
     * the habit adapter was built on this list object; its size also sets the grid's span count.
     */
    private List<HabitRecordBean> mData = new ArrayList<>();
    /**
     * One entry per day from day 0 to today: 1 when any habit was recorded that day, -1 otherwise.
     * The check adapter displays it, and the streak texts and gift logic read it.
     */
    private List<Integer> mDataCheck = new ArrayList<>();
    private static final String TAG = "TargetPageFrgmt";
    private View mLine;
    private ViewStub mStub;
    private View mReport;
    private TargetBean mTargetBean;
    private ImageView mChildHead;
    private TextView mTvTheDay;
    private TextView mTvForDays;
    private TextView mTvForDaysMax;
    private TextView mTvSurpass;
    private RelativeLayout mLayoutRecord;
    private ImageView iv_gift;
    private TextView tv_gift;
    /**
     * Becomes true when every habit has today's slot recorded. It is computed at today's index
     * inside updateCheckList and sent to the parent as the soup state.
     */
    private boolean clickAllCard = false;
    /**
     * Set by a habit icon tap so the next rebuild sends SOUP_CLICK_MSG instead of SOUP_UPDATE_MSG;
     * setCheckTxt clears it again.
     */
    private boolean checkSoupFromClick = false;
    /**
     * True once all habits are punched on day index 20. It blocks further punching and
     * supplements, makes the report show, and is reset only by hideReport.
     */
    private boolean clickFinish21 = false;
    /**
     * Set just before a supplement is saved, so the next rebuild skips the supplement-count refill
     * logic; setCheckTxt resets it at the end of that rebuild.
     */
    private boolean isSupplementing = false;
    /**
     * Cached result of giftUiUpdate; giftProcess reads it to decide whether to touch the gift icon
     * at all.
     */
    private boolean isGiftTarget = false;
    /**
     * Message codes for handler: the two soup codes differ only in the flag passed to the parent's
     * soupClick.
     */
    private static final int SOUP_CLICK_MSG = 0;
    private static final int SOUP_UPDATE_MSG = 1;
    private static final int SHOW_SUPPLEMENT_FEATURE = 2;
    private List<TargetBean> targetBeanList;

    /**
     * Restart action, run by NetUtil.replaceToServer after the restart dialog is confirmed. It
     * resets the start time, rebuilds the habit records through DataUtil.reBuildHabit, saves them,
     * hides the report, then recreates MainActivity in add mode with this target.
     */
    Runnable task = () -> {
        DataUtil.resetStartTime(mTargetBean);
        DataUtil.reBuildHabit(0, mData, mTargetBean);
        AppDB.get().insertList(mData);
        hideReport();
        MainActivity.recreate(mActivity, MainActivity.INTENT_TYPE_ADD, mTargetBean);
    };
    public static String EXTRA_TARGET = "extra_target";

    /**
     * The target travels as a Parcelable under EXTRA_TARGET and is read back in initViews.
     */
    public static TargetPageFragment newInstance(TargetBean targetBean) {

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_TARGET, targetBean);
        TargetPageFragment fragment = new TargetPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    protected int getLayoutId() {
        return R.layout.frag_target_page;
    }

    /**
     * A missing argument leaves mTargetBean null. The DashView then gets id 0, but most later
     * methods read mTargetBean fields without a check, so newInstance needs a non-null target.
     */
    @Override
    protected void initViews(View view) {
        Bundle argument = getArguments();
        if (argument != null) {
            mTargetBean = argument.getParcelable(EXTRA_TARGET);
        }
        mRv = view.findViewById(R.id.habit_rv);
        mRvCheck = view.findViewById(R.id.check_rv);
        mLine = view.findViewById(R.id.tv_line);
        ((DashView) mLine).setTargetId(mTargetBean == null ? 0 :mTargetBean.id);
        mChildHead = view.findViewById(R.id.child_head);
        mTvTheDay = view.findViewById(R.id.tv_the_day);
        mTvForDays = view.findViewById(R.id.tv_fordays);
        mTvForDaysMax = view.findViewById(R.id.tv_fordays_max);
        mTvSurpass = view.findViewById(R.id.tv_surpass);
        mLayoutRecord = view.findViewById(R.id.rl_record_info);
        iv_gift = view.findViewById(R.id.iv_gift);
        tv_gift = view.findViewById(R.id.tv_gift);
        mStub = view.findViewById(R.id.stub_record);
        view.findViewById(R.id.icon).setOnClickListener(this);
        iv_gift.setOnClickListener(this);
        // The adapters are built here on the still-empty lists; data arrives later through
        // updateUI.
        setRecyclerView();
        // Sets the initial gift icon state; later changes come through mListener.
        giftUiUpdate();
    }

    /**
     * Only the gift icon is handled. For the current gift target it picks the dialog from the
     * continuity status of mDataCheck up to today's index. When ChannelUtil.isPrivateBate() is
     * true, it also marks every day of the first habit as recorded and saves all habits.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_gift:
                if (LocalData.getGiftTarget() == mTargetBean.id) {
                    int tagetContinuous = CubeUtil.getTargetContinuous(mDataCheck, HabitRecordBean.getTodayIndex(mTargetBean.startTime));
                    if (tagetContinuous == CubeUtil.check_ing) {
                        GiftDialog.showIng(mActivity);
                    } else if (tagetContinuous == CubeUtil.check_intercept) {
                        GiftDialog.showIntercept(mActivity);
                    } else if (tagetContinuous == CubeUtil.check_success) {
                        GiftDialog.showSuccess(mActivity);
                    }
                    if (ChannelUtil.isPrivateBate()) {
                        HabitRecordBean habitRecordBean = mData.get(0);
                        for (int i = 0; i < habitRecordBean.records.length; i ++) {
                            habitRecordBean.records[i] = HabitRecordBean.STATE_RECORDED;
                        }
                        AppDB.get().insertList(mData);
                    }
                }
                break;
        }
    }

    /**
     * Data is loaded only the first time the page becomes visible.
     */
    @Override
    protected void onVisableChange(boolean first) {
        if (first) {
            updateUI();
        }
    }

    /**
     * Builds both lists. The span count is clamped to at least 1 because GridLayoutManager rejects
     * a smaller value, and mData is still empty here; updateUI sets the real column count, one per
     * habit.
     */
    void setRecyclerView() {
        int count = Math.max(mData.size(), 1);
        mRv.setLayoutManager(mManager = new GridLayoutManager(getActivity(), count));
        mRv.setAdapter(mAdapterHabit = new CommonAdapterRV<HabitRecordBean>(getActivity(), mData, R.layout.item_habit_list) {

            @Override
            public void convert(ViewHolderRV holder, HabitRecordBean habitRecordBean) {
                ImageView icon = holder.getView(R.id.icon);
                ImageView icon_check = holder.getView(R.id.icon_check);
                final RecordView recordView = holder.getView(R.id.record);
                recordView.setData(habitRecordBean);
                recordView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int[] t = recordView.getClickIndex(event.getY());
                        // t[0] is the tapped day, or -1 on a miss, and t[1] is that row's offset.
                        // A supplement is offered once per tap (on its down event) only for a day
                        // other than today, within 21 days, when the target is not finished, and
                        // when t[2] is -1.
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && t[0] != -1 && t[0] != HabitRecordBean.getTodayIndex(mTargetBean.startTime)
                                && !DataUtil.isSuper21Day(mTargetBean.startTime) && !clickFinish21 && t[2] == -1) {
                            // Negative offset to the centre of the tapped row, so the bubble
                            // points at it. For example, an offset of 120 with an item height of
                            // 80 gives y = -(120 + 40) = -160.
                            int y = (t[1] + (recordView.getItemH()/2)) * -1;
                            showSupplementDialog(v, y, t[0], recordView.getTitle());
                        }
                        // Returning false leaves the event unconsumed, so the view's own touch
                        // handling still runs.
                        return false;
                    }
                });
                DataUtil.loadImg(habitRecordBean.icon, icon);
                // The check mark shows only when this habit's slot for today is recorded.
                icon_check.setVisibility(habitRecordBean.records[HabitRecordBean.getTodayIndex(mTargetBean.startTime)] == HabitRecordBean.STATE_RECORDED ? View.VISIBLE : View.GONE);
                holder.setText(R.id.tv_name, habitRecordBean.title);
                holder.setOnClickListener(R.id.icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps do nothing once the 21 days are finished or DataUtil reports the
                        // target frozen.
                        if (clickFinish21 || DataUtil.isFreeze(mTargetBean.startTime)) {
                            return;
                        }
                        // An already punched habit is unpunched locally with no request. Otherwise
                        // the check is sent to the server, and the punch is saved only in
                        // onSuccess, and only when TimeUtil accepts the returned timestamp.
                        if (habitRecordBean.isTodayPunched(mTargetBean.startTime)) {
                            habitRecordBean.setTodayPunchState(false, mTargetBean.startTime);
                            AppDB.get().insert(habitRecordBean);
                        }else { //更新server数据
                            Logger.w("mtarget = " + String.valueOf(mTargetBean));
                            HttpService.getInstance().startRequest(RequestUtil.doCheck(mTargetBean.id, habitRecordBean.id, CubeUtil.getDaysFix(mDataCheck), CubeUtil.getDaysVal(habitRecordBean.records), CubeUtil.getDaysAll(mData)), new HttpService.CZCallBack<CheckResultBean>() {

                                @Override
                                public void onSuccess(CheckResultBean checkResultBean) {
                                    if (TimeUtil.isTimeOk(checkResultBean.timestamp)) {
                                        int count = checkResultBean.exceed;
                                        // The surpass count is stored under "surpass_man" plus the
                                        // target id and shown only for a saved target (id > 0),
                                        // from the second day on, when the count is positive;
                                        // setCheckTxt reads it back later.
                                        if (mTargetBean.id > 0 && HabitRecordBean.getTodayIndex(mTargetBean.startTime) > 0 && count > 0) {
                                            SPUtils.getInstance().put("surpass_man" + mTargetBean.id, count);
                                            mTvSurpass.setVisibility(View.VISIBLE);
                                            mTvSurpass.setText(getString(R.string.record_surpass, count));
                                        }
                                        habitRecordBean.setTodayPunchState(true, mTargetBean.startTime);
                                        AppDB.get().insert(habitRecordBean);
                                    }
                                }

                                @Override
                                public void onFail(String error) {
                                    // A failed request saves nothing, so the habit stays
                                    // unpunched.
                                    ToastUtils.showToast(App.get(), R.string.toast_net_fial);
                                }
                            });
                            ((HabitFragment) getParentFragment()).play();
                            ((HabitFragment) getParentFragment()).showCheckAnim(habitRecordBean.icon);
                            StatisticalUtil.onAction(Stat.CHECK_HABIT);
                        }
                        // Set on both paths so the next rebuild treats its soup message as coming
                        // from a tap.
                        checkSoupFromClick = true;
                        // Circular reveal from the icon centre, radius 0 to 500, over 500 ms.
                        Animator anim = ViewAnimationUtils.createCircularReveal(icon, icon.getWidth()/ 2, icon.getHeight()/ 2, 0, 500);
                        anim.setInterpolator(new AccelerateDecelerateInterpolator());
                        anim.setDuration(500);
                        anim.start();
                    }
                });
            }
        });

        mRvCheck.setLayoutManager(new CubeLayoutManager(getActivity(),
                RecyclerView.VERTICAL, true));
        mRvCheck.setAdapter(mAdapterCheck = new CommonAdapterRV<Integer>(getActivity(), mDataCheck, R.layout.item_check) {

            @Override
            public void convert(ViewHolderRV holder, Integer integer) {
                // Only 1 draws the check; -1 draws the unchecked image.
                holder.setImageResource(R.id.iv, (integer == 1 ? R.drawable.habit_check : R.drawable.habit_uncheck));
            }
        });
        // When the check list's top edge moves, the DashView is laid out and redrawn again. post
        // defers this until after the current layout pass.
        mRvCheck.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (top != oldTop) {
                    mLine.post(new Runnable() {
                        @Override
                        public void run() {
                            mLine.requestLayout();
                            mLine.invalidate();
                        }
                    });
                }
            }
        });
    }

    /**
     * Queries by target id, or 0 without a target, on the schedulers from RxUtil.scheduleF, bound
     * to this fragment's lifecycle through RxLife. An empty or null result leaves the lists and UI
     * untouched. The span count is set before notifying, then the check list and the supplement
     * hint are derived from the same habits.
     */
    private void updateUI() {
        AppDB.get().getHabitDao().getTargetAllData(mTargetBean == null ? 0 : mTargetBean.id).compose(RxUtil.scheduleF()).as(RxLife.as(this)).subscribe(new Consumer<List<HabitRecordBean>>() {
            @Override
            public void accept(List<HabitRecordBean> habitRecordBeans) throws Exception {
                if (habitRecordBeans != null && !habitRecordBeans.isEmpty()) {
                    mData.clear();
                    mData.addAll(habitRecordBeans);
                    mManager.setSpanCount(mData.size());
                    mAdapterHabit.notifyDataSetChanged();
                    updateCheckList(mData);
                    checkSupplementFeature(habitRecordBeans);
                }
            }
        });
    }

    /**
     * Counts recorded days inside the supplement refill window during one rebuild.
     */
    private int s_tmp_num = 0;

    /**
     * Emits day indexes 0..today; for example, today's index 4 gives 0..4, five states. Each index
     * maps to 1 when any habit has that day recorded, else -1. At today's index it also computes
     * clickAllCard and posts the soup message. When the stored supplement count is 0, it checks
     * whether the two days before today are recorded, and may refill the count once per day. The
     * collected list is then applied on the scheduler from RxUtil.scheduleS.
     */
    private void updateCheckList(final List<HabitRecordBean> habitRecordBeans) {
        int s_num = SPUtils.getInstance().getInt("supplement_use_num", DataUtil.MAX_SUPPLEMENT_NUM);
        s_tmp_num = 0;
        Observable.range(0, HabitRecordBean.getTodayIndex(mTargetBean.startTime) + 1)
                // One rebuild at a time, as they share s_tmp_num.
                .subscribeOn(Schedulers.single())
                .map(new Function<Integer, Integer>() {
                    @Override
                    public Integer apply(Integer i) throws Exception {
                        // Default -1 means no habit has this day recorded.
                        int state = -1;
                        for (HabitRecordBean r : habitRecordBeans) {
                            if (r.records[i] == HabitRecordBean.STATE_RECORDED) {
                                state = 1;
                                break;
                            }
                        }
                        int index = HabitRecordBean.getTodayIndex(mTargetBean.startTime);
                        if (i == index) {
                            for (HabitRecordBean r : habitRecordBeans) {
                                if (r.records[i] == HabitRecordBean.STATE_RECORDED) {
                                    clickAllCard = true;
                                } else {
                                    clickAllCard = false;
                                    break;
                                }
                            }
                            // Sent through handler so the parent's soup calls run on the handler's
                            // looper rather than on the single scheduler thread doing this map.
                            Message message = new Message();
                            message.what = checkSoupFromClick ? SOUP_CLICK_MSG : SOUP_UPDATE_MSG;
                            message.obj = clickAllCard;
                            handler.sendMessage(message);
                        }
                        // Refill logic runs only when no supplements are left and the rebuild was
                        // not triggered by a supplement.
                        if (s_num <= 0 && !isSupplementing) {
                            // The window is the two days before today. For example, index 5 covers
                            // i = 3 and 4, and indexes 0 to 2 have no window.
                            if (index > 2 && i > (index - 3) && i < index) { //当天可以不用补卡。
                                if (PkgUtil.getVersionCode() == 103 &&
                                        !SPUtils.getInstance().getString("supplement_num_day_check", "").contains("-")) {
                                    SPUtils.getInstance().put("supplement_num_day_check", "2020-01-01");
                                }
                                boolean checked = false;
                                for (HabitRecordBean r : habitRecordBeans) {
                                    if (r.records[i] == HabitRecordBean.STATE_RECORDED) {
                                        checked = true;
                                        break;
                                    }
                                }
                                // When the recorded days in the window reach
                                // DataUtil.MAX_SUPPLEMENT_NUM, the count is refilled. This happens
                                // only if more than one day has passed since the stored check
                                // date, and that date is then set to today, so repeated rebuilds
                                // on the same day do not refill again.
                                if (checked) {
                                    s_tmp_num ++;
                                    if (s_tmp_num == DataUtil.MAX_SUPPLEMENT_NUM) {
                                        String s_day = SPUtils.getInstance().getString("supplement_num_day_check", "2020-01-01");
                                        if (CubeUtil.getBetweenDays(s_day, CubeUtil.getYearMonthDay()) > 1) {
                                            SPUtils.getInstance().put("supplement_use_num", DataUtil.MAX_SUPPLEMENT_NUM);
                                            SPUtils.getInstance().put("supplement_num_day_check", CubeUtil.getYearMonthDay());
                                        }

                                    }
                                }
                            }
                            // Resets the counter at today's index, the last emitted value, so a
                            // later rebuild starts from zero.
                            if (index == i) {
                                s_tmp_num = 0;
                            }

                        }
                        return state;
                    }
                })
                .toList()
                .compose(RxUtil.scheduleS())
                .as(RxLife.as(TargetPageFragment.this))
                .subscribe(new Consumer<List<Integer>>() {

                    @Override
                    public void accept(List<Integer> integers) throws Exception {
                        // Finished means all habits are punched on day index 20, the 21st day.
                        clickFinish21 = clickAllCard && HabitRecordBean.getTodayIndex(mTargetBean.startTime) == 20;
                        mDataCheck.clear();
                        mDataCheck.addAll(integers);
                        mAdapterCheck.notifyDataSetChanged();
                        setCheckTxt();
                        giftProcess(integers);
                        // The report is shown when the target is past 21 days or finished, and
                        // only while the page is visible.
                        showReport((DataUtil.isSuper21Day(mTargetBean.startTime) || clickFinish21) && isVisible);
                        show21Success();
                    }
                });
    }

    /**
     * Day numbers shown are 1-based (index + 1). On the first day the surpass and max-streak texts
     * are hidden. Later days show the current and longest streak computed from mDataCheck, plus
     * the stored surpass count when positive. Clearing both flags at the end closes the tap or
     * supplement cycle that started the rebuild.
     */
    private void setCheckTxt() {
        int index = HabitRecordBean.getTodayIndex(mTargetBean.startTime);
        mTvTheDay.setText(mTargetBean == null ? "" : mTargetBean.title + " " + getString(R.string.record_index, index + 1));
        if (index == 0) {
            mTvSurpass.setVisibility(View.GONE);
            mTvForDaysMax.setVisibility(View.GONE);
            mTvForDays.setText(R.string.record_first_day);
        } else {
            mTvForDays.setText(getString(R.string.record_for_days, CubeUtil.getDays(mDataCheck)));
            mTvForDaysMax.setText(getString(R.string.record_for_days_max, CubeUtil.getMaxCount(mDataCheck)));
            int surpass = SPUtils.getInstance().getInt("surpass_man" + mTargetBean.id, 0);
            mTvSurpass.setVisibility(surpass > 0 ? View.VISIBLE : View.GONE);
            if (surpass > 0) {
                mTvSurpass.setText(getString(R.string.record_surpass, surpass));
            }
            mTvForDaysMax.setVisibility(View.VISIBLE);
        }
        if (checkSoupFromClick) {
            checkSoupFromClick = false;
        }
        isSupplementing = false;
    }

    /**
     * Opens ReportActivity with the target as an extra.
     */
    private void startReportCheck() {
        Intent toReport = new Intent(getActivity(), ReportActivity.class);
        toReport.putExtra(ReportActivity.TARGET_INFO, mTargetBean);
        getActivity().startActivity(toReport);
    }

    /**
     * Only acts when show is true. It hides the record info and the parent's soup text. The first
     * call inflates the stub and wires its report and restart buttons. For a visible gift target
     * it then shows the gift outcome and deletes the gift info on an interruption; otherwise it
     * opens the report directly. Later calls only unhide the inflated view.
     */
    private void showReport(boolean show) {
        if (show) {
            mLayoutRecord.setVisibility(View.GONE);
            ((HabitFragment) getParentFragment()).mTVSoup.setVisibility(View.GONE);
            if (mReport == null) {
                mReport = mStub.inflate();
                mReport.findViewById(R.id.report).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startReportCheck();
                    }
                });
                mReport.findViewById(R.id.restart).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRestartDialog();
                    }
                });
                if (isVisible && LocalData.getGiftTarget() == mTargetBean.id) {
                    int tagetContinuous = CubeUtil.getTargetContinuous(mDataCheck, HabitRecordBean.getTodayIndex(mTargetBean.startTime));
                    if (tagetContinuous == CubeUtil.check_intercept) {
                        GiftDialog.showIntercept(mActivity);
                        LocalData.realDeleteGiftInfo();
                    } else if (tagetContinuous == CubeUtil.check_success) {
                        GiftDialog.showSuccess(mActivity);
                    }
                } else {
                    startReportCheck();
                }
            } else {
                mReport.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs after each rebuild. Once mDataCheck covers all TOTAL_DAYS for the gift target, a
     * visible page shows the success dialog when the continuity check succeeds.
     */
    private void show21Success() {
        if (mDataCheck.size() == HabitRecordBean.TOTAL_DAYS && LocalData.getGiftTarget() == mTargetBean.id) {
            int tagetContinuous = CubeUtil.getTargetContinuous(mDataCheck, HabitRecordBean.getTodayIndex(mTargetBean.startTime));
            if (isVisible && tagetContinuous == CubeUtil.check_success) {
                GiftDialog.showSuccess(mActivity);
            }
        }
    }

    /**
     * Asks for confirmation, then hands the target id and task to NetUtil.replaceToServer.
     */
    private void showRestartDialog() {
        BottomDialog.creat(getActivity()).setTitleId(R.string.habit_manage_restart_qa)
                .setContentId(R.string.habit_manage_restart_tips)
                .setListener(new Runnable() {

                    @Override
                    public void run() {
                        NetUtil.replaceToServer(mTargetBean.id, mTargetBean.id, task);
                    }
                })
                .show();
    }

    /**
     * Undoes showReport and clears clickFinish21, so habit taps and supplements work again.
     */
    public void hideReport() {
        if (mReport != null) {
            mReport.setVisibility(View.GONE);
        }
        ((HabitFragment) getParentFragment()).mTVSoup.setVisibility(View.VISIBLE);
        mLayoutRecord.setVisibility(View.VISIBLE);
        clickFinish21 = false;
    }

    /**
     * Posts the feature hint at most once per call: as soon as any habit has a not-recorded day
     * before today. It does nothing once the target is finished or after the hint's button has
     * stored "supplement_feature" as true.
     */
    private void checkSupplementFeature(List<HabitRecordBean> habits) {
        if (clickFinish21 || SPUtils.getInstance().getBoolean("supplement_feature", false)) return;
        int index = HabitRecordBean.getTodayIndex(mTargetBean.startTime);
        for (HabitRecordBean r : habits) {
            for (int i = 0; i < index; i ++) {
                if (r.records[i] == HabitRecordBean.STATE_NOT_RECORDED) {
                    handler.sendEmptyMessage(SHOW_SUPPLEMENT_FEATURE);
                    return;
                }
            }
        }
    }

    /**
     * The listener stores the acknowledgement, so checkSupplementFeature stops posting the hint
     * afterwards.
     */
    private void showSupplementFeatureDlg(Context context) {
        NewFeatureDlg.creat(context)
                .setTitle(context.getString(R.string.supplement_feature))
                .setContentGravity(Gravity.LEFT)
                .setContentId(R.string.supplement_feature_summary)
                .setRightTv(R.string.supplement_feature_btn)
                .setImg(R.drawable.supplement)
                .setCanDismiss(true)
                .setListener(new Runnable() {
                    @Override
                    public void run() {
                        SPUtils.getInstance().put("supplement_feature", true);
                    }
                })
                .show();
    }

    /**
     * The remaining count is read once, when the bubble is built. OK is disabled at 0 and also
     * checked again on click. A confirmed supplement marks the day recorded on the RecordView's
     * own bean, saves it and stores the count minus one. The day is shown 1-based, as index + 1.
     */
    private void showSupplementDialog(View v, int y, int index, String name) {
        Context context = getActivity();
        int s_num = SPUtils.getInstance().getInt("supplement_use_num", DataUtil.MAX_SUPPLEMENT_NUM);
        SupplementBubbleDialog dialog = (SupplementBubbleDialog) new SupplementBubbleDialog(context)
                .setPosition(BubbleDialog.Position.TOP)
                .setClickedView(v)
                .setRelativeOffset(y);
        dialog.setClickListener(new SupplementBubbleDialog.OnClickListener() {
            @Override
            public void onClick(String msg) {
                if (msg.equals(context.getString(R.string.habit_manage_ok)) && s_num > 0) { //修改数据 更新本地
                    // Set before the save so the rebuild that follows skips the refill logic.
                    isSupplementing = true;
                    HabitRecordBean habitRecordBean = ((RecordView)v).getHabitRecordBean();
                    habitRecordBean.records[index] = HabitRecordBean.STATE_RECORDED;
                    AppDB.get().insert(habitRecordBean);
                    SPUtils.getInstance().put("supplement_use_num", s_num - 1);
                }
                dialog.dismiss();
            }
        });
        dialog.setContent(context.getString(R.string.supplement_bubble_1, name, String.valueOf(index + 1)));
        dialog.setContent2(context.getString(R.string.supplement_bubble_2, s_num));
        dialog.setOkBtnEnabled(s_num != 0);
        dialog.show();
    }

    /**
     * Created with the constructing thread's looper; updateCheckList and checkSupplementFeature
     * post to it. For the soup codes, msg.obj carries clickAllCard as a Boolean.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SOUP_CLICK_MSG:
                    if ((boolean)msg.obj) {
                        ((HabitFragment) getParentFragment()).soupClick(mTargetBean.id, true);
                    } else {
                        ((HabitFragment) getParentFragment()).soupCancel(mTargetBean.id);
                    }
                    break;
                case SOUP_UPDATE_MSG:
                    if ((boolean) msg.obj) {
                        ((HabitFragment) getParentFragment()).soupClick(mTargetBean.id, false);
                    } else {
                        ((HabitFragment) getParentFragment()).soupCancel(mTargetBean.id);
                    }
                    break;
                case SHOW_SUPPLEMENT_FEATURE:
                    showSupplementFeatureDlg(getActivity());
                    break;
            }
        }
    };

    /**
     * Kept as a field because SharedPreferences holds registered listeners only weakly. It watches
     * the "spUtils" file for "key_gift_target" changes and is registered only between onResume and
     * onPause, so it refreshes the gift UI only while the page is resumed.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if ("key_gift_target".equals(key)) {
                        giftUiUpdate();
                    }

                }
            };

    @Override
    public void onResume() {
        getContext().getSharedPreferences("spUtils", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(mListener);
        super.onResume();
    }

    @Override
    public void onPause() {
        getContext().getSharedPreferences("spUtils", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(mListener);
        super.onPause();
    }

    /**
     * Id 0 never counts as a gift target. A resource id of 0 clears the icon image, and the gift
     * text shows only when this is not the gift target.
     */
    private void giftUiUpdate() {
        int giftTarget = SPUtils.getInstance().getInt("key_gift_target", 0);
        isGiftTarget = giftTarget != 0 && giftTarget == mTargetBean.id;
        iv_gift.setImageResource(isGiftTarget ? R.drawable.gift_green : 0);
        tv_gift.setVisibility(isGiftTarget ? View.GONE : View.VISIBLE);
    }

    /**
     * Looks for the first unchecked day. If it is the last entry (today), the streak is still
     * open, e.g. [1,1,-1] keeps the green icon. An earlier gap, e.g. [1,-1,1], greys the icon,
     * shows the interruption dialog, deletes the gift info and refreshes the gift UI. With no gap,
     * a full TOTAL_DAYS list shows the finish icon, otherwise green.
     */
    private void giftProcess(List<Integer> integers) {
        if (isGiftTarget) {
            boolean check= false;
            int index= 0;
            for (int i = 0; i < integers.size(); i ++) {
                if (integers.get(i) == -1) {
                    check = true;
                    index = i;
                    break;
                }
            }
            if (check) { //连接被打断
                if (integers.size() == index + 1) {//当天打断取消
                    iv_gift.setImageResource(R.drawable.gift_green);
                } else {
                    iv_gift.setImageResource(R.drawable.gift_gray);
                    GiftDialog.showIntercept(mActivity);
                    LocalData.realDeleteGiftInfo();
                    giftUiUpdate();
                }
            } else { //21
                if (integers.size() == HabitRecordBean.TOTAL_DAYS) {
                    iv_gift.setImageResource(R.drawable.gift_finish);
                } else {
                    iv_gift.setImageResource(R.drawable.gift_green);
                }
            }

        }
    }
}
