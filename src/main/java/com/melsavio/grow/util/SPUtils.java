/*
 * One shared instance reads and writes typed values in one private preferences file. getInstance
 * must come before each use, because it is what sets the sp field the other methods read. Every
 * write goes through apply(), so a later read in this process sees the value at once while the
 * disk write may still be pending.
 */
package com.melsavio.grow.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences wrapper on the "spUtils" file, the one TargetPageFragment listens on.
 */
public class SPUtils {
    private static final SPUtils sInstance = new SPUtils();
    private SharedPreferences sp;

    /** The file is looked up through the Application that Utils holds now. */
    public static synchronized SPUtils getInstance() {
        // Looked up again on every call, so the instance follows the Application that Utils holds;
        // Utils.init must have run first or getApp gives null here.
        sInstance.sp = Utils.getApp().getSharedPreferences("spUtils", Context.MODE_PRIVATE);
        return sInstance;
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return sp.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return sp.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return sp.getLong(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sp.getBoolean(key, defaultValue);
    }

    public void put(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        sp.edit().remove(key).apply();
    }
}
