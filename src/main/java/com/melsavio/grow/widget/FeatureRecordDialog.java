/*
 * Shows a bubble popup holding the feature-record layout, with a title and an OK button, on a
 * light-blue bubble with rounded corners and no padding. The bubble is set to the BOTTOM position.
 * After layout, the dialog is sized to the title's measured width. Tapping OK passes the button's
 * visible text to the listener registered through setClickListener.
 */
package com.melsavio.grow.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.melsavio.grow.R;
import com.melsavio.grow.util.UIUtil;
import com.xujiaji.happybubble.BubbleDialog;
import com.xujiaji.happybubble.BubbleLayout;

public class FeatureRecordDialog extends BubbleDialog implements View.OnClickListener {

    TextView btn_ok;
    private View rootView;
    TextView title;

    public interface OnClickListener {
        void onClick(String btn);
    }

    private OnClickListener mListener;

    public FeatureRecordDialog(@NonNull final Context context) {
        super(context);

        setPosition(Position.BOTTOM);
        setTransParentBackground();

        BubbleLayout bubbleLayout = new BubbleLayout(context);
        bubbleLayout.setBubblePadding(0);
        bubbleLayout.setBubbleRadius(UIUtil.dp2px(11));
        bubbleLayout.setBubbleColor(Color.parseColor("#9BD8E0"));
        setBubbleLayout(bubbleLayout);

        rootView = LayoutInflater.from(context).inflate(R.layout.dlg_feature_record, null);

        btn_ok = rootView.findViewById(R.id.dialog_ok);
        title = rootView.findViewById(R.id.dialog_title);

        btn_ok.setOnClickListener(this);


        addContentView(rootView);

        // The title's width is only known after a layout pass, so the sizing waits for a
        // global-layout callback instead of running in the constructor.
        final ViewTreeObserver viewTreeObserver = bubbleLayout.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                title.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                FeatureRecordDialog.this.setLayout(title.getWidth(), 0, 0);
            }
        });

    }

    @Override
    public void show() {
        super.show();
    }

    public void setOkBtnEnabled(boolean enabled) {
        btn_ok.setEnabled(enabled);
    }

    @Override
    public void onClick(View view) {
        // Only btn_ok has this dialog as its click listener, so the cast to TextView holds.
        // Without a listener the click is ignored.
        if (mListener != null) {
            mListener.onClick(((TextView) view).getText().toString());
        }
    }

    public void setClickListener(OnClickListener mListener) {
        this.mListener = mListener;
    }
}
