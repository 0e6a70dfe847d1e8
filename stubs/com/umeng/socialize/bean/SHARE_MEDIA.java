// Stand-in for Umeng's social SDK (com.umeng.socialize, not served): the sign-in platforms.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ,
    WEIXIN
}
