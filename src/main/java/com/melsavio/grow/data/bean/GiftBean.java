/*
 * Holds an integer id plus img_url and h5_id strings, with no methods.
 */
package com.melsavio.grow.data.bean;

public class GiftBean {
    public int id;
    public String img_url;
    public String h5_id;
}
