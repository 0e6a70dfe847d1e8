/*
 * Small tooltip-style popup holding a single TextView; it is created with creat, filled with
 * setContent and shown below an anchor view with show.
 */
package com.melsavio.grow.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melsavio.grow.R;
import com.melsavio.grow.util.UIUtil;

public class InfoPopWindow extends PopupWindow {

    TextView tv;
    public InfoPopWindow(Context context) {
        this(context,null);
    }
    public InfoPopWindow(Context context, AttributeSet attrs){
        super(context,attrs);
        // Together with the background drawable set below, this lets a touch outside the popup
        // close it.
        setOutsideTouchable(true);
        // Fixed 150 dp width; the text wraps inside it between 16 dp side paddings, with a minimum
        // height of 100 dp.
        setWidth(UIUtil.dp2px(150f));
        tv = new TextView(context);

        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setMinHeight(UIUtil.dp2px(100f));
        tv.setPadding(UIUtil.dp2px(16f),0,UIUtil.dp2px(16f),0);
        tv.setTextColor(context.getResources().getColor(R.color.black_333));
        setContentView(tv);
        setElevation(4f);
        setBackgroundDrawable(context.getDrawable(R.drawable.shape_corner_white));
    }

    public InfoPopWindow setContent(String content){
        tv.setText(content);
        return this;
    }

    public static InfoPopWindow creat(Context context){
        return new InfoPopWindow(context);
    }

    public InfoPopWindow show(View v){
        // Drops below the anchor, shifted 20 dp right of its left edge.
        showAsDropDown(v,UIUtil.dp2px(20f),0);
        return this;
    }
}
