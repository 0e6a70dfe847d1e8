/*
 * A fixed dialog announces a target's gift. It shows a gift image, a title and a description over
 * a colored background, with a close icon as the only way out. Chained setters fill the views
 * before show. The three static helpers build the "gift reached", "gift lost" and "gift still
 * pending" variants, each with its own title and background color.
 */
package com.melsavio.grow.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.grow.R;
import com.melsavio.grow.data.bean.TargetGiftBean;
import com.squareup.picasso.Picasso;

import java.io.File;

public class TargetGiftDialog extends Dialog {
    TextView title;
    TextView tv_describe;
    ImageView iv_gift;
    ImageView ivBg;
    Runnable callable;
    Context context;


    public TargetGiftDialog(@NonNull Context context) {
        super(context);
        this.context = context;
        setContentView(R.layout.dlg_target_gift);
        title = findViewById(R.id.tv_title);
        tv_describe = findViewById(R.id.tv_describe);
        iv_gift = findViewById(R.id.iv_gift);
        ivBg = findViewById(R.id.iv_bg);
        // Back and outside taps are disabled, so the close icon is the only way to dismiss the
        // dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        findViewById(R.id.iv_close).setOnClickListener(v -> {
            dismiss();
        });
    }

    @Override
    public void show() {
        super.show();
        // Clearing the window background lets the layout's own rounded or colored drawing show
        // without the default dialog frame.
        getWindow().setBackgroundDrawable(null);
    }

    public static TargetGiftDialog creat(Context context) {
        return new TargetGiftDialog(context);
    }

    public TargetGiftDialog setTitleId(int id) {

        title.setText(id);
        return this;
    }

    /**
     * This sets the description text, not a button, from a string resource.
     */
    public TargetGiftDialog setBtnId(int id) {

        tv_describe.setText(id);
        return this;
    }

    public TargetGiftDialog setTitle(String content) {
        title.setText(content);
        return this;
    }

    public TargetGiftDialog setIcon(int id) {
        iv_gift.setImageResource(id);
        return this;
    }

    /**
     * A non-empty imgPath is loaded from local storage with Picasso and takes precedence.
     * Otherwise type 0, 1 or 2 picks a built-in drawable, and any other type leaves the image as
     * the layout defines it. The bean must be non-null.
     */
    public TargetGiftDialog setImg(TargetGiftBean bean) {
        if (!TextUtils.isEmpty(bean.imgPath))
            Picasso.get().load(new File(bean.imgPath)).into(iv_gift);
        else {
            switch (bean.type) {
                case 0:
                    iv_gift.setImageResource(R.drawable.type_gift);
                    break;
                case 1:
                    iv_gift.setImageResource(R.drawable.type_thing);
                    break;
                case 2:
                    iv_gift.setImageResource(R.drawable.type_money);
                    break;
            }
        }
        return this;
    }

    public TargetGiftDialog setGiftDescribe(String describe) {
        tv_describe.setText(describe);
        return this;
    }

    public TargetGiftDialog setBgColor(int color) {
        ivBg.setBackgroundColor(color);
        return this;
    }

    public TargetGiftDialog setCallable(Runnable callable) {
        this.callable = callable;
        return this;
    }

    /**
     * This is the "gift reached" variant: a fixed title string resource on a green background.
     */
    public static void showGift(Context mActivity, TargetGiftBean giftBean) {
        TargetGiftDialog.creat(mActivity)
                .setTitleId(R.string.gift_hint_dlg_arrive)
                .setGiftDescribe(giftBean.describe)
                .setBgColor(Color.parseColor("#08DF88"))
                .setImg(giftBean)
                .show();
    }

    /**
     * overdueDay is turned into a string and inserted into the failure title, shown on a grey
     * background.
     */
    public static void showLossGift(Context mActivity, TargetGiftBean giftBean, int overdueDay) {
        TargetGiftDialog.creat(mActivity)
                .setTitle(mActivity.getString(R.string.gift_hint_dlg_fail, String.valueOf(overdueDay)))
                .setGiftDescribe(giftBean.describe)
                .setBgColor(Color.parseColor("#5F5F5F"))
                .setImg(giftBean)
                .show();
    }

    /**
     * This is the "still pending" variant: overdueDay fills the title format, shown on an
     * orange-red background.
     */
    public static void showGettingGift(Context mActivity, TargetGiftBean giftBean, int overdueDay) {
        TargetGiftDialog.creat(mActivity)
                .setTitle(mActivity.getString(R.string.gift_hint_dlg_not_arrive, String.valueOf(overdueDay)))
                .setBgColor(Color.parseColor("#F6603A"))
                .setGiftDescribe(giftBean.describe)
                .setImg(giftBean)
                .show();
    }
}
