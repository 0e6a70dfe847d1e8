/*
 * A bubble-shaped popup placed below its anchor with a transparent background, showing two lines
 * of text and two buttons. Both buttons share one click handler that passes the clicked button's
 * label to a single listener, so callers tell the buttons apart by their text. show then centers
 * the window at 80% of the display width.
 */
package com.melsavio.grow.widget;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.melsavio.grow.R;
import com.xujiaji.happybubble.BubbleDialog;
import com.xujiaji.happybubble.BubbleLayout;

public class SupplementBubbleDialog extends BubbleDialog implements View.OnClickListener {
    TextView btn_ok, btn_cancel;
    TextView content, content2;
    /**
     * While null, clicks on either button do nothing.
     */
    private OnClickListener mListener;
    public SupplementBubbleDialog(@NonNull Context context) {
        super(context);

        setPosition(Position.BOTTOM);
        setTransParentBackground();
        BubbleLayout bubbleLayout = new BubbleLayout(context);
        setBubbleLayout(bubbleLayout);
        // Inflated without a parent and handed to addContentView inside the bubble layout.
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_supplement, null);
        btn_ok = rootView.findViewById(R.id.dialog_ok);
        btn_cancel = rootView.findViewById(R.id.dialog_cancel);
        btn_ok.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        content = rootView.findViewById(R.id.dialog_content);
        content2 = rootView.findViewById(R.id.dialog_content2);
        addContentView(rootView);
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        Display d = window.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        Point p = new Point();
        d.getSize(p);
        params.width = (int) (p.x * 0.8); // 宽度设置为屏幕的0.8
        window.setAttributes(params);
    }

    public void setContent(String string) {
        content.setText(string);
    }

    public void setContent2(String string) {
        content2.setText(string);
    }

    /**
     * A disabled OK button ignores clicks, so the listener is not called for it.
     */
    public void setOkBtnEnabled(boolean on) {
        btn_ok.setEnabled(on);
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // Only btn_ok and btn_cancel register this handler, so the cast to TextView holds; the
            // listener gets the button's visible label.
            mListener.onClick(((TextView) v).getText().toString());
        }
    }

    public void setClickListener(OnClickListener l) {
        mListener = l;
    }

    public interface OnClickListener {
        void onClick(String text);
    }
}
