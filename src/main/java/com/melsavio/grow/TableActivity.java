/*
 * Shows one target's habits as a grid of record views, with a "today" marker placed over the grid
 * and a three-swatch legend. openTableActivity hands the target over through both a static field
 * and the Intent, and onCreate reads it back. setRecyclerView binds the adapter to mData while
 * mData is still empty. Each onResume runs updateUI, which reloads the habits off the main thread,
 * refills mData in place, widens the grid and then calls updateCheckList. The first record view to
 * finish layout fixes recordLeft and positions the marker through setTodayLayout.
 */
package com.melsavio.grow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.grow.base.BaseActivity;
import com.melsavio.grow.base.CommonAdapterRV;
import com.melsavio.grow.base.ViewHolderRV;
import com.melsavio.grow.data.AppDB;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.util.CubeUtil;
import com.melsavio.grow.util.DataUtil;
import com.melsavio.grow.util.RxUtil;
import com.melsavio.grow.view.RecordView;
import com.rxjava.rxlife.RxLife;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

public class TableActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "TargetPageFrgmt";
    /**
     * Kept so updateUI can change the span count after the records arrive, without building a new
     * layout manager.
     */
    private GridLayoutManager mManager;
    private RecyclerView mRv;
    private CommonAdapterRV mAdapterHabit;
    /**
     * The adapter holds this exact list, so updateUI clears and refills it rather than assigning a
     * new one; a new list would leave the adapter showing the old data.
     */
    private List<HabitRecordBean> mData = new ArrayList<>();
    /**
     * One entry for each day index from 0 to today: 1 if any habit is recorded that day, otherwise
     * -1.
     */
    private List<Integer> mDataCheck = new ArrayList<>();
    private boolean clickAllCard = false;
    private TextView tvToday;
    private TextView tv_target, tv1, tv2, tv3;

    /**
     * Set by openTableActivity and read back from the Intent in onCreate, so a screen the system
     * recreates keeps it. setRecyclerView and updateCheckList read startTime from it without a
     * null check, so the activity must be opened through that method.
     */
    static TargetBean mTargetBean;

    public static void openTableActivity(Activity activity, TargetBean targetBean) {
        Intent intent = new Intent(activity, TableActivity.class);
        // Stored before startActivity so the static is set even before onCreate runs.
        mTargetBean = targetBean;
        intent.putExtra("target_info", targetBean);
        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTargetBean = getIntent().getParcelableExtra("target_info");
        // Window features must be requested before setContentView; Android throws if this call
        // comes after the content is set.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.activity_table);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener((v) -> onBackPressed());
        // initView builds the adapter over the still-empty mData; the rows only appear once
        // onResume loads data.
        initView();
        initHint();
    }

    private void initView() {
        mRv = findViewById(R.id.habit_rv);
        tvToday = findViewById(R.id.tv_today);
        tv_target = findViewById(R.id.tv_target);
        setRecyclerView();
    }

    /**
     * Draws three 200x100 swatches with the same green: an outline with a 14-pixel stroke, a
     * translucent fill and a solid fill. Each one is set as the left compound drawable of tv1, tv2
     * and tv3.
     */
    private void initHint() {
        tv1 = findViewById(R.id.tv1);
        tv2 = findViewById(R.id.tv2);
        tv3 = findViewById(R.id.tv3);

        Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint3.setColor(Color.parseColor("#08DF88"));
        paint2.setColor(Color.parseColor("#3908DF88"));

        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The stroke is centred on the rectangle's edge, so about half of it falls outside the
        // bitmap and the visible border is roughly 7 pixels wide.
        paint1.setStyle(Paint.Style.STROKE);
        paint1.setStrokeWidth(14);
        paint1.setColor(Color.parseColor("#08DF88"));
        int h = 100;
        int w = 200;
        Bitmap bitmap1 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(bitmap1);
        Rect rect1 = new Rect(0, 0, w, h);
        canvas1.drawRect(rect1, paint1);
        tv1.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(bitmap1), null, null, null);


        Bitmap bitmap2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(bitmap2);
        Rect rect2 = new Rect(0, 0, w, h);
        canvas2.drawRect(rect2, paint2);
        tv2.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(bitmap2), null, null, null);


        Bitmap bitmap3 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas3 = new Canvas(bitmap3);
        Rect rect3 = new Rect(0, 0, w, h);
        canvas3.drawRect(rect3, paint3);
        tv3.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(bitmap3), null, null, null);
    }

    /**
     * Places tvToday so its right edge sits at leftMax and its top is a whole number of rows down.
     * For example, itemSize 30, todayIndex 5, itemH 20 and offset 10 give (30-5)*20 - 10/2 = 495.
     */
    public void setTodayLayout(int leftMax, RecordView recordView) {
        int todayIndex = HabitRecordBean.getTodayIndex(mTargetBean.startTime);

        int offSetTop = CubeUtil.getOffset();
        int itemH = recordView.getItemH();

        int marginTop = (CubeUtil.itemSize - todayIndex) * itemH - offSetTop / 2;

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tvToday.getLayoutParams();
        // If tvToday has not been laid out yet, getWidth returns 0 and the label starts exactly at
        // leftMax.
        layoutParams.leftMargin = leftMax - tvToday.getWidth();
        layoutParams.topMargin = marginTop;
        tvToday.setLayoutParams(layoutParams);
    }


    @Override
    public void onClick(View v) {
        v.getId();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume picks up records changed on other screens.
        updateUI();
    }


    /**
     * The value -1 means the marker has not been placed yet. setRecyclerView resets it so that a
     * new adapter positions the marker again.
     */
    int recordLeft;

    void setRecyclerView() {
        // Computed once here and captured by every convert call, so all rows use the same today
        // index for as long as this adapter lives.
        int todayIndex = HabitRecordBean.getTodayIndex(mTargetBean.startTime);
        // GridLayoutManager rejects a span count below 1, and mData is empty on the first call, so
        // the minimum keeps this valid.
        int maxSpanCount = Math.max(mData.size(), 1);
        recordLeft = -1;
        // The span count equals the number of habits, so every habit occupies one column of a
        // single row.
        mRv.setLayoutManager(mManager = new GridLayoutManager(this, maxSpanCount));
        mRv.setAdapter(mAdapterHabit = new CommonAdapterRV<HabitRecordBean>(this, mData, R.layout.item_habit_list) {
            @Override
            public void convert(ViewHolderRV holder, HabitRecordBean bean) {
                ImageView ivHabbit = holder.getView(R.id.icon);
                RecordView recordView = holder.getView(R.id.record);

                recordView.setData(bean, todayIndex);
                recordView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning false leaves the event unconsumed, so the view's normal touch
                        // and click handling still runs.
                        return false;
                    }
                });

                // Position the "today" marker once, using the first laid-out record view
                recordView.post(new Runnable() {
                    @Override
                    public void run() {
                        int[] loc = new int[2];
                        recordView.getLocationInWindow(loc);
                        // Only the first posted run to execute sets the marker; later binds see
                        // recordLeft already set and skip it.
                        if (recordLeft == -1) {
                            recordLeft = loc[0];
                            setTodayLayout(recordLeft, recordView);
                        }
                    }
                });

                DataUtil.loadImg(bean.icon, ivHabbit);
                holder.setText(R.id.tv_name, bean.title);
            }
        });
    }


    //刷新习惯列表
    private void updateUI() {
        // With no target, id 0 is queried.
        AppDB.get().getHabitDao().getTargetAllData(mTargetBean == null ? 0 : mTargetBean.id)
                .compose(RxUtil.scheduleF())
                .as(RxLife.as(this))
                .subscribe(new Consumer<List<HabitRecordBean>>() {
                    @Override
                    public void accept(List<HabitRecordBean> habitRecordBeans) throws Exception {
                        // A null or empty result leaves mData and the grid as they were, instead
                        // of clearing them.
                        if (habitRecordBeans != null && !habitRecordBeans.isEmpty()) {
                            mData.clear();
                            mData.addAll(habitRecordBeans);
                            // The span count is set before the notify call, so the refreshed items
                            // are laid out across the new number of columns.
                            mManager.setSpanCount(mData.size());
                            mAdapterHabit.notifyDataSetChanged();
                            updateCheckList(mData);
                        }

                    }
                });
    }

    private int s_tmp_num;

    /**
     * Builds mDataCheck from day 0 up to today. Example: today index 2 gives range(0, 3); if only
     * one habit has records[1] equal to STATE_RECORDED, the result is [-1, 1, -1]. Every records
     * array must be longer than today's index, or the lookup throws.
     */
    private void updateCheckList(List<HabitRecordBean> habitRecordBeans) {
        s_tmp_num = 0;
        // A today index of -1 gives a count of 0 and an empty list; anything lower makes range
        // throw.
        Observable.range(0, HabitRecordBean.getTodayIndex(mTargetBean.startTime) + 1)
                .map(new Function<Integer, Integer>() {
                    @Override
                    public Integer apply(Integer integer) throws Exception {
                        int state = -1;
                        for (HabitRecordBean bean : habitRecordBeans) {
                            if (bean.records[integer] == HabitRecordBean.STATE_RECORDED) {
                                state = 1;
                                break;
                            }
                        }
                        return state;
                    }
                })
                .toList()
                .compose(RxUtil.scheduleS())
                .as(RxLife.as(this))
                .subscribe(new Consumer<List<Integer>>() {
                    @Override
                    public void accept(List<Integer> data) throws Exception {
                        mDataCheck.clear();
                        mDataCheck.addAll(data);
                        // The title is set only after the check list has been rebuilt.
                        tv_target.setText(mTargetBean == null ? "" : mTargetBean.title);
                    }
                });

    }
}
