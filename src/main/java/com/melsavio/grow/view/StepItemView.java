package com.melsavio.grow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melsavio.grow.R;

/**
 * One step of the staircase. Progress below 0 is a day not reached yet (step_null); from 0 the
 * step is unchecked (step_uncheck) and the checked image (step_check) fills it from the bottom by
 * the share of habits checked that day, so 1 is a fully checked step.
 */
public class StepItemView extends ImageView {
    private final Drawable mCheck;
    private float mProgress = -1;

    public StepItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCheck = ContextCompat.getDrawable(context, R.drawable.step_check);
        setScaleType(ScaleType.FIT_XY);
    }

    public void setProgress(float progress) {
        mProgress = progress;
        setImageResource(progress < 0 ? R.drawable.step_null : R.drawable.step_uncheck);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mProgress > 0 && mCheck != null) {
            int w = getWidth();
            int h = getHeight();
            canvas.save();
            canvas.clipRect(0, h - h * Math.min(mProgress, 1f), w, h);
            mCheck.setBounds(0, 0, w, h);
            mCheck.draw(canvas);
            canvas.restore();
        }
    }
}
