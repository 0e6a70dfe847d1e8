/*
 * Serializable holder of a habit report: id, title, icon, two card counts, surpassPercent,
 * evaluation and isPrehabit.
 */
package com.melsavio.grow.data.bean;

import android.arch.persistence.room.Ignore;

import java.io.Serializable;

public class HabitReportBean implements Serializable{
    public int id;
    public String title;
    public String icon;
    public int cardNum;
    public int continueCardNum;
    public int surpassPercent;//超过XX%的（用户）
    public String evaluation;
    public boolean isPrehabit;

    public HabitReportBean() {
    }

    /**
     * Maps name to title and overXPercent to surpassPercent; isPrehabit is not set here and stays
     * false.
     */
    @Ignore
    public HabitReportBean(int id, String name, String icon, int cardNum, int continueCardNum, int overXPercent, String evaluation) {
        this.id = id;
        this.title = name;
        this.icon = icon;
        this.cardNum = cardNum;
        this.continueCardNum = continueCardNum;
        this.surpassPercent = overXPercent;
        this.evaluation = evaluation;
    }


    /**
     * Prints only id, title and icon.
     */
    @Override
    public String toString() {
        return "HabitRecordBean{" +
                "id=" + id +
                ", name='" + title + '\'' +
                ", icon='" + icon + '\'' +
                '}';
    }
}
