/*
 * Syncs target creation, replacement and deletion with the server through HttpService.startRequest
 * and RequestUtil.creatTarget(oldId, newId), passing 0 for the side that does not apply. A
 * successful response runs the caller's task only when TimeUtil accepts the server's updated_at
 * time, and failures show a toast. Removing a target also clears its local surpass count and gift.
 */
package com.melsavio.grow.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melsavio.grow.App;
import com.melsavio.grow.R;
import com.melsavio.grow.data.bean.CreatTargetBean;
import com.melsavio.utils.ui.ToastUtils;
import com.orhanobut.logger.Logger;

public class NetUtil {
    public static void creatToServer(final int targetId, final Runnable task) {
        HttpService.getInstance().startRequest(RequestUtil.creatTarget(0, targetId),
                new HttpService.CZCallBack<CreatTargetBean>() {
                    @Override
                    public void onSuccess(CreatTargetBean creatTargetBean) {
                        handCreatTarget(creatTargetBean,task);
                    }

                    @Override
                    public void onFail(String errorCode) {
                        ToastUtils.showToast(App.get(),R.string.toast_net_fial);
                    }
                });
    }

    /**
     * Local data is cleared before the request, and the null callback means the server's answer is
     * ignored, so the local delete stands even if the request fails.
     */
    public static void deleteToServer(int targetId){
        handDeleteTarget(targetId);
        HttpService.getInstance().startRequest(RequestUtil.creatTarget(targetId, 0), null);
    }

    public static void replaceToServer(final int oldTargetId, int newTargetId,final Runnable task) {

        HttpService.getInstance().startRequest(RequestUtil.creatTarget(oldTargetId, newTargetId),
                new HttpService.CZCallBack<CreatTargetBean>() {
                    @Override
                    public void onSuccess(CreatTargetBean creatTargetBean) {
                        // The old target's local data is cleared only after the server confirms
                        // the replacement.
                        handDeleteTarget(oldTargetId);
                        handCreatTarget(creatTargetBean,task);
                    }

                    @Override
                    public void onFail(String errorCode) {
                        ToastUtils.showToast(App.get(),R.string.toast_net_fial);
                    }
                });

    }

    /**
     * 新目标处理
     * @param bean
     * @param task
     */
    public static void handCreatTarget(CreatTargetBean bean, Runnable task){
        Logger.v(System.currentTimeMillis() + "<> " +TimeUtil.strToDateLong(bean.updated_at));
        // The task runs only when isTimeOk accepts updated_at parsed to a long; otherwise a
        // successful response does nothing visible.
        boolean isTimeOk = TimeUtil.isTimeOk(TimeUtil.strToDateLong(bean.updated_at));
        if(isTimeOk){
            //正常操作
            task.run();
        }
    }

    public static void handDeleteTarget(int targetId){
        // Uses the per-target key form that PkgUtil.ver101to102 writes, for example "surpass_man7"
        // for target 7.
        SPUtils.getInstance().remove("surpass_man" + targetId);
        //是否需要删除礼物
        LocalData.deleteGiftInfo(targetId);
    }

    public static void startBrowser(Context context,String uri){
        Uri mShopUri = Uri.parse(uri);
        Intent intentbrowser = new Intent(Intent.ACTION_VIEW, mShopUri);
        // startActivity throws ActivityNotFoundException to the caller when no app can open the
        // uri.
        context.startActivity(intentbrowser);
    }
}
