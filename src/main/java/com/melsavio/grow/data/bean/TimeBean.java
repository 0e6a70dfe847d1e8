/*
 * Holds a single time string with no parsing or checks.
 */
package com.melsavio.grow.data.bean;

public class TimeBean {
    public String time;
}
