/*
 * All loggers share one manager: logged entries queue until commit moves them to the committed
 * list, which forceUpload empties, returning its size; the context and policy arguments are
 * ignored.
 */
package com.melsavio.statisticsconfig;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's statistics SDK (not to be had): committed events are kept in memory
 * and forceUpload hands them off by clearing them; nothing is sent anywhere.
 */
public class StatisticsManager {
    private static StatisticsManager sInstance;
    private final List<String> pending = new ArrayList<>();
    private final List<String> committed = new ArrayList<>();

    public static synchronized StatisticsManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StatisticsManager();
        }
        return sInstance;
    }

    public static IStatsLogger getStatsLogger(Context context, int policy) {
        final StatisticsManager manager = getInstance(context);
        return new IStatsLogger() {
            @Override
            public void logAction(String action, String value) {
                synchronized (manager) {
                    manager.pending.add(action + "=" + value);
                }
            }

            @Override
            public void logEvent(String key, String value, String extra, int count) {
                synchronized (manager) {
                    manager.pending.add(key + "=" + value + "," + extra + "," + count);
                }
            }

            @Override
            public void commit() {
                synchronized (manager) {
                    manager.committed.addAll(manager.pending);
                    manager.pending.clear();
                }
            }
        };
    }

    public synchronized int forceUpload() {
        int count = committed.size();
        committed.clear();
        return count;
    }
}
