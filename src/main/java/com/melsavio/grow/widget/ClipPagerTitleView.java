/*
 * Draws one line of text centred in the view, then draws it again in a second colour, clipped to a
 * horizontal band given as fractions of the width, so the band can sweep across the text as the
 * pager scrolls. onEnter and onLeave set that band and redraw. onMeasure sizes the view from the
 * text plus padding, which is why setText and setTextSize also request a new layout.
 */
package com.melsavio.grow.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.melsavio.grow.util.UIUtil;

/**
 * A title of a CommonNavigator: the text in the text colour, and, where the indicator covers it,
 * in the clip colour, so the part of the text over the moving indicator changes colour with it.
 */
public class ClipPagerTitleView extends View implements CommonNavigator.IPagerTitleView {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mPadding = UIUtil.dp2px(10);
    private String mText = "";
    private int mTextColor;
    private int mClipColor;
    // The covered part, as fractions of the width.
    private float mClipStart;
    /**
     * The band runs from mClipStart to mClipEnd. Both start at 0, so a fresh view draws no band,
     * and onDraw skips any band whose end is not past its start.
     */
    private float mClipEnd;

    public ClipPagerTitleView(Context context) {
        super(context);
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        invalidate();
    }

    public void setClipColor(int color) {
        mClipColor = color;
        invalidate();
    }

    /**
     * Size in pixels.
     */
    public void setTextSize(float size) {
        mPaint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    @Override
    public void onEnter(float enterPercent) {
        mClipStart = 0;
        // Covers from the left edge to enterPercent; for example, 0.3 covers the left 30% of the
        // width.
        mClipEnd = enterPercent;
        invalidate();
    }

    @Override
    public void onLeave(float leavePercent) {
        // Covers from leavePercent to the right edge; onLeave(1) gives an empty band.
        mClipStart = leavePercent;
        mClipEnd = 1;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Padding is added on both sides horizontally but only once vertically: with mPadding at
        // 20 px, text 80.2 px wide gives 81 + 40 = 121 px.
        int w = (int) Math.ceil(mPaint.measureText(mText)) + 2 * mPadding;
        int h = (int) Math.ceil(fm.descent - fm.ascent) + mPadding;
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float x = (getWidth() - mPaint.measureText(mText)) / 2;
        // Ascent is negative, so subtracting descent and ascent and halving puts the baseline
        // where the text's ascent-to-descent box is vertically centred.
        float y = (getHeight() - fm.descent - fm.ascent) / 2;
        mPaint.setColor(mTextColor);
        canvas.drawText(mText, x, y, mPaint);
        if (mClipEnd > mClipStart) {
            // save and restore keep the clip from reaching later drawing on this canvas.
            canvas.save();
            canvas.clipRect(getWidth() * mClipStart, 0, getWidth() * mClipEnd, getHeight());
            mPaint.setColor(mClipColor);
            canvas.drawText(mText, x, y, mPaint);
            canvas.restore();
        }
    }
}
