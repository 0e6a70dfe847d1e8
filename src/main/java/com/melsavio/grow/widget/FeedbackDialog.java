/*
 * A question-and-answer dialog with a single OK button, filled through chained setters that return
 * the same dialog. Only its two taps close it: OK dismisses and then runs callable, and tapping
 * the icon dismisses without it, while back key and outside taps are turned off.
 */
package com.melsavio.grow.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.grow.R;

public class FeedbackDialog extends Dialog {
    ImageView iv;
    TextView content, title, ok;
    Runnable callable;

    public FeedbackDialog(@NonNull Context context) {
        super(context);
        setContentView(R.layout.dialog_feedback);

        title = findViewById(R.id.tv_question);
        content = findViewById(R.id.tv_answer);
        ok = findViewById(R.id.tv_ok);
        iv = findViewById(R.id.iv_icon);

        // Both off, so the OK button and the icon are the only ways to close.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses before running the callback, which may be null.
                dismiss();
                if (callable != null) {
                    callable.run();
                }
            }
        });
        // The icon doubles as a close control and skips the callback.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show on each show, clearing the window's background drawable.
        getWindow().setBackgroundDrawable(null);
    }

    public static FeedbackDialog creat(Context context) {
        return new FeedbackDialog(context);
    }

    public FeedbackDialog setTitleId(int id) {
        title.setText(id);
        return this;
    }

    public FeedbackDialog setTitle(String content) {
        title.setText(content);
        return this;
    }

    public FeedbackDialog setImg(int id) {
        iv.setImageResource(id);
        // Hides the answer text, so the image takes its place.
        content.setVisibility(View.GONE);
        return this;
    }

    public FeedbackDialog setContentId(int id) {
        content.setText(id);
        return this;
    }


    public FeedbackDialog setContent(String content) {
        // null or empty content is set as plain text. Any text containing a "<br" tag is parsed
        // as HTML.
        if (!TextUtils.isEmpty(content) && content.contains("<br")) {
            this.content.setText(Html.fromHtml(content));
        } else {
            this.content.setText(content);
        }
        return this;
    }

    /**
     * The callback runs only from the OK button, not from the icon tap.
     */
    public FeedbackDialog setCallable(Runnable callable) {
        this.callable = callable;
        return this;
    }

    /**
     * Applies the gravity to the answer text only.
     */
    public FeedbackDialog setContentGravity(int gravity) {
        content.setGravity(gravity);
        return this;
    }

}
