/*
 * Parcelable holder of an id, six strings, start and end times as long and a reminder byte
 * defaulting to 1. writeToParcel and the public Parcel constructor use one fixed order, int, six
 * strings, two longs, byte, and CREATOR calls that constructor to rebuild instances.
 */
package com.melsavio.grow.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class TargetBean implements Parcelable{

    public int id;
    public String title;
    public String cover_small;
    public String cover_big;
    public String describe;
    public String info;
    public String sort;
    public long startTime;
    public long endTime;
    /**
     * Defaults to 1 for beans made by the no-arg constructor; the Parcel constructor overwrites it
     * with the written byte.
     */
    public byte reminder = 1;

    public TargetBean() {
    }

    /**
     * Public, so code outside CREATOR can also read a bean straight from a parcel; the reads must
     * stay in writeToParcel's order.
     */
    public TargetBean(Parcel in) {
        id = in.readInt();
        title = in.readString();
        cover_small = in.readString();
        cover_big = in.readString();
        describe = in.readString();
        info = in.readString();
        sort = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
        reminder = in.readByte();
    }

    public static final Creator<TargetBean> CREATOR = new Creator<TargetBean>() {
        @Override
        public TargetBean createFromParcel(Parcel in) {
            return new TargetBean(in);
        }

        @Override
        public TargetBean[] newArray(int size) {
            return new TargetBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(cover_small);
        dest.writeString(cover_big);
        dest.writeString(describe);
        dest.writeString(info);
        dest.writeString(sort);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeByte(reminder);
    }

    /**
     * Wraps every value in quotes, numbers included.
     */
    @Override
    public String toString() {
        return "TargetBean{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", cover_small='" + cover_small + '\'' +
                ", cover_big='" + cover_big + '\'' +
                ", describe='" + describe + '\'' +
                ", info='" + info + '\'' +
                ", sort='" + sort + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", reminder='" + reminder + '\'' +
                '}';
    }
}
