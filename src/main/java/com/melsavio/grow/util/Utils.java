package com.melsavio.grow.util;

import android.app.Application;

/**
 * Holds the Application for the helpers that run outside any activity (SPUtils and others).
 */
public class Utils {
    private static Application sApp;

    public static void init(Application app) {
        sApp = app;
    }

    public static Application getApp() {
        return sApp;
    }
}
