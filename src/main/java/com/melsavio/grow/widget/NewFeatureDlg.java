/*
 * A centered, non-cancelable notice dialog with a title, body text, icon, close icon and one
 * action button, set up through chained setters that each return the same instance. The static
 * creat factory hands out one shared instance and replaces it only when the caller's context
 * differs from the one it was built on. The action button dismisses first when isDismiss is true
 * and then runs the stored Runnable, while the close icon only dismisses. show calls super.show
 * and then widens the window to 80% of the display width.
 */
package com.melsavio.grow.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.grow.R;

public class NewFeatureDlg extends Dialog {


    TextView title;
    TextView content;
    TextView right;
    ImageView iv;
    ImageView iv_close;

    /**
     * When true (the default), the action button closes the dialog before running the callback;
     * false keeps the dialog open after the click.
     */
    boolean isDismiss = true;
    /**
     * Run by the action button after the optional dismiss; while null, the click does nothing
     * beyond that.
     */
    Runnable callable;

    /**
     * Only one instance is kept. creat builds it anew when given another context than the one it
     * was built with, else reuses it. Each setter overwrites what the previous caller set.
     */
    static NewFeatureDlg dlg;

    public NewFeatureDlg(@NonNull Context context) {
        super(context);
        setContentView(R.layout.dlg_new_feature);
        title = findViewById(R.id.tv_title);
        content = findViewById(R.id.tv_content);
        right = findViewById(R.id.tv_right);
        iv = findViewById(R.id.iv_icon);
        iv_close = findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // With both outside touches and the back key disabled, the user can close the dialog only
        // through the close icon or, while isDismiss is true, the action button.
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
        // For example a display 1080 px wide gives a dialog 864 px wide; the cast truncates any
        // fraction.
        params.width = (int) (p.x * 0.8); // 宽度设置为屏幕的0.8
        window.setAttributes(params);
        // Removing the window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawable(null);
    }

    public static NewFeatureDlg creat(Context context) {
        // The cast relies on the dialog's context being a ContextWrapper. Its base context is
        // compared by identity, so a call from a different Activity builds a new dialog, and a
        // call from the same one returns the existing dialog with whatever text and callback the
        // last caller set.
        if (dlg == null || ((ContextWrapper) dlg.getContext()).getBaseContext() != context) {
            dlg = new NewFeatureDlg(context);
        }
        return dlg;
    }

    public NewFeatureDlg setTitleId(int id) {
        title.setText(id);
        return this;
    }

    public NewFeatureDlg setTitle(String content) {
        title.setText(content);
        return this;
    }

    public NewFeatureDlg setRightTv(int id) {
        right.setText(id);
        return this;
    }

    public NewFeatureDlg setImg(int id) {
        iv.setImageResource(id);
        return this;
    }

    public NewFeatureDlg setContentId(int id) {
        content.setText(id);
        return this;
    }

    public NewFeatureDlg setContent(String txt) {
        // Any text containing a "<br" tag is parsed as HTML. A null txt throws.
        if (txt.contains("<br")) {
            content.setText(Html.fromHtml(txt));
        } else {
            content.setText(txt);
        }
        return this;
    }

    public NewFeatureDlg setContentGravity(int gravity) {
        content.setGravity(gravity);
        return this;
    }

    public NewFeatureDlg setCanDismiss(boolean flag) {
        isDismiss = flag;
        return this;
    }

    public NewFeatureDlg setListener(Runnable callable) {
        this.callable = callable;
        return this;
    }

}
