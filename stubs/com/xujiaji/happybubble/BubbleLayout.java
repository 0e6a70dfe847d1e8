// Replacement of HappyBubble's BubbleLayout (com.xujiaji.happybubble, not served): a frame that
// draws a coloured rounded bubble behind its content, with an arrow on one side pointing at the
// view a BubbleDialog was opened from.
package com.xujiaji.happybubble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {
    /** The side the arrow is drawn on; null draws none. */
    enum Look { LEFT, TOP, RIGHT, BOTTOM }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    private final RectF body = new RectF();
    private final int arrowSize;
    private int bubblePadding;
    private int radius;
    private Look look;
    /** Where the arrow's tip sits along its side, in px from the left (or top) edge. */
    private int arrowPosition = -1;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        float density = context.getResources().getDisplayMetrics().density;
        arrowSize = (int) (8 * density);
        bubblePadding = (int) (8 * density);
        radius = (int) (8 * density);
        paint.setColor(Color.WHITE);
        updatePadding();
    }

    public void setBubbleColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setBubbleRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    /** The space between the bubble's edge and its content, in px. */
    public void setBubblePadding(int padding) {
        bubblePadding = padding;
        updatePadding();
    }

    void setLook(Look look) {
        this.look = look;
        updatePadding();
    }

    void setArrowPosition(int position) {
        arrowPosition = position;
        invalidate();
    }

    private void updatePadding() {
        setPadding(bubblePadding + (look == Look.LEFT ? arrowSize : 0),
                bubblePadding + (look == Look.TOP ? arrowSize : 0),
                bubblePadding + (look == Look.RIGHT ? arrowSize : 0),
                bubblePadding + (look == Look.BOTTOM ? arrowSize : 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        body.set(look == Look.LEFT ? arrowSize : 0, look == Look.TOP ? arrowSize : 0,
                w - (look == Look.RIGHT ? arrowSize : 0), h - (look == Look.BOTTOM ? arrowSize : 0));
        canvas.drawRoundRect(body, radius, radius, paint);
        if (look == null) {
            return;
        }
        boolean horizontal = look == Look.TOP || look == Look.BOTTOM;
        int length = horizontal ? w : h;
        // keeps the arrow clear of the rounded corners
        int min = radius + arrowSize;
        int tip = arrowPosition < 0 ? length / 2 : Math.max(min, Math.min(length - min, arrowPosition));
        arrow.reset();
        switch (look) {
            case TOP:
                arrow.moveTo(tip - arrowSize, body.top);
                arrow.lineTo(tip, 0);
                arrow.lineTo(tip + arrowSize, body.top);
                break;
            case BOTTOM:
                arrow.moveTo(tip - arrowSize, body.bottom);
                arrow.lineTo(tip, h);
                arrow.lineTo(tip + arrowSize, body.bottom);
                break;
            case LEFT:
                arrow.moveTo(body.left, tip - arrowSize);
                arrow.lineTo(0, tip);
                arrow.lineTo(body.left, tip + arrowSize);
                break;
            case RIGHT:
                arrow.moveTo(body.right, tip - arrowSize);
                arrow.lineTo(w, tip);
                arrow.lineTo(body.right, tip + arrowSize);
                break;
        }
        arrow.close();
        canvas.drawPath(arrow, paint);
    }
}
