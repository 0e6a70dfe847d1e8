package com.melsavio.grow.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The three percents go into the parcel in the order check, continuous, habit times, then the
 * habits; the constructor must read them in that order.
 */
public class ReportHttpBean implements Parcelable{
    public int check_percent;
    public int continuous_percent;
    public int habit_times_percent;
    /**
     * Each entry carries an id with its check percent and check days.
     */
    public List<childReport> habits_beyond;

    protected ReportHttpBean(Parcel in) {
        check_percent = in.readInt();
        continuous_percent = in.readInt();
        habit_times_percent = in.readInt();
        habits_beyond = new ArrayList<>();
        in.readList(habits_beyond, childReport.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(check_percent);
        dest.writeInt(continuous_percent);
        dest.writeInt(habit_times_percent);
        dest.writeList(habits_beyond);

    }

    public static final Creator<ReportHttpBean> CREATOR = new Creator<ReportHttpBean>() {
        @Override
        public ReportHttpBean createFromParcel(Parcel in) {
            return new ReportHttpBean(in);
        }

        @Override
        public ReportHttpBean[] newArray(int size) {
            return new ReportHttpBean[size];
        }
    };

    /**
     * Serializable, so the list can go into the parcel.
     */
    public static class childReport implements Serializable {
        public int id;
        public int check_percent;
        public int check_days;
    }
}
