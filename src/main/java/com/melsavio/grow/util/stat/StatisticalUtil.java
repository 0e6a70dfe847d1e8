/*
 * Reports each analytics event to two sinks: a lazily created IStatsLogger, committed right after
 * every log call, and Umeng's MobclickAgent. Both sinks use the application context from App.
 */
package com.melsavio.grow.util.stat;

import com.melsavio.grow.App;
import com.melsavio.statisticsconfig.IStatsLogger;
import com.melsavio.statisticsconfig.StatisticsManager;
import com.umeng.analytics.MobclickAgent;

public class StatisticalUtil {
    private static IStatsLogger mStatesLogger;

    public static void onAction(String s){
        // The action string is passed as both the name and the value.
        getStatesLogger().logAction(s,s);
        getStatesLogger().commit();
        MobclickAgent.onEvent(App.getContext(),s);
    }

    public static void onEvent(String key, String vaule){
        getStatesLogger().logEvent(key, vaule, "", 0);
        getStatesLogger().commit();
        MobclickAgent.onEvent(App.getContext(),key,vaule);
    }

    private static IStatsLogger getStatesLogger(){
        // Created on the first call with argument 3, then reused by every later call.
        if (mStatesLogger == null){
            mStatesLogger = StatisticsManager.getStatsLogger(App.getContext(),
                    3);
        }
        return mStatesLogger;
    }
}
