/*
 * Holds an integer exceed and a long timestamp; toString prints only exceed, leaving timestamp
 * out.
 */
package com.melsavio.grow.data.bean;

public class CheckResultBean {


    /**
     * exceed : 1
     */
    public int exceed;
    public long timestamp;

    @Override
    public String toString() {
        return "CheckResultBean{" +
                "exceed=" + exceed +
                '}';
    }
}
