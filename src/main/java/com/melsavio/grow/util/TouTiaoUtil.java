/*
 * Every method has an empty body, so calls such as initApp or onResume have no effect.
 */
package com.melsavio.grow.util;

import android.app.Activity;
import android.app.Application;

public class TouTiaoUtil {
    public static void initApp(Application application) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void firstOpen() {
    }
}
