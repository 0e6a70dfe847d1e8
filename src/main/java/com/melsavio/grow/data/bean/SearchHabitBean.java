/*
 * Parcelable holder of an id and five strings; the public constructor builds one directly and
 * CREATOR rebuilds one from a parcel through the protected constructor.
 */
package com.melsavio.grow.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchHabitBean implements Parcelable {

    public int id;
    public String title;
    public String describe;
    public String icon;
    public String sort;
    public String add_num;

    /**
     * Reads id, then title, describe, icon, sort and add_num, the exact order writeToParcel writes
     * them.
     */
    protected SearchHabitBean(Parcel in) {
        id = in.readInt();
        title = in.readString();
        describe = in.readString();
        icon = in.readString();
        sort = in.readString();
        add_num = in.readString();
    }

    public static final Creator<SearchHabitBean> CREATOR = new Creator<SearchHabitBean>() {
        @Override
        public SearchHabitBean createFromParcel(Parcel in) {
            return new SearchHabitBean(in);
        }

        @Override
        public SearchHabitBean[] newArray(int size) {
            return new SearchHabitBean[size];
        }
    };

    /**
     * Takes icon before title, unlike the field and parcel order, so callers must pass arguments
     * in this signature's order.
     */
    public SearchHabitBean(int id, String icon, String title, String describe, String sort, String add_num) {
        this.id = id;
        this.title = title;
        this.describe = describe;
        this.icon = icon;
        this.sort = sort;
        this.add_num = add_num;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(describe);
        dest.writeString(icon);
        dest.writeString(sort);
        dest.writeString(add_num);
    }
}
