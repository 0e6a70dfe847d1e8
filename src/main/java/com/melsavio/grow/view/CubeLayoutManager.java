package com.melsavio.grow.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.melsavio.grow.util.CubeUtil;

/**
 * Lays out the check column beside the RecordViews: one row per day, each as tall as a RecordView
 * row (cell height plus gap), so day i sits beside row i. With reverseLayout day 0 is at the
 * bottom, as in RecordView. The column is vertical and does not scroll; under wrap_content the
 * RecyclerView is as tall as its rows.
 */
public class CubeLayoutManager extends RecyclerView.LayoutManager {
    private final boolean mReverse;

    public CubeLayoutManager(Context context, int orientation, boolean reverseLayout) {
        mReverse = reverseLayout;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        if (count == 0) return;
        int rowH = CubeUtil.getItem().y + CubeUtil.getOffset();
        // Rows are anchored at the bottom edge (top edge without reverseLayout). While measuring
        // for wrap_content, the RecyclerView takes the rows' bounds as its size.
        int bottom = getHeight() - getPaddingBottom();
        for (int i = 0; i < count; i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int childW = child.getMeasuredWidth();
            child.measure(View.MeasureSpec.makeMeasureSpec(childW, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(rowH, View.MeasureSpec.EXACTLY));
            int top = mReverse ? bottom - (i + 1) * rowH : getPaddingTop() + i * rowH;
            layoutDecorated(child, getPaddingLeft(), top, getPaddingLeft() + childW, top + rowH);
        }
    }
}
