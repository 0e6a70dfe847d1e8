package com.melsavio.statisticsconfig;

/**
 * Stand-in for the maker's statistics SDK (not to be had): the logger the app writes to.
 */
public interface IStatsLogger {
    void logAction(String action, String value);

    void logEvent(String key, String value, String extra, int count);

    void commit();
}
