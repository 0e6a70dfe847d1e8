/*
 * Parcelable holder of six strings, id included, rebuilt from a parcel by CREATOR through the
 * protected constructor.
 */
package com.melsavio.grow.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SoupHttpBean implements Parcelable{

    public String id;
    public String img_url;
    public String use_date;
    public String created_at;
    public String updated_at;
    public String user_type;

    /**
     * Reads the six strings in the exact order writeToParcel writes them; since every field has
     * the same type, a mismatched order would swap values without any error.
     */
    protected SoupHttpBean(Parcel in) {
        id = in.readString();
        img_url = in.readString();
        use_date = in.readString();
        created_at = in.readString();
        updated_at = in.readString();
        user_type = in.readString();
    }

    public static final Creator<SoupHttpBean> CREATOR = new Creator<SoupHttpBean>() {
        @Override
        public SoupHttpBean createFromParcel(Parcel in) {
            return new SoupHttpBean(in);
        }

        @Override
        public SoupHttpBean[] newArray(int size) {
            return new SoupHttpBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Keep this order in step with the protected constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(img_url);
        dest.writeString(use_date);
        dest.writeString(created_at);
        dest.writeString(updated_at);
        dest.writeString(user_type);
    }
}
