/*
 * Groups package-level helpers built on PackageManager and the App context: this app's version
 * name and code, the installed APK path and its MD5, the store page, launching other apps, and an
 * update check that shows a NormalDialog from the result of startRequest. dataUpdate calls
 * ver101to102 only when the installed version code is 102. That migration moves the old stored
 * target into DataUtil and rekeys its related SharedPreferences values by target id.
 */
package com.melsavio.grow.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;

import com.melsavio.grow.App;
import com.melsavio.grow.R;
import com.melsavio.grow.data.AppDB;
import com.melsavio.grow.data.bean.AppUpdateBean;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.data.bean.TargetBean;
import com.melsavio.grow.widget.NormalDialog;
import com.melsavio.utils.basic.HashUtils;
import com.melsavio.utils.ui.ToastUtils;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.Locale;

public class PkgUtil {

    public static void clearDefault(Context context) {
        final PackageManager pm = context.getPackageManager();
        // Clears the default-app choices recorded for this app's own package.
        pm.clearPackagePreferredActivities(context.getPackageName());
    }

    public static String getPkg() {
        return App.getContext().getPackageName();
    }

    public static String getVersion() {
        PackageManager manager = App.getContext().getPackageManager();
        // Returns "" when the package lookup fails; getVersionCode returns 0 in the same case.
        String version = "";
        try {
            PackageInfo info = manager.getPackageInfo(getPkg(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static int getVersionCode() {
        PackageManager manager = App.getContext().getPackageManager();
        int version = 0;
        try {
            PackageInfo info = manager.getPackageInfo(getPkg(), 0);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static void goAppShop(Context activity) {
        try {
            Uri uri = Uri.parse("market://details?id=" + getPkg());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {

        }
    }

    public static void startApp(Context context, String pkg){
        try {
            // If pkg has no launch intent, the null intent throws below and the catch swallows it,
            // so nothing happens.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
            if (!(context instanceof Activity)) {
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // The intent is fired through a PendingIntent with request code 12 and no flags rather
            // than through startActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 12, intent, 0);
            pendingIntent.send();
        }catch (Exception ex){

        }
    }

    public static void startApp(Context context, String pkg, String className) {
        try {
            Intent intent = new Intent();
            // Opens an explicit component; a missing package or class throws and is swallowed.
            intent.setComponent(new ComponentName(pkg, className));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {

        }
    }

    public static void checkUpdate(final Activity activity, final boolean autoCheck) {
        HttpService.getInstance().startRequest(RequestUtil.updateApp(),new HttpService.CZCallBack<AppUpdateBean>() {

            @Override
            public void onSuccess(final AppUpdateBean bean) {
                Logger.w( "update+ = " + bean.toString());
                if (autoCheck) {
                    // Automatic checks skip a version the user already dismissed, as recorded by
                    // the dismiss listener below.
                    String newVersion = SPUtils.getInstance().getString("key_new_version", "");
                    if (newVersion.equals(bean.version)) {
                        return;
                    }
                }
                // The dialog appears when bean.update is false; a true value means nothing new,
                // which only a manual check reports, with a toast.
                if(!bean.update){
                    // A force_update of "1" makes the dialog non-dismissable; the field must be
                    // non-null because equals is called on it.
                    final boolean isForce = bean.force_update.equals("1");
                    NormalDialog.creat(activity)
                            .setTitle(activity.getResources().getString(R.string.about_update_title, bean.version))
                            .setContent(bean.changelogs)
                            .setLeftTv(R.string.dialog_skip)
                            .setContentGravity(Gravity.LEFT)
                            .setRightTv(R.string.dialog_update)
                            .setCanDismiss(isForce?false: true)
                            .setDismissListener(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // Records the dismissed version so later automatic
                                            // checks stay quiet until the server offers a
                                            // different one.
                                            SPUtils.getInstance().put("key_new_version",bean.version);
                                        }
                                    }
                            ).setListener(
                            new Runnable() {
                                @Override
                                public void run() {
                                    goAppShop(activity);
                                }
                            }
                    ).show();
                }else {
                    if(!autoCheck){
                        ToastUtils.showToast(activity,R.string.about_update_not_found);
                    }
                }
            }

            // Failures are ignored, so a manual check that fails shows nothing.
            @Override
            public void onFail(String errorCode) {

            }
        });
    }

    public static String getSourceApkPath(Context context, final String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            try {
                // Returns null for an empty or unknown package name.
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkg, 0);
                return  appInfo.sourceDir;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String getFileMd5() {
        // MD5 of this app's own installed APK file, located through getSourceApkPath.
        return HashUtils.getMD5(new File(getSourceApkPath(App.getContext(), getPkg())));
    }

    public static boolean isMyself(String pkg) {
        return getPkg().equals(pkg);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getCurrentLocale(Context context) {
        // Android 7.0 (API 24) and later read the first entry of the locale list; older releases
        // read the single locale field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                context.getResources().getConfiguration().getLocales().get(0) : context.getResources().getConfiguration().locale;
    }

    /**
     * 每个版本都需要做成不同的数据变更
     */
    public static void dataUpdate(){
        // Migrates only when the installed versionCode is exactly 102; every other version does
        // nothing here.
        if(getVersionCode() == 102){
            ver101to102();
        }
    }

    public static void ver101to102(){
        TargetBean targetBean = DataUtil.getOldTarget();
        if(targetBean != null){
            // An old target with id 0 and no title counts as empty, so its leftover keys are
            // removed and nothing is migrated.
            if(targetBean.id == 0 && TextUtils.isEmpty(targetBean.title)){
                //空处理
                SPUtils.getInstance().remove("targetInfo");
                SPUtils.getInstance().remove(HabitRecordBean.SP_KEY_HABIT_BASE_TIME);
                SPUtils.getInstance().remove("surpass_man");
                SPUtils.getInstance().remove("habit_reminder");
            }else {
                // The start comes from the old habit base time, or 0 when that key is absent, and
                // the end adds TOTAL_DAYS periods of ONE_DAY to it.
                long bastTime = SPUtils.getInstance().getLong(HabitRecordBean.SP_KEY_HABIT_BASE_TIME, 0l);
                targetBean.startTime = bastTime;
                // 目标周期为21天
                targetBean.endTime = bastTime + HabitRecordBean.TOTAL_DAYS * HabitRecordBean.ONE_DAY;
                SPUtils.getInstance().remove(HabitRecordBean.SP_KEY_HABIT_BASE_TIME);

                //本地通知处理
                boolean isReminder = CalendarUtil.isReminderExist(targetBean.title);
                if(!isReminder){
                    targetBean.reminder = 0;
                }else {
                    SPUtils.getInstance().remove("habit_reminder");
                }
                DataUtil.addTarget(targetBean);
                //已处理的目标移除
                SPUtils.getInstance().remove("targetInfo");

                //超越人数处理
                int number = SPUtils.getInstance().getInt("surpass_man",0);
                if(number>0){
                    SPUtils.getInstance().put("surpass_man" + targetBean.id,number);
                    SPUtils.getInstance().remove("surpass_man");
                }
                //习惯数据关联到目标id
                AppDB.get().getHabitDao().updateTargetId(targetBean.id);
            }
        }
    }
}
