package com.melsavio.grow.util;

import android.content.Context;

import com.melsavio.grow.HabitDetailActivity;
import com.melsavio.updateconfig.SDKConfig;

/**
 * Sets up the maker's update SDK: the server it talks to and the key of its body cipher. The
 * server is the system property "grow.host" when set, else this machine's loopback.
 */
public class CZSDKConfig {

    public static final String DEFAULT_HOST = "http://127.0.0.1:8321";
    /** AES-128 key of the request bodies; the server decrypts with the same. */
    public static final String AES_KEY = "gr0w-habit-21day";
    /** The gift's page: h5_id is appended. Set by initConfig. */
    public static String GIFT_DETAIL_URL = DEFAULT_HOST + "/gift/";

    public static void initConfig(Context context) {
        String host = System.getProperty("grow.host", DEFAULT_HOST);
        SDKConfig.getsInstance().setHOST(host);
        SDKConfig.getsInstance().setKey(AES_KEY);
        GIFT_DETAIL_URL = SDKConfig.getsInstance().getHOST() + "/gift/";
        HabitDetailActivity.URL_HABIT = SDKConfig.getsInstance().getHOST() + "/gtd/habit/";
    }
}
