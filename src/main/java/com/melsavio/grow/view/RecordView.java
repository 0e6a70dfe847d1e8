/*
 * Draws one habit's record column. setData turns a HabitRecordBean's records into bottom-up
 * rectangles for each non-default day. onDraw fills those rectangles by state, outlines the slots
 * after todayIndex, and writes CubeUtil.getDays(records) above the topmost rectangle.
 * getClickIndex maps a touch y back to the record index. Sizes come from CubeUtil, and the
 * measured height reserves one slot beyond itemSize.
 */
package com.melsavio.grow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.util.CubeUtil;
import com.melsavio.grow.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class RecordView extends View {
    List<RectWrapper> data = new ArrayList<>();
    /**
     * Slot size and gap are read from CubeUtil once, when the view is constructed.
     */
    int itemW = CubeUtil.getItem().x;
    int itemH = CubeUtil.getItem().y;
    int offset = CubeUtil.getOffset();
    int width;
    int high;
    HabitRecordBean habitRecordBean;
    /** Set by the two-argument setData: the days after it are drawn as outlines. */
    int todayIndex = -1;

    Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint unCheckPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint mPaintTv = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint comingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RecordView(Context context) {
        this(context, null);
    }

    public RecordView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        checkPaint.setColor(Color.parseColor("#08DF88"));
        unCheckPaint.setColor(Color.parseColor("#3908DF88"));
        comingPaint.setColor(Color.parseColor("#08DF88"));
        comingPaint.setStyle(Paint.Style.STROKE);
        comingPaint.setStrokeWidth(UIUtil.dp2px(1));

        mPaintTv.setColor(Color.parseColor("#08DF88"));
        mPaintTv.setTextAlign(Paint.Align.CENTER);
        mPaintTv.setStyle(Paint.Style.FILL);
        mPaintTv.setStrokeWidth(16);
        mPaintTv.setTextSize(UIUtil.dp2px(12));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = itemW;
        high = (itemH + offset) * (CubeUtil.itemSize + 1);
        setMeasuredDimension(itemW, high);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < data.size(); i++) {
            RectWrapper rectWrapper = data.get(i);
            if (rectWrapper.rect != null) {
                // Only STATE_RECORDED is filled solid; every other non-default state gets the
                // translucent paint.
                canvas.drawRect(rectWrapper.rect, rectWrapper.state == HabitRecordBean.STATE_RECORDED ? checkPaint : unCheckPaint);
            }

        }
        // The inset is half the stroke width, so the centred stroke stays inside the slot bounds.
        float inset = comingPaint.getStrokeWidth() / 2;
        // The loop guard also tests todayIndex, so the default of -1 outlines nothing; with
        // todayIndex 4 and itemSize 7, slots 5 and 6 are outlined.
        for (int i = todayIndex + 1; todayIndex >= 0 && i < CubeUtil.itemSize; i++) {
            int top = high - (itemH + offset) * (i + 1);
            canvas.drawRect(inset, top + inset, itemW - inset, top + itemH - inset, comingPaint);
        }
        // Drawn once setData has placed at least one nonzero record. The text is centred and sits
        // offset above the topmost drawn rect.
        if (!data.isEmpty()) {
            canvas.drawText(CubeUtil.getDays(habitRecordBean.records), width / 2, data.get(data.size() - 1).rect.top - offset, mPaintTv);
        }
    }

    /**
     * Returns {records index of the day, rect bottom, state}, or {-1, 0, 0} when nothing is hit.
     */
    public int[] getClickIndex(float pos_y) {
        int[] ret = {-1, 0, 0};

        // Each rect's hit band is widened by half the gap; with offset 4, a rect spanning 280..290
        // accepts taps from 278 to 292.
        int margin = offset / 2;
        // With a zero or negative gap, no tap ever counts as a hit.
        if (offset <= 0) return ret;
        // Rects are tested in record order, and the first match is returned.
        for (int i = 0; i < data.size(); i++) {
            Rect rect = data.get(i).rect;
            if (rect != null) {
                if (pos_y >= rect.top - margin && pos_y <= rect.bottom + margin) {
                    ret[0] = data.get(i).index;
                    ret[1] = rect.bottom;
                    ret[2] = data.get(i).state;
                    return ret;
                }
            }
        }

        return ret;
    }

    public int getItemH() {
        // This is the stride between consecutive slots: one bar plus its gap.
        return itemH + offset;
    }

    public String getTitle() {
        // setData must have been called first, otherwise habitRecordBean is null.
        if (!TextUtils.isEmpty(habitRecordBean.title)) {
            return habitRecordBean.title;
        }
        return "";
    }

    public void setData(HabitRecordBean bean) {
        this.habitRecordBean = bean;
        // high is recomputed here because setData can run before onMeasure, and the rect positions
        // depend on it.
        high = (itemH + offset) * (CubeUtil.itemSize + 1);
        data.clear();
        for (int i = 0; i < bean.records.length; i++) {
            // Default-state days get no rect, so positions in data differ from positions in
            // records; RectWrapper.index keeps the original records index for getClickIndex.
            if (bean.records[i] != HabitRecordBean.STATE_DEFAULT) {
                Rect rect = new Rect(0, high - (itemH + offset) * (i + 1), itemW, high - (itemH + offset) * (i + 1) + itemH);
                RectWrapper rectWrapper = new RectWrapper();
                rectWrapper.rect = rect;
                rectWrapper.state = bean.records[i];
                rectWrapper.index = i;
                data.add(rectWrapper);
            }
        }

        invalidate();
    }

    /**
     * As setData(bean), and the days after todayIndex, still to come, are outlined (the table's
     * legend).
     */
    public void setData(HabitRecordBean bean, int todayIndex) {
        // todayIndex is stored before setData, so the invalidate inside setData redraws with the
        // new outlines.
        this.todayIndex = todayIndex;
        setData(bean);
    }

    class RectWrapper {
        Rect rect;
        int state;
        int index;
    }

    public HabitRecordBean getHabitRecordBean() {
        return habitRecordBean;
    }
}
