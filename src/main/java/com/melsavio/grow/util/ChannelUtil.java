package com.melsavio.grow.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The build channel, read from the manifest's UMENG_CHANNEL meta-data. The default channel shows
 * gifts and is no private beta; "google" hides gifts, "beta" is the private beta.
 */
public class ChannelUtil {
    private static String sChannel;

    public static String getChannle() {
        if (sChannel == null) {
            sChannel = "grow";
            try {
                Context context = Utils.getApp();
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData != null && info.metaData.getString("UMENG_CHANNEL") != null) {
                    sChannel = info.metaData.getString("UMENG_CHANNEL");
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return sChannel;
    }

    public static boolean isPrivateBate() {
        return "beta".equals(getChannle());
    }

    public static boolean isGoogle() {
        return "google".equals(getChannle());
    }

    public static boolean isShowGift() {
        return !isGoogle();
    }

    public static String getVersionName() {
        return PkgUtil.getVersion();
    }
}
