/*
 * Keeps this Application in a static field so other code can reach it and its context, then sets
 * up the shared utilities, SDK configuration and Umeng analytics for the current channel. In
 * private beta builds it also turns off analytics' catching of uncaught exceptions and switches
 * Logger to full output.
 */
package com.melsavio.grow;

import android.app.Application;
import android.content.Context;

import com.melsavio.grow.util.CZSDKConfig;
import com.melsavio.grow.util.ChannelUtil;
import com.melsavio.grow.util.Utils;
import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class App extends Application {

    public static boolean userTypeChanged = false;

    public static App app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        Utils.init(this);
        CZSDKConfig.initConfig(this);
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", ChannelUtil.getChannle(), UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        if (ChannelUtil.isPrivateBate()) {
            MobclickAgent.setCatchUncaughtExceptions(false);
            Logger.init("growgrow").setLogLevel(LogLevel.FULL);
        }
    }

    public static App get() {
        return app;
    }

    public static Context getContext() {
        // Dereferences the static app, so calling this before onCreate has run throws a
        // NullPointerException.
        return app.getApplicationContext();
    }
}
