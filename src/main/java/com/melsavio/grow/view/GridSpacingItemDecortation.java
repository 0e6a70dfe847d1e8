/*
 * Computes per-item offsets for a RecyclerView grid so that every column gets an equal share of
 * the horizontal spacing. Top and bottom spacing depend on which constructor was used and on
 * includeEdge.
 */
package com.melsavio.grow.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecortation extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int spacing;
    private int spacingTop;

    private boolean includeEdge;
    private boolean isTop;

    public GridSpacingItemDecortation(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.spacingTop = spacing;
        this.includeEdge = includeEdge;
    }

    public GridSpacingItemDecortation(int spanCount, int spacing, boolean includeEdge,boolean isTopBottom) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.spacingTop = spacing;
        this.includeEdge = includeEdge;
        isTop=isTopBottom;
    }

    public GridSpacingItemDecortation(int spanCount, int spacing,int spacingTop, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.spacingTop=spacingTop;
        this.includeEdge = includeEdge;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // With includeEdge, spanCount 3 and spacing 30, columns 0, 1 and 2 get left/right offsets
        // of 30/10, 20/20 and 10/30, so every gap totals 30.
        int column = position % spanCount;
        if (includeEdge) {
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            // isTop is set only by the constructor that takes isTopBottom; when it is set, the
            // first row gets spacingTop above and every row gets spacingTop below.
            if (position < spanCount&&isTop)
                outRect.top = spacingTop;
            if (isTop){
                outRect.bottom = spacingTop;
            }

        } else {
            // Without edges, the same numbers give 0/20, 10/10 and 20/0, so the outer sides get no
            // space.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            // Every row after the first gets spacingTop above it, which separates the rows.
            if (position >= spanCount)
                outRect.top = spacingTop;
        }
    }
}
