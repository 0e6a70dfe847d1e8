/*
 * Turns the int[] records field into a JSON array string for storage and parses it back on read,
 * creating a new Gson for each call.
 */
package com.melsavio.grow.data;

import android.arch.persistence.room.TypeConverter;

import com.google.gson.Gson;

public class RecordConverter {
    @TypeConverter
    public int[] getRecordFromString(String record) {
        Gson gson = new Gson();
        return gson.fromJson(record, int[].class);
    }

    @TypeConverter
    public String storeRecordToString(int[] record) {
        Gson gson = new Gson();
        return gson.toJson(record);
    }
}
