// Replacement of HappyBubble's BubbleDialog (com.xujiaji.happybubble, not served): shows its
// content in a BubbleLayout as a dialog placed next to the clicked view, on the side given by the
// position and that far (the relative offset, px) from it, kept on the screen, with the bubble's
// arrow pointing at the view. Without a clicked view it shows centred.
package com.xujiaji.happybubble;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

public class BubbleDialog extends Dialog {
    /** Where the bubble goes, seen from the clicked view. */
    public enum Position { LEFT, TOP, RIGHT, BOTTOM }

    private BubbleLayout bubbleLayout;
    private View clickedView;
    private Position position = Position.TOP;
    private int offset;
    private int width;
    private int height;
    private int margin;

    public BubbleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // window coordinates are then screen coordinates, as getLocationOnScreen gives
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    }

    public BubbleDialog setPosition(Position position) {
        this.position = position;
        return this;
    }

    /** Only the bubble shows: the screen behind is not dimmed. */
    public BubbleDialog setTransParentBackground() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return this;
    }

    public BubbleDialog setBubbleLayout(BubbleLayout layout) {
        bubbleLayout = layout;
        setContentView(layout);
        return this;
    }

    public BubbleDialog addContentView(View view) {
        if (bubbleLayout == null) {
            setBubbleLayout(new BubbleLayout(getContext()));
        }
        bubbleLayout.addView(view);
        return this;
    }

    public BubbleDialog setClickedView(View view) {
        clickedView = view;
        return this;
    }

    public BubbleDialog setRelativeOffset(int offset) {
        this.offset = offset;
        return this;
    }

    /** The bubble's size in px (0 or less: as its content needs) and its least distance from the screen's edges. */
    public BubbleDialog setLayout(int width, int height, int margin) {
        this.width = width;
        this.height = height;
        this.margin = margin;
        if (isShowing()) {
            placeOnLayout();
        }
        return this;
    }

    @Override
    public void show() {
        if (bubbleLayout == null) {
            setBubbleLayout(new BubbleLayout(getContext()));
        }
        if (clickedView != null) {
            // the arrow faces the clicked view
            bubbleLayout.setLook(BubbleLayout.Look.values()[(position.ordinal() + 2) % 4]);
        }
        super.show();
        placeOnLayout();
    }

    private void placeOnLayout() {
        final Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        if (width > 0) {
            params.width = width;
        }
        if (height > 0) {
            params.height = height;
        }
        window.setAttributes(params);
        if (clickedView == null) {
            return;
        }
        final View decor = window.getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (decor.getWidth() > 0) {
                    decor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    place(window, decor.getWidth(), decor.getHeight());
                }
            }
        });
    }

    private void place(Window window, int w, int h) {
        int[] loc = new int[2];
        clickedView.getLocationOnScreen(loc);
        int centerX = loc[0] + clickedView.getWidth() / 2;
        int centerY = loc[1] + clickedView.getHeight() / 2;
        int x, y;
        switch (position) {
            case LEFT:
                x = loc[0] - w - offset;
                y = centerY - h / 2;
                break;
            case RIGHT:
                x = loc[0] + clickedView.getWidth() + offset;
                y = centerY - h / 2;
                break;
            case BOTTOM:
                x = centerX - w / 2;
                y = loc[1] + clickedView.getHeight() + offset;
                break;
            default:
                x = centerX - w / 2;
                y = loc[1] - h - offset;
                break;
        }
        DisplayMetrics screen = getContext().getResources().getDisplayMetrics();
        x = Math.max(margin, Math.min(screen.widthPixels - w - margin, x));
        y = Math.max(margin, Math.min(screen.heightPixels - h - margin, y));
        boolean vertical = position == Position.TOP || position == Position.BOTTOM;
        bubbleLayout.setArrowPosition(vertical ? centerX - x : centerY - y);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = x;
        params.y = y;
        window.setAttributes(params);
    }
}
