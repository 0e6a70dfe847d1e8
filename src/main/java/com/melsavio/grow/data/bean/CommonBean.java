/*
 * Holds a single success flag, which starts out false.
 */
package com.melsavio.grow.data.bean;

public class CommonBean {
    public boolean success; //false
}
