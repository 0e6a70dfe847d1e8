package com.melsavio.grow.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.melsavio.grow.util.StepUtil;

/**
 * Lays out the 21 steps as a staircase: step i is StepUtil.getImage() in size, at
 * left = i * offsetH and top = (itemSize - 1 - i) * offsetV, so step 0 is the bottom-left one,
 * which is where StepGroup places its overlays. Nothing scrolls.
 */
public class StepLayoutManager extends RecyclerView.LayoutManager {

    public StepLayoutManager(Context context, int orientation, boolean reverseLayout) {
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
        int w = StepUtil.getImage().x;
        int h = StepUtil.getImage().y;
        for (int i = 0; i < state.getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            child.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            int left = getPaddingLeft() + (int) (i * StepUtil.getOffsetH());
            int top = getPaddingTop() + (int) ((StepUtil.itemSize - 1 - i) * StepUtil.getOffsetV());
            layoutDecorated(child, left, top, left + w, top + h);
        }
    }
}
