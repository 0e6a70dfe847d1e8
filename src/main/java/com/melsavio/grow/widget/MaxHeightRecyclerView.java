/*
 * Caps the height measure spec at mMaxHeight before normal RecyclerView measuring, so the list
 * wraps its content up to the cap and scrolls beyond it. A cap of zero or less leaves measuring
 * unchanged.
 */
package com.melsavio.grow.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that grows with its content up to setMaxHeight, then scrolls.
 */
public class MaxHeightRecyclerView extends RecyclerView {
    private int mMaxHeight;

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (mMaxHeight > 0) {
            int size = MeasureSpec.getSize(heightSpec);
            // An unspecified height, or a given size above the cap, is replaced by the cap, while
            // a smaller size is kept. The mode always becomes AT_MOST, so even an exact spec lets
            // the list be shorter.
            if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED || size > mMaxHeight) {
                size = mMaxHeight;
            }
            heightSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
