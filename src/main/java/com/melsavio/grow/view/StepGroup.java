/*
 * A custom FrameLayout that draws a staircase of daily habit steps and places marker views (a
 * figure, a "today" label, a hold-on caption, an indicator ring, a gift and a day-21 marker) on
 * it. updateStepUI loads the step progress for a TargetBean through StepUtil, refills the list
 * behind the RecyclerView and moves the figure and caption to today's step. Tapping an eligible
 * step opens a StepSupplementDialog; its callback writes the new progress back through
 * attendanceUpdateStep, which saves it and runs updateStepUI again. The other public methods move
 * or show overlays and can be called in any order once the view is built.
 */
package com.melsavio.grow.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.grow.R;
import com.melsavio.grow.base.CommonAdapterRV;
import com.melsavio.grow.base.ViewHolderRV;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.data.bean.TargetStepInfo;
import com.melsavio.grow.util.CubeUtil;
import com.melsavio.grow.util.DataUtil;
import com.melsavio.grow.util.SPUtils;
import com.melsavio.grow.util.StepUtil;
import com.melsavio.grow.util.UIUtil;
import com.melsavio.grow.widget.StepSupplementDialog;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Every overlay is placed from one anchor per step index i: x = i * offsetH + image.x / 2 and y =
 * (itemSize - 1 - i) * offsetV + image.y / 2, so higher indices sit further right and higher up.
 * For example, with offsetH 40, image.x 30 and i 3, x is 120 + 15 = 135; for i = itemSize - 1 the
 * row term is zero and y is just image.y / 2.
 */
public class StepGroup extends FrameLayout {
    private Context mCtx;
    private TextView tvToday;
    private TextView tvHoldOn;
    private ImageView ivIndicator;
    private ImageView ivHuman;
    private ImageView gift;
    private ImageView iv_21;
    private RecyclerView mRvCheck;
    /**
     * The list instance handed to the adapter; updateStepUI clears and refills it in place and
     * then notifies the adapter. Values below 0 mark empty steps, 0 an unchecked step and values
     * above 0 a checked one.
     */
    private List<Float> mDataCheck = new ArrayList<>();
    private CommonAdapterRV mAdapterCheck;
    private TargetBean mTarget;
    /**
     * Gates the supplement dialog on step clicks; expire21Show turns it off and expire21Restart
     * turns it back on.
     */
    private boolean isCanattendance = true;

    public StepGroup(Context context) {
        this(context, null);
    }

    public StepGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCtx = context;
        // The layout must be inflated into this view before initView, because initView looks up
        // every child by id.
        LayoutInflater.from(context).inflate(R.layout.view_step_group, this);
        initView();
    }

    /**
     * Also stores the target in mTarget, which the click handler and attendanceUpdateStep depend
     * on, so this must run before any step can be supplemented.
     */
    public void updateStepUI(TargetBean targetBean) {
        mTarget = targetBean;
        TargetStepInfo stepInfo = StepUtil.getStepInfo(targetBean);
        Logger.w("step = " + stepInfo);
        mDataCheck.clear();
        mDataCheck.addAll(stepInfo.stepProgressData);
        mAdapterCheck.notifyDataSetChanged();
        // Runs after the list is refilled because the hold-on caption counts days from mDataCheck.
        setHumanLayout(targetBean);
    }

    public void setTodayLayout(int dayIndex) {
        ViewGroup.MarginLayoutParams tvTodayParams = (ViewGroup.MarginLayoutParams) tvToday.getLayoutParams();
        // The label starts image.x to the right of step 0 and moves one offsetH per day, for
        // example image.x + 2 * offsetH on day 2.
        tvTodayParams.leftMargin = (int) (StepUtil.getImage().x + dayIndex * StepUtil.getOffsetH());
        boolean isLastDay = dayIndex == StepUtil.itemSize - 1;
        tvToday.setVisibility(isLastDay ? GONE : VISIBLE);
        // Uses itemSize - 2 rather than itemSize - 1, so the label sits one row above its step and
        // then a further 0.4 offsetV higher; on the last day it is hidden and gets a fixed top
        // margin.
        tvTodayParams.topMargin = isLastDay ? (int) (StepUtil.getOffsetV() * 1.2) : (int) (StepUtil.getImage().y + (StepUtil.itemSize - 2 - dayIndex) * StepUtil.getOffsetV() - 0.4 * StepUtil.getOffsetV());
        tvToday.setLayoutParams(tvTodayParams);
    }

    private void setHumanLayout(TargetBean targetBean) {
        int stepIndex = HabitRecordBean.getTodayIndex(targetBean.startTime);

        boolean isSuper21Day=DataUtil.isSuper21Day(targetBean.startTime);
        ViewGroup.MarginLayoutParams humanParams = (ViewGroup.MarginLayoutParams) ivHuman.getLayoutParams();
        int topX = (int) (stepIndex * StepUtil.getOffsetH() + StepUtil.getImage().x / 2);
        int topY = (int) ((StepUtil.itemSize - 1 - stepIndex) * StepUtil.getOffsetV() + StepUtil.getImage().y / 2);
        // Measuring with UNSPECIFIED gives the image's natural size even before the first layout
        // pass, so its width and height can be used for the margins below.
        ivHuman.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Anchors the figure's bottom-right corner near the step: its right edge ends half a step
        // to the right of the anchor and its bottom sits 0.2 offsetV above it.
        humanParams.leftMargin = topX - ivHuman.getMeasuredWidth() + (int) (StepUtil.getOffsetH() * 0.5);
        humanParams.topMargin = topY - ivHuman.getMeasuredHeight() - (int) (StepUtil.getOffsetV() * 0.2);
        ivHuman.setLayoutParams(humanParams);

        // The second caption argument is a per-target counter read from SPUtils under
        // "surpass_man" plus the target id, 0 when nothing is stored.
        int count = SPUtils.getInstance().getInt("surpass_man" + targetBean.id, 0);
        tvHoldOn.setVisibility(isSuper21Day?GONE:VISIBLE);
        // On the first day (index 0 or below) the caption shows the record_index string with 1;
        // otherwise it shows the day count from CubeUtil.getDaysStep and the stored counter.
        tvHoldOn.setText(stepIndex <= 0 ? mCtx.getString(R.string.record_index, 1) : mCtx.getString(R.string.step_hoid0n, String.valueOf(CubeUtil.getDaysStep(mDataCheck)), String.valueOf(count)));
        ViewGroup.MarginLayoutParams holdOnParams = (ViewGroup.MarginLayoutParams) tvHoldOn.getLayoutParams();
        // Measured after setText so the width reflects the new caption text.
        tvHoldOn.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Places the caption just left of the figure but never more than 7% of the screen width
        // past the left edge, since the lower bound is -(width * 0.14) * 0.5.
        holdOnParams.leftMargin = (int) Math.max(-(UIUtil.width() * 0.14) * 0.5, humanParams.leftMargin - tvHoldOn.getMeasuredWidth());
        // Limits the caption's right side to 85% of the screen width measured from the figure's
        // left margin.
        holdOnParams.rightMargin = (int) (UIUtil.width() * 0.85f - humanParams.leftMargin);
        holdOnParams.topMargin = humanParams.topMargin - tvHoldOn.getMeasuredHeight() / 2;
        tvHoldOn.setLayoutParams(holdOnParams);
        // The day-21 marker is repositioned on every figure update.
        show_iv_21();
    }

    /**
     * 显示指示圈
     */
    public void showIndicator(int checkDayIndex) {
        ivIndicator.setVisibility(VISIBLE);
        ViewGroup.MarginLayoutParams indicatorParams = (ViewGroup.MarginLayoutParams) ivIndicator.getLayoutParams();
        int topX = (int) (checkDayIndex * StepUtil.getOffsetH() + StepUtil.getImage().x / 2);
        int topY = (int) ((StepUtil.itemSize - 1 - checkDayIndex) * StepUtil.getOffsetV() + StepUtil.getImage().y / 2);
        ivIndicator.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The ring's right edge ends one full offsetH right of the anchor and its bottom sits 0.4
        // offsetV above it.
        indicatorParams.leftMargin = topX - ivIndicator.getMeasuredWidth() + (int) (StepUtil.getOffsetH());
        indicatorParams.topMargin = topY - ivIndicator.getMeasuredHeight() - (int) (StepUtil.getOffsetV() * 0.4);
        ivIndicator.setLayoutParams(indicatorParams);
    }

    /**
     * Locks the staircase: the caption is hidden, step clicks stop opening the supplement dialog
     * and the figure switches to the top-of-steps image.
     */
    public void expire21Show() {
        tvHoldOn.setVisibility(GONE);
        isCanattendance = false;
        ivHuman.setImageResource(R.drawable.step_human_top);
    }
    /**
     * Only the click flag is reset here; the figure image stays as expire21Show set it, and
     * tvHoldOn's visibility is next set by setHumanLayout or setHumanWithGift.
     */
    public void expire21Restart(){
        isCanattendance = true;
    }



    /**
     * 隐藏指示圈
     */
    public void hideIndicator() {
        ivIndicator.setVisibility(GONE);
    }

    void initView() {
        mDataCheck.clear();
        // Fills the list with itemSize placeholder steps of -1 so the staircase has its full
        // height before any target is loaded.
        for (int i = 0; i < StepUtil.itemSize; i++) {
            mDataCheck.add((float) -1);
        }
        tvToday = findViewById(R.id.tv_today);
        tvHoldOn = findViewById(R.id.tv_holdOn);
        ivHuman = findViewById(R.id.iv_human);
        mRvCheck = findViewById(R.id.rv);
        ivIndicator = findViewById(R.id.iv_check_indicator);
        gift=findViewById(R.id.iv_gift);
        iv_21=findViewById(R.id.iv_21);
        // The third argument requests a reversed layout, so index 0 is drawn at the bottom of the
        // vertical list.
        mRvCheck.setLayoutManager(new StepLayoutManager(mCtx, RecyclerView.VERTICAL, true));
        mAdapterCheck = new CommonAdapterRV<Float>(mCtx, mDataCheck, R.layout.item_step) {
            @Override
            public void convert(ViewHolderRV holder, Float bean) {
                StepItemView stepItemView = holder.getView(R.id.iv);
                stepItemView.setProgress(bean);
                // bean is captured when the row is bound, but the position is read when the click
                // happens. mTarget is only set by updateStepUI; a click on a placeholder step
                // before that opens nothing.
                holder.itemView.setOnClickListener(v -> {
                    if(isCanattendance && mTarget != null){
                        // The position is read at click time, so it matches the row's current
                        // place in the adapter rather than where it was when bound.
                        int clickPos = holder.getAdapterPosition();
                        int todayIndex = HabitRecordBean.getTodayIndex(mTarget.startTime);
                        // Only past, not fully completed days can be supplemented
                        if (clickPos != todayIndex && bean >= 0 && bean < 1) {
                            showSupplementDialog(clickPos);
                        }
                    }

                });
            }

            @Override
            public long getItemId(int position) {
                // Positions double as ids; together with setHasStableIds(true) this lets
                // RecyclerView keep each step view tied to its day across notifyDataSetChanged.
                return position;
            }
        };
        mAdapterCheck.setHasStableIds(true);
        mRvCheck.setAdapter(mAdapterCheck);
    }

    /**
     * Maps a step value to a drawable: 0 gives step_uncheck, any value above 0 gives step_check
     * and anything below 0, such as the -1 placeholder, keeps step_null.
     */
    private int getStepIcon(float state) {
        int icon = R.drawable.step_null;
        if (state == 0) {
            icon = R.drawable.step_uncheck;
        } else if (state > 0) {
            icon = R.drawable.step_check;
        }
        return icon;
    }

    public void attendanceUpdateStep(int checkIndex, float currProgress) {
        // Reads a fresh copy from StepUtil rather than mDataCheck, so the saved data is the stored
        // step info with one entry changed; mTarget must already be set and checkIndex must be
        // inside stepProgressData.
        TargetStepInfo stepInfo = StepUtil.getStepInfo(mTarget);
        stepInfo.stepProgressData.set(checkIndex, currProgress);
        StepUtil.saveStepInfo(mTarget.id, stepInfo);
        // Rereads the saved data, so the list, figure and caption all show the new progress.
        updateStepUI(mTarget);
    }

    private void showSupplementDialog(int dayIndex) {
        // The ring marks the day being edited while the dialog is open; the dismiss listener
        // removes it however the dialog closes.
        showIndicator(dayIndex);
        StepSupplementDialog dlg = new StepSupplementDialog(mCtx, mTarget, dayIndex);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                hideIndicator();
            }
        });
        dlg.setListener(new StepSupplementDialog.CallBack() {
            @Override
            public void setProcess(float process) {
                // dayIndex is captured here, so the progress chosen in the dialog always lands on
                // the step that was tapped.
                attendanceUpdateStep(dayIndex, process);
            }
        });
        dlg.show();
    }

    public void showGift(int checkDayIndex) {
        gift.setImageResource(R.drawable.gift_close);
        ViewGroup.MarginLayoutParams giftParams = (ViewGroup.MarginLayoutParams) gift.getLayoutParams();
        int topX = (int) (checkDayIndex * StepUtil.getOffsetH() + StepUtil.getImage().x / 2);
        int topY = (int) ((StepUtil.itemSize - 1 - checkDayIndex) * StepUtil.getOffsetV() + StepUtil.getImage().y / 2);
        gift.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        giftParams.leftMargin = topX - gift.getMeasuredWidth() + (int) (StepUtil.getOffsetH());
        // The closed gift's right edge is one offsetH right of the anchor; the top shifts down by
        // checkDayIndex * 0.3 truncated to whole pixels, for example 0 for index 3 and 3 for index
        // 10.
        giftParams.topMargin = topY - gift.getMeasuredHeight() - (int) (StepUtil.getOffsetV() * 0.2)+(int)(checkDayIndex*0.3);
        gift.setLayoutParams(giftParams);
        gift.setVisibility(VISIBLE);
    }

    public void showGiftSpecial(int checkDayIndex) {
        ViewGroup.MarginLayoutParams giftParams = (ViewGroup.MarginLayoutParams) gift.getLayoutParams();
        int topX = (int) (checkDayIndex * StepUtil.getOffsetH() + StepUtil.getImage().x / 2);
        int topY = (int) ((StepUtil.itemSize - 1 - checkDayIndex) * StepUtil.getOffsetV() + StepUtil.getImage().y / 2);
        gift.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Same anchor as showGift but the gift sits further right, 1.5 offsetH, and its bottom
        // rests on the anchor with no vertical lift.
        giftParams.leftMargin = topX - gift.getMeasuredWidth() + (int) (StepUtil.getOffsetH() * 1.5);
        giftParams.topMargin = topY - gift.getMeasuredHeight() ;
        gift.setLayoutParams(giftParams);
        gift.setImageResource(R.drawable.gift_close);
        gift.setVisibility(VISIBLE);
    }

    public void showGiftOpen(int  checkDayIndex) {
        ViewGroup.MarginLayoutParams giftParams = (ViewGroup.MarginLayoutParams) gift.getLayoutParams();
        int topX = (int) (checkDayIndex * StepUtil.getOffsetH() + StepUtil.getImage().x / 2);
        int topY = (int) ((StepUtil.itemSize - 1 - checkDayIndex) * StepUtil.getOffsetV() + StepUtil.getImage().y / 2);
        gift.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The open gift is moved to the left, its right edge one offsetH left of the anchor, and
        // raised 0.8 offsetV.
        giftParams.leftMargin = topX - gift.getMeasuredWidth() - (int) (StepUtil.getOffsetH());
        giftParams.topMargin = topY - gift.getMeasuredHeight() - (int) (StepUtil.getOffsetV() * 0.8);
        gift.setLayoutParams(giftParams);
        gift.setImageResource(R.drawable.gift_open);
        gift.setVisibility(VISIBLE);
    }
    public void hideGift() {
        gift.setVisibility(GONE);
    }
    /**
     * Alternative to setHumanLayout for when a gift is shown: the figure is shifted left of the
     * step and the caption is hidden only from the last step on, not by the 21-day check.
     */
    public void setHumanWithGift(TargetBean targetBean){
        int stepIndex = HabitRecordBean.getTodayIndex(targetBean.startTime);
        boolean isLastDay=stepIndex>=StepUtil.itemSize-1;
        ViewGroup.MarginLayoutParams humanParams = (ViewGroup.MarginLayoutParams) ivHuman.getLayoutParams();
        int topX = (int) (stepIndex * StepUtil.getOffsetH() + StepUtil.getImage().x / 2);
        int topY = (int) ((StepUtil.itemSize - 1 - stepIndex) * StepUtil.getOffsetV() + StepUtil.getImage().y / 2);
        ivHuman.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The figure's right edge ends a tenth of its own width left of the anchor, clearing room
        // for a gift on the step itself.
        humanParams.leftMargin = topX - (int)(ivHuman.getMeasuredWidth() *1.1);
        humanParams.topMargin = topY - ivHuman.getMeasuredHeight() - (int) (StepUtil.getOffsetV() * 0.4);
        ivHuman.setLayoutParams(humanParams);

        int count = SPUtils.getInstance().getInt("surpass_man" + targetBean.id, 0);
        tvHoldOn.setVisibility(isLastDay?GONE:VISIBLE);
        tvHoldOn.setText(stepIndex <= 0 ? mCtx.getString(R.string.record_index, 1) : mCtx.getString(R.string.step_hoid0n, String.valueOf(CubeUtil.getDaysStep(mDataCheck)), String.valueOf(count)));
        ViewGroup.MarginLayoutParams holdOnParams = (ViewGroup.MarginLayoutParams) tvHoldOn.getLayoutParams();
        tvHoldOn.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // No left clamp is applied here, and rightMargin is not touched, so it keeps whatever
        // value was last set on these layout params.
        holdOnParams.leftMargin =  humanParams.leftMargin - tvHoldOn.getMeasuredWidth();
        holdOnParams.topMargin = humanParams.topMargin - tvHoldOn.getMeasuredHeight() / 2;
        tvHoldOn.setLayoutParams(holdOnParams);
    }
    // Places the day-21 marker relative to the last step (index 20)
    public void show_iv_21(){
        ViewGroup.MarginLayoutParams iv21Params = (ViewGroup.MarginLayoutParams) iv_21.getLayoutParams();
        // Uses fixed index 20 instead of today's index, so the marker's place depends only on the
        // StepUtil geometry.
        int topX = (int) (20 * StepUtil.getOffsetH() + StepUtil.getImage().x / 2);
        int topY = (int) ((StepUtil.itemSize - 1 - 20) * StepUtil.getOffsetV() + StepUtil.getImage().y / 2);
        iv_21.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        iv21Params.leftMargin = topX - iv_21.getMeasuredWidth() + (int) (StepUtil.getOffsetH()*1.2);
        // The bottom is lifted 0.1 offsetV and then moved down a fixed 6 pixels, a shift that does
        // not scale with the offsets.
        iv21Params.topMargin = topY - iv_21.getMeasuredHeight() - (int) (StepUtil.getOffsetV() * 0.1)+6;
        iv_21.setLayoutParams(iv21Params);
    }


}
