/*
 * A centered, non-cancelable two-button dialog with title, body text and icon, set up through
 * chained setters. creat builds a new instance on every call. The right button dismisses (if
 * isDismiss) and then runs callable, while the left button runs dismissListener first and then
 * dismisses, so the two buttons differ in the order of dismissal and callback. setImg hides the
 * body text, and setCanDismiss(false) both keeps the dialog open on clicks and hides the left
 * button.
 */
package com.melsavio.grow.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.grow.R;

public class NormalDialog extends Dialog {


    TextView title;
    TextView content;
    TextView left;
    TextView right;
    ImageView iv;
    /**
     * Shared by both buttons: false stops either click from dismissing, so the caller must close
     * the dialog itself.
     */
    boolean isDismiss = true;

    Runnable callable;
    /**
     * Run by the left button before it dismisses, so it still sees the dialog showing.
     */
    Runnable dismissListener;

    public NormalDialog(@NonNull Context context) {
        super(context);
        setContentView(R.layout.dialog_normal);
        title = findViewById(R.id.tv_title);
        content = findViewById(R.id.tv_content);
        left = findViewById(R.id.tv_left);
        right = findViewById(R.id.tv_right);
        iv = findViewById(R.id.iv_icon);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDismiss) {
                    dismiss();
                }

                if (callable != null) {
                    callable.run();
                }
            }
        });

        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (dismissListener != null) {
                    dismissListener.run();
                }

                if (isDismiss) {
                    dismiss();
                }
            }
        });
    }


    @Override
    public void show() {
        super.show();
        // Only the window background is cleared here; the size comes from the layout.
        getWindow().setBackgroundDrawable(null);
    }

    public static NormalDialog creat(Context context) {
        return new NormalDialog(context);
    }

    public NormalDialog setTitleId(int id) {
        title.setText(id);
        return this;
    }

    public NormalDialog setTitle(String content) {
        title.setText(content);
        return this;
    }

    public NormalDialog setLeftTv(int id) {
        left.setText(id);
        return this;
    }

    public NormalDialog setRightTv(int id) {
        right.setText(id);
        return this;
    }

    public NormalDialog setImg(int id) {
        iv.setImageResource(id);
        // Showing an image hides the body text with GONE, so it takes no space; a later setContent
        // does not make it visible again.
        content.setVisibility(View.GONE);
        return this;
    }

    public NormalDialog setContentId(int id) {
        content.setText(id);
        return this;
    }

    public NormalDialog setContent(String txt) {
        if (txt.contains("<br")) {
            content.setText(Html.fromHtml(txt));
        } else {
            content.setText(txt);
        }
        return this;
    }

    public NormalDialog setContentGravity(int gravity) {
        content.setGravity(gravity);
        return this;
    }

    public NormalDialog setCanDismiss(boolean flag) {
        isDismiss = flag;
        // INVISIBLE keeps the left button's space in the layout, so the right button stays where
        // it was.
        left.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
        return this;
    }

    public NormalDialog setListener(Runnable callable) {
        this.callable = callable;
        return this;
    }

    public NormalDialog setDismissListener(Runnable callable) {
        dismissListener = callable;
        return this;
    }

}
