/*
 * A bottom sheet lists, in a grid, the habits of one target that are not yet recorded for a given
 * day, and lets the user mark them. Each tap updates the habit bean's record for that day and
 * stores it in AppDB. The tap also shows a check mark and recomputes the day's step progress for
 * the CallBack. The habit list loads asynchronously in updateUI into mData, the list the adapter
 * shares. If every habit is already recorded, the sheet shows a toast and dismisses itself. The
 * title shows the 1-based day number and that day's date.
 */
package com.melsavio.grow.widget;

import android.animation.Animator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.grow.R;
import com.melsavio.grow.base.CommonAdapterRV;
import com.melsavio.grow.base.ViewHolderRV;
import com.melsavio.grow.data.AppDB;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.util.DataUtil;
import com.melsavio.grow.util.RxUtil;
import com.melsavio.grow.util.StepUtil;
import com.melsavio.utils.ui.ToastUtils;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class StepSupplementDialog extends BottomSheetDialog {
    TextView title;
    TextView content2;
    private GridLayoutManager mManager;
    RecyclerView mHabitsRv;
    CallBack callBack;
    Context context;

    private CommonAdapterRV mAdapterHabit;
    /**
     * mData is the adapter's own backing list, so it is cleared and refilled in place rather than
     * replaced. Habits already recorded for the day are kept in tmp, and tmpAll is rebuilt from
     * both lists on each progress report.
     */
    private List<HabitRecordBean> mData = new ArrayList<>();
    private List<HabitRecordBean> tmpAll = new ArrayList<>();
    private List<HabitRecordBean> tmp = new ArrayList<>();
    TargetBean mTargetBean;
    /**
     * dayIndex indexes each bean's records array and counts days from the target's startTime.
     */
    private int dayIndex;
    int s_num;

    public interface CallBack {
        void setProcess(float process);
    }

    /**
     * setRecyclerView must run before updateUI, because the load callback uses mManager and
     * mAdapterHabit. setTitle reads targetBean.startTime, so targetBean must be non-null.
     */
    public StepSupplementDialog(@NonNull Context context, TargetBean targetBean, int dayIndex) {
        super(context, R.style.BottomSheetDialog);
        setContentView(R.layout.dlg_step_supplement);
        this.context = context;
        this.dayIndex = dayIndex;

        title = findViewById(R.id.title);

        content2 = findViewById(R.id.content2);

        mHabitsRv = findViewById(R.id.habit_list_rv);

        setCanceledOnTouchOutside(true);
        setCancelable(true);
        // A dim amount of zero leaves the screen behind the sheet undimmed.
        getWindow().setDimAmount(0F);
        mTargetBean = targetBean;

        setRecyclerView();
        updateUI();
        setTitle();
    }

    @Override
    public void show() {
        super.show();
        getWindow().setBackgroundDrawable(null);
    }

    public static StepSupplementDialog creat(Context context, TargetBean targetBean, int dayIndex) {
        return new StepSupplementDialog(context, targetBean, dayIndex);
    }

    public StepSupplementDialog setTitleId(int id) {

        title.setText(id);
        return this;
    }

    public StepSupplementDialog setTitle(String content) {
        title.setText(content);
        return this;
    }

    public StepSupplementDialog setSupplementNum(int num) {
        return this;
    }

    public StepSupplementDialog setListener(CallBack callable) {
        this.callBack = callable;
        return this;
    }

    void setRecyclerView() {

        mHabitsRv.setLayoutManager(mManager = new GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false));
        mHabitsRv.setAdapter(mAdapterHabit = new CommonAdapterRV<HabitRecordBean>(context, mData, R.layout.supplement_item_habit_icon) {
            @Override
            public void convert(final ViewHolderRV holder, final HabitRecordBean bean) {
                ImageView icon = holder.getView(R.id.icon);
                ImageView iconMark = holder.getView(R.id.icon_check);
                DataUtil.loadImg(bean.icon, icon);
                iconMark.setVisibility(View.GONE);
                holder.setText(R.id.tv_name, bean.title);
                // A tap anywhere on the cell is forwarded to the icon's handler, so the whole cell
                // marks the habit.
                holder.setOnClickListener(R.id.item_layout, (v) -> icon.callOnClick());
                // This stops the holder from being rebound to another bean, so a check mark shown
                // by a tap stays on the cell of the habit it belongs to.
                holder.setIsRecyclable(false);
                holder.setOnClickListener(R.id.icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // For a target that DataUtil.isFreeze reports as frozen, taps do nothing
                        // at all, not even the animation.
                        if (DataUtil.isFreeze(mTargetBean.startTime)) {
                            return;
                        }
                        //打钩
                        if (bean.records[dayIndex] == HabitRecordBean.STATE_NOT_RECORDED) {
                            // The bean stays in mData after this change, so callbackProgress
                            // counts it through its updated records entry. A second tap skips this
                            // block and only replays the animation.
                            bean.records[dayIndex] = HabitRecordBean.STATE_RECORDED;
                            AppDB.get().insert(bean);
                            iconMark.setVisibility(View.VISIBLE);
                            callbackProgress();
                        }
                        // The reveal grows from the icon's center, radius 0 to 500 pixels, over
                        // 500 ms.
                        Animator animator = ViewAnimationUtils.createCircularReveal(icon, icon.getWidth() / 2, icon.getHeight() / 2, 0, 500f);
                        animator.setInterpolator(new AccelerateDecelerateInterpolator());
                        animator.setDuration(500);

                        animator.start();
                    }
                });
            }
        });
    }


    private void updateUI() {

        // With no target the query uses id 0.
        AppDB.get().getHabitDao().getTargetAllDataSingle(mTargetBean == null ? 0 : mTargetBean.id)
                .compose(RxUtil.scheduleS())
                .subscribe(new Consumer<List<HabitRecordBean>>() {
                    @Override
                    public void accept(List<HabitRecordBean> beans) throws Exception {
                        // An empty or null result leaves the grid empty and the sheet open.
                        if (beans == null || beans.isEmpty()) {
                            return;
                        }
                        mData.clear();
                        tmp.clear();
                        for (HabitRecordBean bean : beans) {
                            if (bean.records[dayIndex] == HabitRecordBean.STATE_NOT_RECORDED) {
                                mData.add(bean);
                            } else {
                                tmp.add(bean);
                            }
                        }
                        if (mData.size() == 0) {
                            ToastUtils.showToast(context, R.string.step_supplement_toast);
                            dismiss();
                        } else {
                            // Columns never exceed the number of habits. For example, 2 pending
                            // habits give 2 columns and 5 give 3.
                            mManager.setSpanCount(mData.size() < 3 ? mData.size() : 3);
                            mAdapterHabit.notifyDataSetChanged();
                        }
                    }
                });
    }

    private void setTitle() {

        String content1 = context.getString(R.string.step_supplement_title, String.valueOf(dayIndex + 1));
        // Day 0 is the target's start. For example, dayIndex 2 is startTime plus two ONE_DAY
        // steps, and the title shows day "3".
        long time = mTargetBean.startTime + dayIndex * HabitRecordBean.ONE_DAY;
        String dateString = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);


        title.setText(content1 + "(" + dateString + ")");

    }

    /**
     * tmp and mData are merged so StepUtil sees every habit of the target for the day, including
     * ones just recorded in this sheet.
     */
    private void callbackProgress() {
        tmpAll.clear();

        for (HabitRecordBean bean : tmp) {
            tmpAll.add(bean);
        }
        for (HabitRecordBean bean : mData) {
            tmpAll.add(bean);
        }

        float currProgress = StepUtil.getStepProgress(dayIndex, tmpAll);
        if (callBack != null) {
            callBack.setProcess(currProgress);
        }
    }
}
