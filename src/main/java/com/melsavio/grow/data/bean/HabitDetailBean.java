/*
 * Pairs a media URL with a habit id; being Serializable lets it be passed as one value, and
 * toString prints both fields.
 */
package com.melsavio.grow.data.bean;

import java.io.Serializable;

public class HabitDetailBean implements Serializable {
    public String media_url;
    public int habit_id;

    public HabitDetailBean(String media_url, int habit_id) {
        this.media_url = media_url;
        this.habit_id = habit_id;
    }

    @Override
    public String toString() {
        return "HabitDetailBean{" +
                "media_url='" + media_url + '\'' +
                ", habit_id=" + habit_id +
                '}';
    }
}
