/*
 * Holds a splash image URL and a count, read from a Parcel with the string first and the int
 * second.
 */
package com.melsavio.grow;

import android.os.Parcel;

class SplashBean {
  public String img_url;
  public int check_num;

  protected SplashBean(Parcel in) {
    img_url = in.readString();
    check_num = in.readInt();
  }
}
