/*
 * Tracks login status as one of the STATE_ constants, backed by the access token and the
 * third-party profile stored in SPUtils. While the state is still STATE_LOG_OUT, getLoginState
 * derives it from those stored values; the methods that write or remove the token and profile set
 * the state directly.
 */
package com.melsavio.grow.util;

import android.text.TextUtils;

import com.melsavio.grow.data.bean.ThirdPartyBean;
import com.google.gson.Gson;

public class LoginUtil {

    public static final int STATE_LOG_OUT = 0;      //未登陆状态，未授权，没有token
    public static final int STATE_LOG_IN = 1;                              //登陆状态，这时一定有token
    public static final int STATE_AUTHORISED = 2;                          //未登陆状态，已授权，有保存ThirdPartyBean，由于token过期或者注销账号后保留的
    public static final int STATE_UNAUTHORIZED = 3;                        //未登陆状态，未授权，没有保存ThirdPartyBean
    public static final int STATE_EXPIRED = 4;                             //token已过期

    /**
     * Starts at 0, which equals STATE_LOG_OUT, so the first getLoginState call reads storage.
     */
    public static int loginState;

    public static int getLoginState() {
        // init never yields STATE_LOG_OUT, so this derivation runs once unless
        // setLoginState(STATE_LOG_OUT) resets the state.
        if (loginState == STATE_LOG_OUT) {
            init();
        }
        return loginState;
    }

    public static void setLoginState(int state) {
        loginState = state;
    }

    public static boolean hasToken() {
        String authToken = SPUtils.getInstance().getString("access_token");
        return !TextUtils.isEmpty(authToken);
    }

    public static void writeToken(String token) {
        SPUtils.getInstance().put("access_token", token);
        loginState = STATE_LOG_IN;
    }

    public static String getToken() {
        return SPUtils.getInstance().getString("access_token");
    }

    public static void removeToken() {
        SPUtils.getInstance().remove("access_token");
        // Removing the token moves to STATE_AUTHORISED even when no third-party profile is stored.
        loginState = STATE_AUTHORISED;
    }

    public static boolean hasAuthorised() {
        String string = SPUtils.getInstance().getString("third_party_info");
        return !TextUtils.isEmpty(string);
    }

    public static void setThirdPartyInfo(ThirdPartyBean thirdPartyBean) {
        String s = new Gson().toJson(thirdPartyBean);
        SPUtils.getInstance().put("third_party_info", s);
        loginState = STATE_AUTHORISED;
    }

    /**
     * Stores a profile of fixed placeholder strings, which makes hasAuthorised return true and
     * sets STATE_AUTHORISED.
     */
    public static void fakeAuthorised() {
        ThirdPartyBean thirdPartyBean = new ThirdPartyBean();
        thirdPartyBean.type = "qq";
        thirdPartyBean.openid = "openid";

        thirdPartyBean.accessToken = "accessToken";
        thirdPartyBean.expiration = "expiration";
        thirdPartyBean.name = "name";
        thirdPartyBean.gender = "gender";
        thirdPartyBean.province = "province";
        thirdPartyBean.iconUrl = "iconurl";
        setThirdPartyInfo(thirdPartyBean);
    }

    public static ThirdPartyBean getThirdPartyInfo() {
        String string = SPUtils.getInstance().getString("third_party_info");
        return new Gson().fromJson(string, ThirdPartyBean.class);
    }
    public static void removeThirdPartyInfo() {
        SPUtils.getInstance().remove("third_party_info");
        loginState = STATE_UNAUTHORIZED;
    }

    private static void init() {
        // The token outranks the profile: with both stored, the state is STATE_LOG_IN.
        if (hasToken()) {
            loginState = STATE_LOG_IN;
        }else if (hasAuthorised()) {
            loginState = STATE_AUTHORISED;
        }else {
            loginState = STATE_UNAUTHORIZED;
        }
    }


    /**
     * Holds the fields of a token response; as a non-static inner class it needs a LoginUtil
     * instance to be constructed.
     */
    public class ReturnBean {

        public String access_token;
        public String token_type;
        public String expires_in;
        public String refresh_token;
    }
}
