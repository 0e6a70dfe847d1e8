/*
 * Parcelable record for a target gift, holding an id, a card date, three byte-sized values and a
 * text description with an image path. The Parcel constructor must read fields in exactly the
 * order writeToParcel writes them: an int, a string, three bytes, then two strings. Adding or
 * reordering a field on only one side shifts every value after it.
 */
package com.melsavio.grow.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class TargetGiftBean implements Parcelable {

    public int id;

    public String cardDate;
    /**
     * These three fields are bytes, so they hold only -128 to 127; wider values passed in through
     * a cast wrap around.
     */
    public byte remainDay;
    public byte type;
    public byte giftDayIndex;

    public String describe;     //文字描述
    public String imgPath;      //图片路径


    /**
     * Fields keep their Java defaults until set: 0 for the numbers and null for the strings.
     */
    public TargetGiftBean() {
    }

    /**
     * Reads in write order; a null string written by writeString comes back as null.
     */
    public TargetGiftBean(android.os.Parcel in) {
        id = in.readInt();
        cardDate = in.readString();
        remainDay = in.readByte();
        type = in.readByte();
        giftDayIndex = in.readByte();
        describe = in.readString();
        imgPath = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(cardDate);
        dest.writeByte(remainDay);
        dest.writeByte(type);
        dest.writeByte(giftDayIndex);
        dest.writeString(describe);
        dest.writeString(imgPath);
    }

    @Override
    public String toString() {
        return "TargetBean{" +
                "id=" + id +
                ", cardDay='" + remainDay + '\'' +
                ", type='" + type + '\'' +
                ", giftDayIndex='" + giftDayIndex + '\'' +
                ", describe='" + describe + '\'' +
                ", imgPath='" + imgPath + '\'' +
                '}';
    }

    /**
     * The Parcel machinery uses CREATOR to rebuild single objects and arrays when an instance is
     * read back.
     */
    public static final Creator<TargetGiftBean> CREATOR = new Creator<TargetGiftBean>() {
        @Override
        public TargetGiftBean createFromParcel(android.os.Parcel in) {
            return new TargetGiftBean(in);
        }

        @Override
        public TargetGiftBean[] newArray(int size) {
            return new TargetGiftBean[size];
        }
    };
}
