/*
 * Hosts at most one CommonNavigator as its child and relays the three ViewPager page callbacks to
 * it, doing nothing while none is set. The nested LinePagerIndicator draws the navigator's bar. It
 * keeps the title bounds handed to it after each layout, and on each scroll callback it
 * interpolates the bar's left and right edges between the current title and the next. onDraw then
 * sets the bar's height and vertical place.
 */
package com.melsavio.grow.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.melsavio.grow.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a CommonNavigator and passes it the ViewPager's page callbacks; it can listen on the
 * pager itself.
 */
public class MagicIndicator extends FrameLayout implements ViewPager.OnPageChangeListener {
    /**
     * Null until setNavigator is called; every callback checks it first.
     */
    private CommonNavigator mNavigator;

    public MagicIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNavigator(CommonNavigator navigator) {
        // Setting the same navigator again does nothing, so it is not removed and re-added.
        if (mNavigator == navigator) return;
        // Drops the previous navigator along with any other child.
        removeAllViews();
        mNavigator = navigator;
        if (navigator != null) {
            addView(navigator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Register this object on the ViewPager so the navigator follows it.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mNavigator != null) {
            mNavigator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (mNavigator != null) {
            mNavigator.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mNavigator != null) {
            mNavigator.onPageScrollStateChanged(state);
        }
    }

    /**
     * A rounded bar, as wide as the title it is under, lineHeight tall and yOffset above the
     * bottom edge; between two titles it takes the in-between place and width.
     */
    public static class LinePagerIndicator extends View implements CommonNavigator.IPagerIndicator {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mLine = new RectF();
        /**
         * onPositionDataProvide replaces this with the navigator's own list rather than a copy, so
         * later layouts that refill that list reach this field too.
         */
        private List<RectF> mPositions = new ArrayList<>();
        private float mLineHeight = UIUtil.dp2px(3);
        /**
         * Zero by default, which draws square corners.
         */
        private float mRoundRadius;
        private float mYOffset;

        public LinePagerIndicator(Context context) {
            super(context);
        }

        /**
         * The setters do not invalidate, so a change shows at the next draw.
         */
        public void setLineHeight(float lineHeight) {
            mLineHeight = lineHeight;
        }

        public void setRoundRadius(float roundRadius) {
            mRoundRadius = roundRadius;
        }

        public void setYOffset(float yOffset) {
            mYOffset = yOffset;
        }

        /**
         * The bar takes the first colour.
         */
        public void setColors(Integer... colors) {
            // With no colours given, the paint keeps its current colour.
            if (colors.length > 0) {
                mPaint.setColor(colors[0]);
            }
        }

        @Override
        public void onPositionDataProvide(List<RectF> positions) {
            mPositions = positions;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset) {
            // There are no bounds before the first layout, so the bar keeps its old place.
            if (mPositions.isEmpty()) return;
            int last = mPositions.size() - 1;
            // Both indices are clamped to the last title, so on the last page the bar stays under
            // it. Example: titles at 0..100 and 100..250 with offset 0.4 give left 40 and right
            // 160.
            RectF from = mPositions.get(Math.min(position, last));
            RectF to = mPositions.get(Math.min(position + 1, last));
            mLine.left = from.left + (to.left - from.left) * positionOffset;
            mLine.right = from.right + (to.right - from.right) * positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Recomputed from the current height on every draw: height 48, yOffset 4 and
            // lineHeight 6 give bottom 44 and top 38.
            mLine.bottom = getHeight() - mYOffset;
            mLine.top = mLine.bottom - mLineHeight;
            canvas.drawRoundRect(mLine, mRoundRadius, mRoundRadius, mPaint);
        }
    }
}
