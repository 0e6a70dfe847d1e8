/*
 * Parcelable pair of a target id and a title, so it can travel in an Intent or Bundle.
 * writeToParcel writes the int and then the string, and the Parcel constructor reads them back in
 * that same order. Any new field must be added at matching positions on both sides.
 */
package com.melsavio.grow.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class TargetNavBean implements Parcelable {

    public int target_id;
    public String target_title;

    public TargetNavBean() {
    }

    /**
     * The order must match writeToParcel: target_id first, then target_title.
     */
    public TargetNavBean(android.os.Parcel in) {
        target_id = in.readInt();
        target_title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(target_id);
        dest.writeString(target_title);
    }

    @Override
    public String toString() {
        return "TargetBean{" +
                "id=" + target_id +
                ", title='" + target_title + "}";
    }

    /**
     * Used by the Parcel machinery to rebuild instances and arrays.
     */
    public static final Creator<TargetNavBean> CREATOR = new Creator<TargetNavBean>() {
        @Override
        public TargetNavBean createFromParcel(android.os.Parcel in) {
            return new TargetNavBean(in);
        }

        @Override
        public TargetNavBean[] newArray(int size) {
            return new TargetNavBean[size];
        }
    };
}
