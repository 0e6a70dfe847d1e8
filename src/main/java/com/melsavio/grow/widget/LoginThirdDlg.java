/*
 * A centered dialog offers QQ and WeChat sign-in through the Umeng social SDK. Tapping either
 * option calls login, which checks that the app is installed and then asks the SDK for the user's
 * platform profile. The SDK answers through the single umAuthListener built in um_init. On success
 * that listener packs the profile into a ThirdPartyBean, hands it to LoginUtil.setThirdPartyInfo
 * and closes the dialog. The SDK instance is released when the dialog leaves its window.
 */
package com.melsavio.grow.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.grow.R;
import com.melsavio.grow.data.bean.ThirdPartyBean;
import com.melsavio.grow.util.LoginUtil;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * 第三方登录dialog
 */
public class LoginThirdDlg extends Dialog {

    TextView title;
    TextView tv_qq;
    TextView tv_wx;
    ImageView iv_close;
    Runnable callable_qq;
    Runnable callable_wx;
    Context mContext;
    boolean isDismiss = true;

    private UMShareAPI umShareAPI;
    private SHARE_MEDIA state;
    private UMAuthListener umAuthListener;

    public LoginThirdDlg(@NonNull Context context) {
        super(context);
        setContentView(R.layout.dlg_third_login);
        mContext = context;
        title = findViewById(R.id.tv_title);
        tv_qq = findViewById(R.id.tv_qq);
        tv_wx = findViewById(R.id.tv_wx);
        iv_close = findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Back and outside taps are both disabled, so the dialog closes only through the close
        // icon or a completed login.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        tv_qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login(SHARE_MEDIA.QQ);
                // The optional callback runs as soon as the request starts, whether or not the
                // login later succeeds.
                if (callable_qq != null)
                    callable_qq.run();
            }
        });
        tv_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login(SHARE_MEDIA.WEIXIN);
                if (callable_wx != null)
                    callable_wx.run();
            }
        });
        // This must run in the constructor, because login passes umAuthListener to the SDK and a
        // tap could come right after construction.
        um_init();
    }

    @Override
    public void show() {
        super.show();

        // The width is applied after super.show so it changes the live window attributes. On a
        // 1080-pixel-wide display the dialog becomes (int)(1080 * 0.8) = 864 pixels wide.
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        Display d = window.getWindowManager().getDefaultDisplay();
        Point p = new Point();
        d.getSize(p);
        params.width = (int) (p.x * 0.8);
        window.setAttributes(params);
        // Clearing the window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawable(null);
    }

    public static LoginThirdDlg creat(Context context) {
        return new LoginThirdDlg(context);
    }

    public LoginThirdDlg setTitleId(int id) {
        title.setText(id);
        return this;
    }

    public LoginThirdDlg setTitle(String content) {
        title.setText(content);
        return this;
    }

    public LoginThirdDlg setCanDismiss(boolean flag) {
        isDismiss = flag;
        return this;
    }

    public LoginThirdDlg setQQListener(Runnable callable) {
        this.callable_qq = callable;
        return this;
    }

    public LoginThirdDlg setWXListener(Runnable callable) {
        this.callable_wx = callable;
        return this;
    }

    private void um_init() {
        umAuthListener = new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {

            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action,
                                   Map<String, String> data) {
                // A null result map leaves the dialog open with nothing stored.
                if (data != null) {
                    ThirdPartyBean thirdPartyBean = new ThirdPartyBean();
                    // The WEIXIN and QQ branches copy the same keys and differ only in type, "wx"
                    // or "qq". Any other platform is ignored and the dialog stays open.
                    switch (platform) {
                        case WEIXIN:
                            thirdPartyBean.type = "wx";
                            thirdPartyBean.openid = data.get("openid");
                            thirdPartyBean.accessToken = data.get("accessToken");
                            thirdPartyBean.expiration = data.get("expiration");
                            thirdPartyBean.name = data.get("name");
                            thirdPartyBean.gender = data.get("gender");
                            thirdPartyBean.province = data.get("province");
                            thirdPartyBean.iconUrl = data.get("iconurl");
                            LoginUtil.setThirdPartyInfo(thirdPartyBean);

                            dismiss();
                            break;
                        case QQ:
                            thirdPartyBean.type = "qq";
                            thirdPartyBean.openid = data.get("openid");
                            thirdPartyBean.accessToken = data.get("accessToken");
                            thirdPartyBean.expiration = data.get("expiration");
                            thirdPartyBean.name = data.get("name");
                            thirdPartyBean.gender = data.get("gender");
                            thirdPartyBean.province = data.get("province");
                            thirdPartyBean.iconUrl = data.get("iconurl");
                            LoginUtil.setThirdPartyInfo(thirdPartyBean);

                            dismiss();
                            break;
                        default:
                            break;
                    }
                }
            }

            // Errors and cancellations are not reported. The dialog simply stays open, so the user
            // can retry or close it.
            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {

            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {

            }
        };
    }

    @Override
    public void onDetachedFromWindow() {
        // This releases the SDK instance obtained for this context before the base class detaches.
        UMShareAPI.get(mContext).release();
        super.onDetachedFromWindow();
    }

    private void login(SHARE_MEDIA type) {
        umShareAPI = UMShareAPI.get(mContext);
        // If the context is not an Activity, the SDK calls cannot be made and the tap does
        // nothing.
        if (mContext instanceof Activity) {
            if (umShareAPI.isInstall((Activity) mContext, type)) {
                umShareAPI.getPlatformInfo((Activity) mContext, type, umAuthListener);
                // The platform is recorded only after the profile request has actually been sent.
                state = type;
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.app_not_found), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void logout(SHARE_MEDIA type) {
        umShareAPI = UMShareAPI.get(mContext);
        if (mContext instanceof Activity) {
            umShareAPI.deleteOauth((Activity) mContext, type, umAuthListener);
        }
    }
}
