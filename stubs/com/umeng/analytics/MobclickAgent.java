package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng's analytics (its served jar fails the JVM's verifier): the settings are
 * kept and events are dropped; nothing is sent anywhere.
 */
public class MobclickAgent {
    public enum PageMode {AUTO, MANUAL}

    private static PageMode sPageMode = PageMode.AUTO;
    private static boolean sCatchUncaughtExceptions = true;

    public static void setPageCollectionMode(PageMode mode) {
        sPageMode = mode;
    }

    public static void setCatchUncaughtExceptions(boolean enabled) {
        sCatchUncaughtExceptions = enabled;
    }

    public static void onEvent(Context context, String eventId) {
    }

    public static void onEvent(Context context, String eventId, String label) {
    }
}
