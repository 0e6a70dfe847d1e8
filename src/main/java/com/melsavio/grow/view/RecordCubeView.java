/*
 * Draws a vertical column of bars stacked from the bottom, one for each nonzero entry of an int
 * array. setData turns the array into rectangles and invalidates the view, and onDraw paints them
 * solid for state 1 and translucent otherwise. The constructor loads a built-in array, so bars
 * appear before any caller supplies data.
 */
package com.melsavio.grow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.melsavio.grow.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class RecordCubeView extends View {
    public int itemSize = 21;
    List<RectWrapper> data = new ArrayList<>();
    /**
     * Bar width is 85% of UIUtil.width() divided by ten, and bar height is a third of that width.
     */
    int itemW = (int) (UIUtil.width() * 0.85f / 10);
    int itemH = itemW / 3;
    int offset = UIUtil.dp2px(2);
    int width;
    int high;

    Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint unCheckPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RecordCubeView(Context context) {
        this(context, null);
    }

    public RecordCubeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        checkPaint.setColor(Color.parseColor("#08DF88"));
        unCheckPaint.setColor(Color.parseColor("#3908DF88"));
        setData(array);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = itemW;
        // The height fits itemSize slots of bar plus gap, however long the array is.
        high = (itemH + offset) * itemSize;
        setMeasuredDimension(itemW, high);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (RectWrapper rectWrapper : data) {
            if (rectWrapper.rect != null) {
                canvas.drawRect(rectWrapper.rect, rectWrapper.state == 1 ? checkPaint : unCheckPaint);
            }
        }
    }

    /**
     * 0 为不显示，1 为完成，其他为未完成
     */
    int[] array;

    {
        // This initializer runs before the constructor body, so the array is already filled when
        // the constructor passes it to setData.
        array = new int[]{1, 0, 0, -1, -1, 1, 1, 1, 1, 1,
                -1, -1, 1, 1, 1, 1, 1, -1, -1, 1, 1};

    }

    public void setData(int[] a) {
        // high is recomputed here because the constructor calls setData before onMeasure has run.
        high = (itemH + offset) * itemSize;
        data.clear();
        for (int i = 0; i < a.length; i++) {
            if (a[i] != 0) {
                // Slot i rises from the bottom: with itemH 10, offset 4 and itemSize 21, high is
                // 294, so i=0 spans 280..290 and i=1 spans 266..276.
                Rect rect = new Rect(0, high - (itemH + offset) * (i + 1), itemW, high - (itemH + offset) * (i + 1) + itemH);
                RectWrapper rectWrapper = new RectWrapper();
                rectWrapper.rect = rect;
                rectWrapper.state = a[i];
                data.add(rectWrapper);
            }
        }
        invalidate();
    }

    class RectWrapper {
        Rect rect;
        int state;
    }
}
