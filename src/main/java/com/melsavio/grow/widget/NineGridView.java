/*
 * Lays out up to nine ImageViews from an adapter in a three-column grid of equal square cells
 * separated by a fixed gap. setAdapter replaces every child and records each view by position, for
 * click callbacks and for getImageViews. onMeasure derives the cell size from the width and the
 * row count from the child count; onLayout repeats the cell calculation from the laid-out width.
 */
package com.melsavio.grow.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melsavio.grow.adapter.NineImageAdapter;
import com.melsavio.grow.util.UIUtil;

/**
 * Shows up to nine pictures in rows of three square cells across the view's width.
 */
public class NineGridView extends ViewGroup {
    private static final int MAX = 9;
    private static final int COLUMNS = 3;

    public interface OnImageClickListener {
        void onImageClick(int position, View view);
    }

    private final int mGap = UIUtil.dp2px(4);
    private final SparseArray<ImageView> mImageViews = new SparseArray<>();
    private OnImageClickListener mListener;

    public NineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(NineImageAdapter adapter) {
        removeAllViews();
        mImageViews.clear();
        // Items past the ninth are ignored.
        int count = Math.min(adapter.getCount(), MAX);
        for (int i = 0; i < count; i++) {
            // Captured for each item so its click reports its own position.
            final int position = i;
            ImageView iv = adapter.getView(i);
            iv.setOnClickListener(v -> {
                if (mListener != null) mListener.onImageClick(position, v);
            });
            mImageViews.put(i, iv);
            addView(iv);
        }
        requestLayout();
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        mListener = listener;
    }

    /**
     * The grid's ImageViews by position, for the image viewer's opening animation.
     */
    public SparseArray<ImageView> getImageViews() {
        return mImageViews;
    }

    private int cellSize(int width) {
        // Clamped at zero when the width is narrower than the padding plus the gaps. Example:
        // width 310, no padding and a gap of 8 give (310 - 16) / 3 = 98.
        return Math.max(0, (width - getPaddingLeft() - getPaddingRight() - (COLUMNS - 1) * mGap) / COLUMNS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? UIUtil.width() : MeasureSpec.getSize(widthMeasureSpec);
        int cell = cellSize(width);
        int count = getChildCount();
        // Ceiling division: 4 children give 2 rows, and 0 children give 0 rows.
        int rows = (count + COLUMNS - 1) / COLUMNS;
        int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(cellSpec, cellSpec);
        }
        // There is no trailing gap: 2 rows of 98 with a gap of 8 give 204.
        int height = rows == 0 ? 0 : rows * cell + (rows - 1) * mGap;
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Recomputed from the laid-out width rather than kept from onMeasure.
        int cell = cellSize(r - l);
        for (int i = 0; i < getChildCount(); i++) {
            // Item i goes to column i % 3 and row i / 3, so i = 4 sits in the middle of the second
            // row.
            int left = getPaddingLeft() + (i % COLUMNS) * (cell + mGap);
            int top = getPaddingTop() + (i / COLUMNS) * (cell + mGap);
            getChildAt(i).layout(left, top, left + cell, top + cell);
        }
    }
}
