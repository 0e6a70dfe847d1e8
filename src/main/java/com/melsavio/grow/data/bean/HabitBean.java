/*
 * Parcelable holder of an integer id and icon and title strings; writeToParcel writes int, string,
 * string and the protected constructor reads them back in that order, so both must change
 * together. CREATOR calls the protected constructor to rebuild instances from a parcel.
 */
package com.melsavio.grow.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class HabitBean implements Parcelable{

    public int habit_id;
    public String habit_icon;
    public String habit_title;

    protected HabitBean(Parcel in) {
        habit_id = in.readInt();
        habit_icon = in.readString();
        habit_title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(habit_id);
        dest.writeString(habit_icon);
        dest.writeString(habit_title);
    }



    public static final Creator<HabitBean> CREATOR = new Creator<HabitBean>() {
        @Override
        public HabitBean createFromParcel(Parcel in) {
            return new HabitBean(in);
        }

        @Override
        public HabitBean[] newArray(int size) {
            return new HabitBean[size];
        }
    };
}
