/*
 * Inflates a layout into a focusable PopupWindow that wraps its content, and lets the caller wire
 * the inflated children through a callback before the window is returned. Builder collects the
 * layout id and the listener. build inflates, constructs the window, then passes the window, the
 * root view and the layout id to the listener, so one listener can serve several layouts.
 */
package com.melsavio.grow.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A PopupWindow built from a layout. The builder's listener gets the inflated view to wire its
 * children before the window shows; a tap outside closes it.
 */
public class CommonPopWindow extends PopupWindow {

    public interface ViewClickListener {
        void getChildView(PopupWindow popupWindow, View view, int layoutResId);
    }

    private CommonPopWindow(View contentView) {
        // The last argument makes the window focusable.
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private int mLayoutResId;
        private ViewClickListener mListener;

        public Builder setView(@LayoutRes int layoutResId) {
            mLayoutResId = layoutResId;
            return this;
        }

        public Builder setViewOnClickListener(ViewClickListener listener) {
            mListener = listener;
            return this;
        }

        public CommonPopWindow build(Context context) {
            // Inflated with no parent, so the root's own layout_ size attributes are not applied
            // and the window's WRAP_CONTENT size governs instead.
            View view = LayoutInflater.from(context).inflate(mLayoutResId, null);
            CommonPopWindow popWindow = new CommonPopWindow(view);
            if (mListener != null) {
                // Runs before the caller shows the window and receives the window itself, so a
                // child's handler can dismiss it.
                mListener.getChildView(popWindow, view, mLayoutResId);
            }
            return popWindow;
        }
    }
}
