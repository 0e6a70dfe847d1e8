// Replacement of the maker's update SDK (com.melsavio.updateconfig), which is not to be had:
// the SDK's settings, the server's base URL and the AES key, set by the app's CZSDKConfig.
package com.melsavio.updateconfig;

public class SDKConfig {
    private static final SDKConfig sInstance = new SDKConfig();

    private String mHost;
    private String mKey;

    public static SDKConfig getsInstance() {
        return sInstance;
    }

    /** The base URL with no trailing "/": request paths start with one. */
    public String getHOST() {
        return mHost;
    }

    public void setHOST(String host) {
        mHost = host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }
}
