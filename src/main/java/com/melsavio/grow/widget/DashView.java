/*
 * Draws a 1dp-wide vertical dashed line whose height is worked out during measuring from the start
 * time of the target chosen by setTargetId. The line runs down the view's centre over the whole
 * measured height.
 */
package com.melsavio.grow.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.util.CubeUtil;
import com.melsavio.grow.util.DataUtil;
import com.melsavio.grow.util.UIUtil;

/**
 * 习惯页习惯状态虚线
 */

public class DashView extends View {
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Read only in onMeasure, and setTargetId requests no layout, so a change shows at the next
     * measure pass; it is 0 until set.
     */
    private int targetId;

    public DashView(Context context) {
        this(context, null);
    }

    public DashView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // 3px stroke, dashed 2dp on and 2dp off from phase 0.
        mPaint.setColor(Color.parseColor("#08DF88"));
        mPaint.setStrokeWidth(3);
        mPaint.setPathEffect(new DashPathEffect(new float[]{UIUtil.dp2px(2),
                UIUtil.dp2px(2)}, 0));
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; an unknown target gives height 0.
        TargetBean targetBean = DataUtil.getTarget(targetId);
        int height = 0;
        if (targetBean != null) {
            long sTime = targetBean.startTime;
            // E.g. total 1000, record 400, 32dp as 96px and item y 200 give 304px; a negative
            // result becomes 0.
            height = Math.max(0, CubeUtil.getTotalHeight()
                    - CubeUtil.getRecordHeight(sTime)
                    - UIUtil.dp2px(32)
                    - CubeUtil.getItem().y);
            // When getTodayIndex is below 20, the height is raised to at least 12dp.
            if (HabitRecordBean.getTodayIndex(sTime) < 20) {
                height = Math.max(height, UIUtil.dp2px(12));
            }
        }
        setMeasuredDimension(UIUtil.dp2px(1), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setLayerType(LAYER_TYPE_SOFTWARE, null);    //去除硬件加速
        // Integer halving centres the line, e.g. width 3px draws at x 1.
        canvas.drawLine(getMeasuredWidth() / 2, 0, getMeasuredWidth() / 2, getMeasuredHeight(), mPaint);
    }
}
