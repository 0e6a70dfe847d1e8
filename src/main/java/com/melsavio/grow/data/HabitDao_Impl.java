/*
 * Reads and writes HabitRecordBean rows in the habit table through one RoomDatabase. Writes go
 * through an insertion adapter, a deletion adapter or two shared statements, and each is wrapped
 * in a transaction that commits only after the statement succeeds. Reads all use one query that
 * picks, for a target, the rows sharing that target's latest endTime. They return the result as a
 * live Flowable, a one-shot Single or a blocking list. The int[] records field becomes a JSON
 * string on write and is parsed back on read by the single RecordConverter held here.
 */
package com.melsavio.grow.data;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.melsavio.grow.data.bean.HabitRecordBean;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public class HabitDao_Impl implements HabitDao {
    // Database whose transactions and queries every method here uses; the adapters and shared
    // statements are bound to it in the constructor.
    private final RoomDatabase db;
    // Writes whole beans with INSERT OR REPLACE, so a bean whose id already exists overwrites that
    // row instead of failing with a constraint error.
    private final EntityInsertionAdapter insertionAdapter;
    // Deletes by primary key only; every other field of the bean passed in is ignored.
    private final EntityDeletionOrUpdateAdapter deletionAdapter;

    // One converter instance serves bind and all three read paths, so records go in and come out
    // through the same JSON form.
    private final RecordConverter recordConverter = new RecordConverter();

    public HabitDao_Impl(RoomDatabase database) {
        this.db = database;
        this.insertionAdapter = new EntityInsertionAdapter<HabitRecordBean>(database) {
            public String createQuery() {
                // Column order here fixes the placeholder indexes used in bind below, 1 for id
                // through 9 for period; adding or moving a column means changing both together.
                return "INSERT OR REPLACE INTO `habit`(`id`,`targetId`,`startTime`,`endTime`,`title`,`describe`,`icon`,`records`,`period`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            public void bind(SupportSQLiteStatement stmt, HabitRecordBean value) {
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.targetId);
                stmt.bindLong(3, value.startTime);
                stmt.bindLong(4, value.endTime);
                // Text columns are bound as SQL NULL when the field is null, so nullable strings
                // survive the round trip; the primitive columns above need no such check.
                if (value.title == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.title);
                }

                if (value.describe == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.describe);
                }

                if (value.icon == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.icon);
                }

                // records is stored as a JSON array string, e.g. an array {1,0,1} is bound as the
                // text [1,0,1].
                String _tmp = HabitDao_Impl.this.recordConverter.storeRecordToString(value.records);
                if (_tmp == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, _tmp);
                }

                stmt.bindLong(9, value.period);
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<HabitRecordBean>(database) {
            public String createQuery() {
                return "DELETE FROM `habit` WHERE `id` = ?";
            }

            public void bind(SupportSQLiteStatement stmt, HabitRecordBean value) {
                stmt.bindLong(1, value.id);
            }
        };
        // Shared statements are compiled once and handed out by acquire; each caller must release
        // its statement so the next call can reuse it.
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final StringBuilder _sql = new StringBuilder();
                _sql.append("delete  from habit");
                return _sql.toString();
            }
        };
        this.updateTargetIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final StringBuilder _sql = new StringBuilder();
                // The statement has no WHERE clause, so executing it rewrites targetId on every
                // row of habit.
                _sql.append("update habit set targetId =? ");
                return _sql.toString();
            }
        };
    }

    public void insert(HabitRecordBean... beans) {
        // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls
        // back, so either every bean is written or none is.
        this.db.beginTransaction();

        try {
            this.insertionAdapter.insert(beans);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }

    }

    // Same as insert but for a list, with the same all-or-nothing rule.
    public void insertList(List<HabitRecordBean> beans) {
        this.db.beginTransaction();

        try {
            this.insertionAdapter.insert(beans);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }

    }

    // Returns the rows removed, summed over the beans by handleMultiple; a bean whose id has no
    // row adds 0, e.g. deleting ids 4 and 9 when only 4 exists returns 1.
    public int delete(HabitRecordBean... beans) {
        int total = 0;
        this.db.beginTransaction();

        try {
            total += this.deletionAdapter.handleMultiple(beans);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }

        return total;
    }

    // List form of delete with the same row count and rollback rules.
    public int deleteList(List<HabitRecordBean> beans) {
        int total = 0;
        this.db.beginTransaction();

        try {
            total += this.deletionAdapter.handleMultiple(beans);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }

        return total;
    }

    @Override
    public int deleteAll() {
        // The statement is released in finally after the transaction ends, even when
        // executeUpdateDelete throws, so it is never left checked out.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        db.beginTransaction();
        try {
            // Number of rows removed, 0 when the table was already empty.
            final int _result = _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return _result;
        } finally {
            db.endTransaction();
            deleteAllStatement.release(_stmt);
        }
    }

    private final SharedSQLiteStatement deleteAllStatement;


    @Override
    public void updateTargetId(final int targetId) {
        // Same acquire, transaction and release pattern as deleteAll; the row count from
        // executeUpdateDelete is discarded.
        final SupportSQLiteStatement _stmt = updateTargetIdStatement.acquire();
        db.beginTransaction();
        try {
            int _argIndex = 1;
            // targetId fills the only placeholder in the update statement.
            _stmt.bindLong(_argIndex, targetId);
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            updateTargetIdStatement.release(_stmt);
        }
    }

    private final SharedSQLiteStatement updateTargetIdStatement;


    /**
     * 整个目标维度数据
     */
    public Flowable<List<HabitRecordBean>> getTargetAllData(int targetId) {
        // The subquery finds the largest endTime for the target and the outer query keeps only
        // that target's rows with that endTime, sorted by startTime; e.g. rows with endTime 100,
        // 200 and 200 for target 3 yield just the two 200 rows. A target with no rows gives an
        // empty list.
        final String _sql = "SELECT * FROM habit where targetId=? AND endTime = (SELECT max(endTime) FROM habit where targetId=?) order by startTime asc";
        // Two bind slots because targetId appears in both the outer query and the subquery; both
        // receive the same value.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, targetId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, targetId);
        // RxRoom re-runs this callable and emits a fresh list whenever the habit table is
        // invalidated by a write through this database.
        return RxRoom.createFlowable(this.db, new String[]{"habit"}, new Callable<List<HabitRecordBean>>() {
            public List<HabitRecordBean> call() throws Exception {
                Cursor _cursor = HabitDao_Impl.this.db.query(_statement);

                List<HabitRecordBean> _result;
                try {
                    // Column indexes are resolved once per run before the loop; a missing column
                    // throws here rather than reading a wrong slot later.
                    int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    int _cursorIndexOfTargetId = _cursor.getColumnIndexOrThrow("targetId");
                    int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("startTime");
                    int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("endTime");
                    int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
                    int _cursorIndexOfDescribe = _cursor.getColumnIndexOrThrow("describe");
                    int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
                    int _cursorIndexOfRecords = _cursor.getColumnIndexOrThrow("records");
                    int _cursorIndexOfPeriod = _cursor.getColumnIndexOrThrow("period");
                    // getCount presizes the list to the number of matching rows.
                    _result = new ArrayList<>(_cursor.getCount());

                    while (_cursor.moveToNext()) {
                        HabitRecordBean _item = new HabitRecordBean();
                        _item.id = _cursor.getInt(_cursorIndexOfId);
                        _item.targetId = _cursor.getInt(_cursorIndexOfTargetId);
                        _item.startTime = _cursor.getLong(_cursorIndexOfStartTime);
                        _item.endTime = _cursor.getLong(_cursorIndexOfEndTime);
                        _item.title = _cursor.getString(_cursorIndexOfTitle);
                        _item.describe = _cursor.getString(_cursorIndexOfDescribe);
                        _item.icon = _cursor.getString(_cursorIndexOfIcon);
                        String _tmp = _cursor.getString(_cursorIndexOfRecords);
                        // The JSON text is parsed back into an int[]; a NULL records column gives
                        // a null array.
                        _item.records = HabitDao_Impl.this.recordConverter.getRecordFromString(_tmp);
                        _item.period = _cursor.getInt(_cursorIndexOfPeriod);
                        _result.add(_item);
                    }
                } finally {
                    // The cursor is closed on every run even when mapping a row throws, while the
                    // statement stays open for later re-runs.
                    _cursor.close();
                }

                return _result;
            }

            // The same statement is reused on every re-run of the query, so it is released only
            // when this callable is finalized, not after each run.
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Single<List<HabitRecordBean>> getTargetAllDataSingle(int targetId) {
        final String _sql = "SELECT * FROM habit where targetId=? AND endTime = (SELECT max(endTime) FROM habit where targetId=?) order by startTime asc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, targetId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, targetId);
        // Unlike the Flowable, the Single runs the query once per subscription and does not react
        // to later writes to habit.
        return Single.fromCallable(new Callable<List<HabitRecordBean>>() {
            @Override
            public List<HabitRecordBean> call() throws Exception {
                // Mapping below matches getTargetAllData field for field, so a change to one bean
                // column must be made in all three readers.
                final Cursor _cursor = db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfTargetId = _cursor.getColumnIndexOrThrow("targetId");
                    final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("startTime");
                    final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("endTime");
                    final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
                    final int _cursorIndexOfDescribe = _cursor.getColumnIndexOrThrow("describe");
                    final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
                    final int _cursorIndexOfRecords = _cursor.getColumnIndexOrThrow("records");
                    final int _cursorIndexOfPeriod = _cursor.getColumnIndexOrThrow("period");
                    final List<HabitRecordBean> _result = new ArrayList<HabitRecordBean>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final HabitRecordBean _item;
                        _item = new HabitRecordBean();
                        _item.id = _cursor.getInt(_cursorIndexOfId);
                        _item.targetId = _cursor.getInt(_cursorIndexOfTargetId);
                        _item.startTime = _cursor.getLong(_cursorIndexOfStartTime);
                        _item.endTime = _cursor.getLong(_cursorIndexOfEndTime);
                        _item.title = _cursor.getString(_cursorIndexOfTitle);
                        _item.describe = _cursor.getString(_cursorIndexOfDescribe);
                        _item.icon = _cursor.getString(_cursorIndexOfIcon);
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfRecords);
                        _item.records = recordConverter.getRecordFromString(_tmp);
                        _item.period = _cursor.getInt(_cursorIndexOfPeriod);
                        _result.add(_item);
                    }
                    if(_result == null) {
                        throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Released on finalization because each new subscription runs the query again with
                // this same statement.
                _statement.release();
            }
        });
    }

    // Runs the same query at once on the caller's thread and returns a plain list instead of a
    // stream.
    public List<HabitRecordBean> getHabits(int targetId) {
        final String _sql = "SELECT * FROM habit where targetId=? AND endTime = (SELECT max(endTime) FROM habit where targetId=?) order by startTime asc";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, targetId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, targetId);
        Cursor _cursor = this.db.query(_statement);

        List<HabitRecordBean> _result;
        try {
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfTargetId = _cursor.getColumnIndexOrThrow("targetId");
            int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("startTime");
            int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("endTime");
            int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
            int _cursorIndexOfDescribe = _cursor.getColumnIndexOrThrow("describe");
            int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
            int _cursorIndexOfRecords = _cursor.getColumnIndexOrThrow("records");
            int _cursorIndexOfPeriod = _cursor.getColumnIndexOrThrow("period");
            _result = new ArrayList<>(_cursor.getCount());

            while (_cursor.moveToNext()) {
                HabitRecordBean _item = new HabitRecordBean();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.targetId = _cursor.getInt(_cursorIndexOfTargetId);
                _item.startTime = _cursor.getLong(_cursorIndexOfStartTime);
                _item.endTime = _cursor.getLong(_cursorIndexOfEndTime);
                _item.title = _cursor.getString(_cursorIndexOfTitle);
                _item.describe = _cursor.getString(_cursorIndexOfDescribe);
                _item.icon = _cursor.getString(_cursorIndexOfIcon);
                String _tmp = _cursor.getString(_cursorIndexOfRecords);
                _item.records = this.recordConverter.getRecordFromString(_tmp);
                _item.period = _cursor.getInt(_cursorIndexOfPeriod);
                _result.add(_item);
            }
        } finally {
            _cursor.close();
            // The statement is used for this one query only, so it is released together with the
            // cursor in finally.
            _statement.release();
        }

        return _result;
    }
}
