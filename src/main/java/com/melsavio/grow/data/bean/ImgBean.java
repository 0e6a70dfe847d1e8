/*
 * Holds an image path and a flag marking that image as the default; it is Serializable.
 */
package com.melsavio.grow.data.bean;

import java.io.Serializable;

public class ImgBean implements Serializable {
    public String path;
    public boolean isDefault;
}
