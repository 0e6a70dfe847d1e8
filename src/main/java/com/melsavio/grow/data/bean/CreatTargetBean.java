/*
 * Holds only an updated_at string; there are no other fields or methods.
 */
package com.melsavio.grow.data.bean;

public class CreatTargetBean {
    public String updated_at;

}
