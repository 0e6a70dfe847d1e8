/*
 * Shows a non-cancelable gift popup with a title, an icon, a background image loaded from a URL
 * and one action button. Callers build it through the static factory and chained setters and then
 * call show. The three static helpers do this for the intro, failed and success states, reading
 * the gift link and image from SPUtils. Tapping the button dismisses the dialog and then runs the
 * stored callback, which either opens the gift detail page in a browser or, on success, opens
 * GiftGetDlg to collect delivery details.
 */
package com.melsavio.grow.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.grow.R;
import com.melsavio.grow.util.CZSDKConfig;
import com.melsavio.grow.util.LocalData;
import com.melsavio.grow.util.NetUtil;
import com.melsavio.grow.util.SPUtils;
import com.squareup.picasso.Picasso;

public class GiftDialog extends Dialog {


    TextView title;
    TextView ok;
    Runnable callable;
    ImageView iv;
    ImageView ivBg;
    public GiftDialog(@NonNull Context context) {
        super(context);
        setContentView(R.layout.dialog_gift);
        title = findViewById(R.id.tv_title);
        ok =  findViewById(R.id.tv_ok);
        iv = findViewById(R.id.iv_icon);
        ivBg =  findViewById(R.id.iv_bg);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // Dismisses before running the callback, so the callback can open a browser or another
        // dialog without this one still on screen; with no callback set the button only closes.
        ok.setOnClickListener(v -> {
            dismiss();
            if(callable != null){
                callable.run();
            }
        });
        findViewById(R.id.iv_close).setOnClickListener(v -> {
            dismiss();
        });
        iv.setVisibility(View.INVISIBLE); //显示之前默认为Invisible
    }

    @Override
    public void show() {
        super.show();
        // Cleared after super.show because the window's attributes are only settled once shown;
        // without this the default dialog background would frame the layout.
        getWindow().setBackgroundDrawable(null);
    }

    public static GiftDialog creat(Context context){
        return new GiftDialog(context);
    }

    public GiftDialog setTitleId(int resId){
        title.setText(resId);
        return this;
    }

    public GiftDialog setBtnId(int resId){
        ok.setText(resId);
        return this;
    }

    public GiftDialog setTitle(String text){
        title.setText(text);
        return this;
    }

    public GiftDialog setIcon(int resId){
        iv.setImageResource(resId);
        // The constructor starts the icon INVISIBLE, so a dialog built without setIcon keeps the
        // icon's space in the layout but shows nothing there.
        iv.setVisibility(View.VISIBLE);
        return this;
    }

    public GiftDialog setBg(String url){
        // Picasso loads asynchronously, so the background may appear a moment after the dialog is
        // already visible.
        Picasso.get().load(url).into(ivBg);
        return this;
    }

    public GiftDialog setCallable(Runnable callable){
        this.callable = callable;
        return this;
    }

    public static void showIng(Context mActivity){
        String url = CZSDKConfig.GIFT_DETAIL_URL + SPUtils.getInstance().getString("key_gift_url");
        String img = SPUtils.getInstance().getString("key_gift_img");
        GiftDialog.creat(mActivity).setTitleId(R.string.gift_title_intro).
                setBtnId(R.string.gift_detail).
                setBg(img).setIcon(R.drawable.gift_green).setCallable(()->NetUtil.startBrowser(mActivity,url)).show();

    }

    public static void showIntercept(Context mActivity){
        String url = CZSDKConfig.GIFT_DETAIL_URL + SPUtils.getInstance().getString("key_gift_url");
        String img = SPUtils.getInstance().getString("key_gift_img");
        GiftDialog.creat(mActivity).setTitleId(R.string.gift_title_fail).
                setBtnId(R.string.gift_detail).
                setBg(img).setIcon(R.drawable.gift_gray).setCallable(()->NetUtil.startBrowser(mActivity,url)).show();

    }

    public static void showSuccess(Context mActivity){
        String img = SPUtils.getInstance().getString("key_gift_img");
        GiftDialog.creat(mActivity).setTitleId(R.string.gift_title_success).
                setBtnId(R.string.gift_get).
                setBg(img).setIcon(R.drawable.gift_finish).setCallable(()->{
            GiftGetDlg.creat(mActivity).
                    setTargetId(LocalData.getGiftTarget()).
                    setGiftId(SPUtils.getInstance().getInt("key_gift_id",0)).
                    setCanDismiss(true).
                    setGiftDelivery(LocalData.creatGiftDeliveryBean(LocalData.getGiftTarget())).show();
        }).show();
        // Runs as soon as the dialog is displayed, because show does not wait for the button, so
        // the gift info is saved even if the user leaves through the close icon.
        LocalData.saveGetGiftInfo(LocalData.getGiftTarget());
    }

}
