/*
 * Builds a bottom-sheet prompt with a title, text or an image, and either a left/right button pair
 * or a single middle button, all set through chained setters that return the same dialog. Setters
 * write straight into the views looked up in the constructor, so they work before or after show.
 * All three button handlers read isDismiss to decide whether a tap closes the sheet; callable runs
 * after the right button and dismissListener before the left one.
 */
package com.melsavio.grow.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.grow.R;

public class BottomDialog extends BottomSheetDialog {
    /**
     * Views are looked up once in the constructor; every setter assumes the layout holds all of
     * these ids.
     */
    ImageView iv;
    TextView content, title, left, right, middle;
    Runnable callable;
    Runnable dismissListener;
    boolean isDismiss = true;

    public BottomDialog(@NonNull Context context) {
        super(context, R.style.BottomSheetDialog);
        setContentView(R.layout.dialog_habit_restart);

        title = findViewById(R.id.dialog_title);
        content = findViewById(R.id.dialog_content);
        left = findViewById(R.id.dialog_cancel);
        right = findViewById(R.id.dialog_ok);
        middle = findViewById(R.id.dialog_center_btn);
        iv = findViewById(R.id.iv_icon);

        setCanceledOnTouchOutside(true);
        setCancelable(true);
        // Dismisses first, then runs the callback; with isDismiss false the sheet stays open and
        // only the callback runs.
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDismiss) {
                    dismiss();
                }
                if (callable != null) {
                    callable.run();
                }
            }
        });
        // Runs dismissListener before any dismiss, the reverse of the right button. Closing by
        // back key or an outside tap never runs it, because only this handler calls it.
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
        // Only closes the sheet; no callback is attached to the middle button.
        middle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDismiss) {
                    dismiss();
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show on every show, so the window's background drawable is cleared each
        // time the sheet appears.
        getWindow().setBackgroundDrawable(null);
    }

    public static BottomDialog creat(Context context) {
        return new BottomDialog(context);
    }

    public BottomDialog setTitleId(int id) {
        title.setText(id);
        return this;
    }

    public BottomDialog setTitle(String content) {
        title.setText(content);
        return this;
    }

    public BottomDialog setLeftTv(int id) {
        left.setText(id);
        return this;
    }

    public BottomDialog setRightTv(int id) {
        right.setText(id);
        return this;
    }

    public BottomDialog setImg(int id) {
        iv.setImageResource(id);
        // Hides the text view, so the image takes the place of the content.
        content.setVisibility(View.GONE);
        return this;
    }

    public BottomDialog setMiddle(int id) {
        // An id of 0 keeps whatever text the layout gives the middle button.
        if (id != 0) {
            middle.setText(id);
        }
        // Switches to single-button mode. A later setCanDismiss call sets the left button visible
        // or invisible again, so calling it after setMiddle brings the left button back.
        left.setVisibility(View.GONE);
        right.setVisibility(View.GONE);
        middle.setVisibility(View.VISIBLE);
        return this;
    }

    public BottomDialog setContentId(int id) {
        content.setText(id);
        return this;
    }


    /**
     * content must be non-null because contains is called on it. Any text containing a "<br" tag
     * is parsed as HTML.
     */
    public BottomDialog setContent(String content) {
        if (content.contains("<br")) {
            this.content.setText(Html.fromHtml(content));
        } else {
            this.content.setText(content);
        }
        return this;
    }


    public BottomDialog setContentGravity(int gravity) {
        content.setGravity(gravity);
        return this;
    }

    public BottomDialog setCanDismiss(boolean Dismiss) {
        isDismiss = Dismiss;
        // INVISIBLE rather than GONE keeps the left button's space in the layout; with false, none
        // of the three buttons closes the sheet.
        left.setVisibility(Dismiss ? View.VISIBLE : View.INVISIBLE);
        return this;
    }


    public BottomDialog setListener(Runnable callable) {
        this.callable = callable;
        return this;
    }

    public BottomDialog setDismissListener(Runnable dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

}
