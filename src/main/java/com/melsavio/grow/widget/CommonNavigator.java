package com.melsavio.grow.widget;

import android.content.Context;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The title strip that a MagicIndicator shows: the adapter's titles side by side (sharing the
 * width, scrolling when they do not fit) over its indicator. It follows the ViewPager through the
 * page callbacks that MagicIndicator forwards.
 */
public class CommonNavigator extends FrameLayout {

    public static abstract class CommonNavigatorAdapter {
        private CommonNavigator mNavigator;

        public abstract int getCount();

        public abstract IPagerTitleView getTitleView(Context context, int index);

        public abstract IPagerIndicator getIndicator(Context context);

        /**
         * Rebuilds the titles and the indicator from the adapter's current data.
         */
        public void notifyDataSetChanged() {
            if (mNavigator != null) {
                mNavigator.rebuild();
            }
        }
    }

    /**
     * A title, which must be a View. The indicator covers part of it: onEnter(p) when the part
     * from its left edge to p of its width is covered, onLeave(p) when the part from p to its right
     * edge is. onLeave(1) means not covered at all.
     */
    public interface IPagerTitleView {
        void onEnter(float enterPercent);

        void onLeave(float leavePercent);
    }

    /**
     * An indicator, which must be a View; it is laid under the titles over the strip's full size.
     */
    public interface IPagerIndicator {
        /**
         * The titles' bounds, in the indicator's coordinates, after each layout.
         */
        void onPositionDataProvide(List<RectF> positions);

        /**
         * The indicator lies between title position and title position + 1, offset of the way.
         */
        void onPageScrolled(int position, float positionOffset);
    }

    private final HorizontalScrollView mScrollView;
    private final FrameLayout mContent;
    private final LinearLayout mTitles;
    private final List<RectF> mPositions = new ArrayList<>();
    private CommonNavigatorAdapter mAdapter;
    private IPagerIndicator mIndicator;
    private int mPosition;
    private float mOffset;
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    public CommonNavigator(Context context) {
        super(context);
        mScrollView = new HorizontalScrollView(context);
        mScrollView.setHorizontalScrollBarEnabled(false);
        mScrollView.setFillViewport(true);
        mContent = new FrameLayout(context);
        mTitles = new LinearLayout(context);
        mContent.addView(mTitles, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mScrollView.addView(mContent, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(mScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.mNavigator = null;
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mNavigator = this;
        }
        rebuild();
    }

    private void rebuild() {
        mTitles.removeAllViews();
        if (mIndicator != null) {
            mContent.removeView((View) mIndicator);
            mIndicator = null;
        }
        mPositions.clear();
        if (mAdapter == null) return;
        int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View title = (View) mAdapter.getTitleView(getContext(), i);
            mTitles.addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }
        mIndicator = mAdapter.getIndicator(getContext());
        if (mIndicator != null) {
            mContent.addView((View) mIndicator, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if (mPosition >= count) {
            mPosition = Math.max(count - 1, 0);
            mOffset = 0;
        }
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mPositions.clear();
        for (int i = 0; i < mTitles.getChildCount(); i++) {
            View title = mTitles.getChildAt(i);
            mPositions.add(new RectF(title.getLeft(), title.getTop(), title.getRight(), title.getBottom()));
        }
        if (mIndicator != null) {
            mIndicator.onPositionDataProvide(mPositions);
        }
        update();
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mPosition = position;
        mOffset = positionOffset;
        update();
    }

    public void onPageSelected(int position) {
        // While the pager scrolls, onPageScrolled moves the indicator there step by step.
        if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            mPosition = position;
            mOffset = 0;
            update();
        }
    }

    public void onPageScrollStateChanged(int state) {
        mScrollState = state;
    }

    private void update() {
        int count = mTitles.getChildCount();
        for (int i = 0; i < count; i++) {
            IPagerTitleView title = (IPagerTitleView) mTitles.getChildAt(i);
            if (i == mPosition) {
                title.onLeave(mOffset);
            } else if (i == mPosition + 1) {
                title.onEnter(mOffset);
            } else {
                title.onLeave(1f);
            }
        }
        if (mIndicator != null) {
            mIndicator.onPageScrolled(mPosition, mOffset);
        }
        // Keeps the indicator in the middle of the strip when the titles are wider than it.
        if (mPosition < mPositions.size()) {
            RectF from = mPositions.get(mPosition);
            RectF to = mPositions.get(Math.min(mPosition + 1, mPositions.size() - 1));
            float center = from.centerX() + (to.centerX() - from.centerX()) * mOffset;
            mScrollView.scrollTo((int) (center - mScrollView.getWidth() / 2f), 0);
        }
    }
}
