/*
 * Holds eight public String fields for an account from an outside provider. They can be set one by
 * one after the no-argument constructor, or all at once through the full constructor. Nothing is
 * parsed or checked, so the expiration, for example, stays whatever text was stored. Being
 * Serializable lets the whole object be passed or stored as one value.
 */
package com.melsavio.grow.data.bean;

import java.io.Serializable;

public class ThirdPartyBean implements Serializable {

    public String type;
    public String openid;
    public String accessToken;
    public String expiration;
    public String name;
    public String gender;
    public String province;
    public String iconUrl;


    public ThirdPartyBean() {
    }

    /**
     * The arguments follow the field order, and every one is stored as given, nulls included.
     */
    public ThirdPartyBean(String type, String openid, String accessToken, String expiration, String name, String gender, String province, String iconUrl) {
        this.type = type;
        this.openid = openid;
        this.accessToken = accessToken;
        this.expiration = expiration;
        this.name = name;
        this.gender = gender;
        this.province = province;
        this.iconUrl = iconUrl;
    }


    @Override
    public String toString() {
        return "ThirdPartyBean{" +
                "type=" + type +
                "openid=" + openid +
                ", accessToken='" + accessToken + '\'' +
                ", expiration='" + expiration + '\'' +
                ", name='" + name + '\'' +
                ", gender='" + gender + '\'' +
                ", province='" + province + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                '}';
    }
}
