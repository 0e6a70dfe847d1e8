/*
 * Implements AppDB for Room: it builds the SQLite open helper, creates or drops the habit table,
 * and checks the schema after a migration. RoomOpenHelper drives the delegate's callbacks when the
 * database is created, opened or migrated. It writes a schema hash into room_master_table and
 * compares it with the expected value on open. The invalidation tracker watches habit so that
 * observable queries learn about changes. The DAO is created lazily and shared.
 */
package com.melsavio.grow.data;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class AppDB_Impl extends AppDB {
  /**
   * volatile makes a DAO assigned inside the lock visible to threads that read it without locking
   * in getHabitDao.
   */
  private volatile HabitDao _habitDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 2 must equal the @Database version. The first hash passed after the
    // delegate is the same value createAllTables stores in room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The column names, types and NOT NULL flags must match the TableInfo built in
        // validateMigration, or a migrated database fails that check.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `habit` (`id` INTEGER NOT NULL, `targetId` INTEGER NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `title` TEXT, `describe` TEXT, `icon` TEXT, `records` TEXT, `period` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"661abe5f1d18203c47b17824659b0438\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used when tables are rebuilt, for example under the destructive fallback set in AppDB.
        _db.execSQL("DROP TABLE IF EXISTS `habit`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no RoomDatabase callbacks were registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned before the tracker is initialised and before user callbacks run,
        // so both see the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The final int is the primary-key position: 1 marks id as the key, 0 a plain column.
        final HashMap<String, TableInfo.Column> _columnsHabit = new HashMap<String, TableInfo.Column>(9);
        _columnsHabit.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsHabit.put("targetId", new TableInfo.Column("targetId", "INTEGER", true, 0));
        _columnsHabit.put("startTime", new TableInfo.Column("startTime", "INTEGER", true, 0));
        _columnsHabit.put("endTime", new TableInfo.Column("endTime", "INTEGER", true, 0));
        _columnsHabit.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsHabit.put("describe", new TableInfo.Column("describe", "TEXT", false, 0));
        _columnsHabit.put("icon", new TableInfo.Column("icon", "TEXT", false, 0));
        _columnsHabit.put("records", new TableInfo.Column("records", "TEXT", false, 0));
        _columnsHabit.put("period", new TableInfo.Column("period", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHabit = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHabit = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHabit = new TableInfo("habit", _columnsHabit, _foreignKeysHabit, _indicesHabit);
        final TableInfo _existingHabit = TableInfo.read(_db, "habit");
        // Example: if a migration added period as nullable, its NOT NULL flag would differ, the
        // two TableInfo objects would not be equal, and opening would throw.
        if (! _infoHabit.equals(_existingHabit)) {
          throw new IllegalStateException("Migration didn't properly handle habit(com.melsavio.grow.data.bean.HabitRecordBean).\n"
                  + " Expected:\n" + _infoHabit + "\n"
                  + " Found:\n" + _existingHabit);
        }
      }
    }, "661abe5f1d18203c47b17824659b0438", "a3651316932b866883edfc82d085dbd0");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the builder configuration, so the SQLite implementation is chosen
    // there.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only habit is tracked; writes to it make Flowable queries from HabitDao run again.
    return new InvalidationTracker(this, "habit");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, unless main-thread queries are allowed.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `habit`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Forces the write-ahead log into the main database file after the delete has been
      // committed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public HabitDao getHabitDao() {
    // Fast path without locking once the DAO exists; the second null check inside the lock stops
    // two threads from each creating one.
    if (_habitDao != null) {
      return _habitDao;
    } else {
      synchronized(this) {
        if(_habitDao == null) {
          _habitDao = new HabitDao_Impl(this);
        }
        return _habitDao;
      }
    }
  }
}
