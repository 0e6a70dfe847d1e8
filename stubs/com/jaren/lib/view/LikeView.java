// Replacement of jaren's LikeView (com.jaren.lib.view, not served): shows its default icon, or its
// checked icon once checked; checking plays a short animation (the icon pops up from nothing
// while a ring bursts out around it).
package com.jaren.lib.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;

public class LikeView extends View {
    private Drawable defaultIcon;
    private Drawable checkedIcon;
    private boolean checked;
    /** 0 to 1 while the check animation runs, 1 at rest. */
    private float progress = 1f;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.parseColor("#FF7A7A"));
    }

    public void setDefaultIcon(Drawable icon) {
        defaultIcon = icon;
        invalidate();
    }

    public void setCheckedIcon(Drawable icon) {
        checkedIcon = icon;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    /** Checking an unchecked view plays the animation; anything else just shows the state. */
    public void setChecked(boolean checked) {
        boolean animate = checked && !this.checked;
        this.checked = checked;
        if (animate) {
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(800);
            animator.setInterpolator(new OvershootInterpolator());
            animator.addUpdateListener(a -> {
                progress = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            progress = 1f;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        if (progress < 1f) {
            ringPaint.setStrokeWidth(radius * 0.1f * (1f - Math.min(progress, 1f)));
            canvas.drawCircle(cx, cy, radius * 0.95f * Math.min(progress, 1f), ringPaint);
        }
        Drawable icon = checked ? checkedIcon : defaultIcon;
        if (icon == null) {
            return;
        }
        int half = (int) (radius * 0.7f * Math.max(progress, 0f));
        icon.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
        icon.draw(canvas);
    }
}
