/*
 * Room database holding one table, habit, at schema version 2, shared as a single instance
 * returned by get(). Each write helper wraps a HabitDao call in an RxJava Single, applies
 * RxUtil.scheduleS and subscribes without callbacks, so callers get no result back. insertList
 * also reports the titles of the inserted custom habits as a statistics event.
 */
package com.melsavio.grow.data;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;

import com.melsavio.grow.App;
import com.melsavio.grow.data.bean.HabitRecordBean;
import com.melsavio.grow.util.RxUtil;
import com.melsavio.grow.util.stat.Stat;
import com.melsavio.grow.util.stat.StatisticalUtil;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.List;

/**
 * 数据库
 */
@Database(entities = {HabitRecordBean.class}, version = 2, exportSchema = false)
public abstract class AppDB extends RoomDatabase {

    // The instance is built the first time this is called, when the holder class is initialised;
    // class initialisation builds it only once.
    public static AppDB get() {
        return Single.instance;
    }

    private static class Single {
        /**
         * allowMainThreadQueries lets blocking DAO calls such as getHabits run on the main thread;
         * when no migration path fits, the destructive fallback rebuilds the tables and drops
         * their data.
         */
        private static AppDB instance = Room.databaseBuilder(App.get(), AppDB.class, "habit")
                .allowMainThreadQueries()
                .addMigrations(MIGRATION_1_2)
                .fallbackToDestructiveMigration()
                .build();
    }

    // Adds period as NOT NULL with default 0, so version-1 rows get 0 and the table matches the
    // schema checked when the database opens.
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE habit  ADD COLUMN period INTEGER NOT NULL Default 0");
        }
    };

    public abstract HabitDao getHabitDao();

    public void insert(HabitRecordBean... bean) {
        // The emitter is never used, so the subscription delivers no success value to anyone.
        io.reactivex.Single.create((SingleOnSubscribe<String>) emitter -> getHabitDao().insert(bean))
                .compose(RxUtil.scheduleS()).subscribe();
    }

    public void insertList(List<HabitRecordBean> data) {
        io.reactivex.Single.create((SingleOnSubscribe<String>) emitter -> {
            getHabitDao().insertList(data);
            // Titles are joined with no separator: custom habits "Run" and "Read" give "RunRead".
            // If the list is empty or holds only preset habits, the string is empty and the event
            // is still sent.
            StringBuilder sb = new StringBuilder();
            for (HabitRecordBean bean : data) {
                if (!bean.isPreHabit()) {
                    sb.append(bean.title);
                }
            }
            StatisticalUtil.onEvent(Stat.CUSTOM_HABIT_TITLE, sb.toString());
        })
                .compose(RxUtil.scheduleS()).subscribe();
    }

    public void delete(HabitRecordBean... bean) {
        io.reactivex.Single.create((SingleOnSubscribe<String>) emitter -> getHabitDao().delete(bean))
                .compose(RxUtil.scheduleS()).subscribe();
    }

    public void deleteList(List<HabitRecordBean> data) {
        io.reactivex.Single.create((SingleOnSubscribe<String>) emitter -> getHabitDao().deleteList(data))
                .compose(RxUtil.scheduleS()).subscribe();
    }

}
